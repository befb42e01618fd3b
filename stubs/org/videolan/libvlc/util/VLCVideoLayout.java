// Stand-in for LibVLC's VLCVideoLayout: the black frame a player attaches to (MediaPlayer.attachViews).
// Nothing is decoded, so nothing is drawn in it.
package org.videolan.libvlc.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }
}
