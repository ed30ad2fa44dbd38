// Stand-in for the org.webrtc class of the same name (stubs/, Robolectric runs only): no native media.

package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() { return track; }
}
