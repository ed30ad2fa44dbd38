// Stand-in for the org.webrtc class of the same name (stubs/, Robolectric runs only): no native media.
// A frame is only its size here; the stand-ins pass it from a source to the sinks of its tracks.
package org.webrtc;

public class VideoFrame {
    public final int width;
    public final int height;

    public VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
