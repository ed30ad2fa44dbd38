// Stand-in for the org.webrtc class of the same name (stubs/, Robolectric runs only): no native media.

package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private VideoFrame lastFrame;

    VideoTrack(String id) {
        super(id);
    }

    /** A sink added to a live track gets its latest frame at once, then every later one. */
    public void addSink(VideoSink sink) {
        sinks.add(sink);
        if (lastFrame != null && enabled()) sink.onFrame(lastFrame);
    }

    void deliver(VideoFrame frame) {
        lastFrame = frame;
        if (enabled()) for (VideoSink sink : sinks) sink.onFrame(frame);
    }

    @Override public void dispose() { sinks.clear(); }
}
