// Stand-in for LibVLC's IMedia: only the nested types the app uses (the subtitle slave type and the
// size of a video track).
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
        }
    }

    class VideoTrack {
        public final int width;
        public final int height;

        public VideoTrack(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
