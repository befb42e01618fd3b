// Stand-in for LibVLC's engine handle (org.videolan.libvlc.LibVLC). It loads nothing native; the
// options (such as "-vvv") are accepted and unused.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    /** Nothing native to free. */
    public void release() {
    }
}
