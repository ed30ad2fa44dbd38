// Stand-in for the org.webrtc class of the same name (stubs/, Robolectric runs only): no native media.

package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
