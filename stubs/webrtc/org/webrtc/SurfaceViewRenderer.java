// Stand-in for the org.webrtc class of the same name (stubs/, Robolectric runs only): no native media.
// A plain View that counts the frames its tracks hand it.
package org.webrtc;

import android.content.Context;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink, RendererCommon.RendererEvents {
    private volatile int frames;
    private volatile VideoFrame lastFrame;
    private boolean initialized;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        initialized = true;
    }

    public void setMirror(boolean mirror) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    /** Nothing composites surfaces here, so the layer is not used. */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {}

    public void release() { initialized = false; }

    @Override public void onFrame(VideoFrame frame) {
        if (!initialized) return;
        frames++;
        lastFrame = frame;
        postInvalidate();
    }

    public int frameCount() { return frames; }

    public VideoFrame lastFrame() { return lastFrame; }
}
