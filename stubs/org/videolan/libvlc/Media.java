// Stand-in for LibVLC's Media: decodes nothing. It records whether the source opens (an existing
// file, given as a path or as a file:// address; a valid descriptor; or any other address, taken as a
// network stream) and reads its length and picture size with MediaMetadataRetriever. When that gives
// none, the length is DEFAULT_LENGTH (60 s) and the picture 1280x720. Added subtitle slaves are kept here.
package org.videolan.libvlc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Media implements IMedia {
    static final long DEFAULT_LENGTH = 60_000;
    boolean playable;
    long length = DEFAULT_LENGTH;
    int width = 1280;
    int height = 720;
    final List<Uri> slaves = new ArrayList<>();

    public Media(LibVLC libVLC, String path) {
        openPath(path != null && path.startsWith("file://") ? Uri.parse(path).getPath() : path);
    }

    public Media(LibVLC libVLC, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) openPath(uri.getPath());
        else playable = true;
    }

    public Media(LibVLC libVLC, FileDescriptor fd) {
        playable = fd != null && fd.valid();
        if (playable) probe(r -> r.setDataSource(fd));
    }

    public Media(LibVLC libVLC, AssetFileDescriptor afd) {
        playable = afd.getFileDescriptor().valid();
        if (playable) probe(r -> r.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
    }

    private void openPath(String path) {
        playable = path != null && new File(path).isFile();
        if (playable) probe(r -> r.setDataSource(path));
    }

    private void probe(Consumer<MediaMetadataRetriever> source) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            source.accept(r);
            length = number(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), length);
            width = (int) number(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), width);
            height = (int) number(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), height);
            r.release();
        } catch (Exception ignored) {
            // an unreadable source keeps the defaults
        }
    }

    private static long number(String value, long fallback) {
        return value == null ? fallback : Long.parseLong(value);
    }

    /** Nothing native to free; a player given this media keeps using it. */
    public void release() {
    }
}
