// Stand-in for the org.webrtc class of the same name (stubs/, Robolectric runs only): no native media.

package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
