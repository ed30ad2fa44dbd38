// Stand-in for the org.webrtc class of the same name (stubs/, Robolectric runs only): no native media.
// Offers and answers are SDP text made from the added tracks. Setting the local description reports one
// host candidate per media section; once both descriptions and a remote candidate are in, the connection
// reports CONNECTED and, when the remote side sends video, its track. Callbacks run on one thread, after
// the call that causes them has returned, as on the real signaling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {}

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });

    private final Observer observer;
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private volatile SessionDescription local;
    private volatile SessionDescription remote;
    private boolean connected;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        tracks.add(track);
        return new RtpSender(track);
    }

    public SessionDescription getLocalDescription() { return local; }

    public SessionDescription getRemoteDescription() { return remote; }

    /**
     * Constraints are ignored in this stub, unlike WebRTC, whose offer follows them; here the SDP
     * only lists the tracks added so far.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) sdpObserver.onCreateFailure("no remote offer to answer");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        });
    }

    /**
     * Unlike WebRTC, this stub never reports onSignalingChange or onIceGatheringChange, and its
     * candidates are fixed loopback host ones rather than gathered ones.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        SIGNALING.execute(() -> {
            local = description;
            sdpObserver.onSetSuccess();
            List<String> mids = mids(description.description);
            for (int i = 0; i < mids.size(); i++) {
                observer.onIceCandidate(new IceCandidate(mids.get(i), i,
                    "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host"));
            }
            checkConnected();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        SIGNALING.execute(() -> {
            if (!description.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("SessionDescription is not SDP");
                return;
            }
            remote = description;
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    /**
     * This stub accepts a candidate before any remote description is set, whereas WebRTC returns
     * false in that case.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed) return false;
        SIGNALING.execute(() -> {
            remoteCandidates.add(candidate);
            checkConnected();
        });
        return true;
    }

    public void close() {
        SIGNALING.execute(() -> {
            if (closed) return;
            closed = true;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
    }

    /**
     * This only marks the connection closed, while WebRTC's dispose also closes the connection and
     * frees its native object.
     */
    public void dispose() { closed = true; }

    /**
     * This stub reports CONNECTED without any connectivity check, and it reports remote video only
     * through onTrack, whereas WebRTC also calls onAddTrack.
     */
    private void checkConnected() {
        if (connected || closed || local == null || remote == null || remoteCandidates.isEmpty()) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        if (remote.description.contains("m=video")) {
            VideoTrack track = new VideoTrack("remote_video");
            track.deliver(new VideoFrame(640, 480));
            observer.onTrack(new RtpTransceiver(new RtpReceiver(track)));
        }
    }

    private String sdp() {
        StringBuilder b = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < tracks.size(); i++) {
            boolean video = tracks.get(i) instanceof VideoTrack;
            b.append("m=").append(video ? "video 9 UDP/TLS/RTP/SAVPF 96" : "audio 9 UDP/TLS/RTP/SAVPF 111")
                .append("\r\na=mid:").append(i)
                .append("\r\na=msid:valvivo_stream ").append(tracks.get(i).id())
                .append("\r\na=sendrecv\r\n");
        }
        return b.toString();
    }

    private static List<String> mids(String sdp) {
        List<String> mids = new ArrayList<>();
        for (String line : sdp.split("\r\n")) if (line.startsWith("a=mid:")) mids.add(line.substring(6));
        return mids;
    }
}
