// Stand-in for LibVLC's MediaPlayer: decodes and shows nothing, but keeps the player's state (media,
// playing, time, length, seekable, rate, scale, tracks and their selection, subtitle slaves, the
// attached layout) and sends its events on the main looper. While playing, time advances every 250 ms
// by 250 ms x rate with a TimeChanged event; at the media's length it stops with EndReached. play() on
// a media that doesn't open sends EncounteredError. Tracks (once opened by play()): video 0, audio 1,
// and one subtitle track per added slave from id 2 on, each list with "Disable" (-1) first.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_ORIGINAL }

    public static class Event {
        public static final int Buffering = 1, Playing = 2, Paused = 3, Stopped = 4, EndReached = 5,
                EncounteredError = 6, TimeChanged = 7, LengthChanged = 8, SeekableChanged = 9;
        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int TICK = 250, VIDEO = 0, AUDIO = 1, FIRST_SPU = 2;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private EventListener listener;
    private Media media;
    private boolean playing, opened, released;
    private long time;
    private float rate = 1f;
    private ScaleType scale = ScaleType.SURFACE_BEST_FIT;
    private int videoTrack = VIDEO, audioTrack = AUDIO, spuTrack = -1;
    private VLCVideoLayout layout;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public Media getMedia() {
        return media;
    }

    /** Stops the current media and loads this one at 0; setting the same media again keeps its tracks. */
    public void setMedia(Media media) {
        boolean wasPlaying = playing;
        playing = false;
        opened = false;
        time = 0;
        handler.removeCallbacks(tick);
        if (media != this.media) {
            videoTrack = VIDEO;
            audioTrack = AUDIO;
            spuTrack = -1;
        }
        this.media = media;
        if (wasPlaying) send(Event.Stopped);
    }

    public void play() {
        if (released || media == null || playing) return;
        if (!media.playable) {
            send(Event.EncounteredError);
            return;
        }
        if (time >= media.length) time = 0;
        playing = true;
        if (!opened) send(Event.Buffering);
        send(Event.Playing);
        if (!opened) {
            opened = true;
            send(Event.LengthChanged);
            send(Event.SeekableChanged);
        }
        handler.postDelayed(tick, TICK);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        handler.removeCallbacks(tick);
        send(Event.Paused);
    }

    public void release() {
        released = true;
        playing = false;
        listener = null;
        layout = null;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        return opened;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        if (!opened) return;
        this.time = Math.max(0, Math.min(time, media.length));
        send(Event.TimeChanged);
    }

    public long getLength() {
        return opened ? media.length : 0;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setVideoScale(ScaleType scale) {
        this.scale = scale;
    }

    public ScaleType getVideoScale() {
        return scale;
    }

    /** The display manager (null in the app) and the texture-view choice are unused. */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        this.layout = layout;
    }

    public void detachViews() {
        layout = null;
    }

    /** Adds a subtitle file to the media as a new subtitle track, selected if asked. */
    public boolean addSlave(int type, Uri uri, boolean select) {
        if (media == null) return false;
        media.slaves.add(uri);
        if (select) spuTrack = FIRST_SPU + media.slaves.size() - 1;
        return true;
    }

    public TrackDescription[] getVideoTracks() {
        return opened ? new TrackDescription[]{disable(), new TrackDescription(VIDEO, "Track 1")} : null;
    }

    public TrackDescription[] getAudioTracks() {
        return opened ? new TrackDescription[]{disable(), new TrackDescription(AUDIO, "Track 1")} : null;
    }

    public TrackDescription[] getSpuTracks() {
        if (!opened || media.slaves.isEmpty()) return null;
        TrackDescription[] tracks = new TrackDescription[media.slaves.size() + 1];
        tracks[0] = disable();
        for (int i = 0; i < media.slaves.size(); i++)
            tracks[i + 1] = new TrackDescription(FIRST_SPU + i, media.slaves.get(i).getLastPathSegment());
        return tracks;
    }

    public boolean setVideoTrack(int id) {
        if (!has(getVideoTracks(), id)) return false;
        videoTrack = id;
        return true;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setAudioTrack(int id) {
        if (!has(getAudioTracks(), id)) return false;
        audioTrack = id;
        return true;
    }

    public boolean setSpuTrack(int id) {
        if (!has(getSpuTracks(), id)) return false;
        spuTrack = id;
        return true;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return opened && videoTrack != -1 ? new IMedia.VideoTrack(media.width, media.height) : null;
    }

    private static TrackDescription disable() {
        return new TrackDescription(-1, "Disable");
    }

    private static boolean has(TrackDescription[] tracks, int id) {
        if (tracks != null) for (TrackDescription t : tracks) if (t.id == id) return true;
        return false;
    }

    private void tick() {
        if (!playing) return;
        time = Math.min(time + (long) (TICK * rate), media.length);
        send(Event.TimeChanged);
        if (time < media.length) {
            handler.postDelayed(tick, TICK);
        } else {
            playing = false;
            send(Event.EndReached);
        }
    }

    private void send(int type) {
        handler.post(() -> {
            if (listener != null) listener.onEvent(new Event(type));
        });
    }
}
