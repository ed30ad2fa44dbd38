// Stand-in for the org.webrtc class of the same name (stubs/, Robolectric runs only): no native media.
// The device has a front and a back camera; a capturer sends one frame of the asked size when it starts
// and again after each switch.
package org.webrtc;

public class Camera2Enumerator {
    private static final String[] DEVICES = {"front", "back"};

    public Camera2Enumerator(android.content.Context context) {}

    public String[] getDeviceNames() { return DEVICES.clone(); }

    public boolean isFrontFacing(String deviceName) { return "front".equals(deviceName); }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(deviceName);
    }

    /** The camera now in use and whether it is capturing, for whoever holds the capturer. */
    public static final class Capturer implements CameraVideoCapturer {
        private String device;
        private CapturerObserver observer;
        private VideoFrame format;
        public boolean capturing;

        Capturer(String device) { this.device = device; }

        public String device() { return device; }

        @Override public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver capturerObserver) {
            observer = capturerObserver;
        }

        @Override public void startCapture(int width, int height, int framerate) {
            if (observer == null) throw new IllegalStateException("capturer not initialized");
            format = new VideoFrame(width, height);
            capturing = true;
            observer.onCapturerStarted(true);
            observer.onFrameCaptured(format);
        }

        @Override public void stopCapture() {
            if (capturing) observer.onCapturerStopped();
            capturing = false;
        }

        @Override public void dispose() { observer = null; }

        @Override public boolean isScreencast() { return false; }

        @Override public void switchCamera(CameraSwitchHandler handler) {
            device = "front".equals(device) ? "back" : "front";
            if (capturing) observer.onFrameCaptured(format);
            if (handler != null) handler.onCameraSwitchDone("front".equals(device));
        }
    }
}
