// Stand-in for the org.webrtc class of the same name (stubs/, Robolectric runs only): no native media.

package org.webrtc;

public class RtpTransceiver {
    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) {
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() { return receiver; }
}
