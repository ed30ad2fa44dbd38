/*
 * Runs a one-to-one WebRTC video call for one room code. start sets up a shared EGL context and
 * peer connection factory, begins local camera and microphone capture, then opens a signaling
 * connection whose messages drive the offer/answer and ICE exchange. The peer connection is
 * created lazily by whichever of createOffer or handleOffer runs first, and the local tracks are
 * added to it at that point. Progress and errors reach the status flow as text, while the mute and
 * camera toggles are mirrored in the state flow. hangup tears everything down and clears started
 * so start can run again.
 */
package com.valvivo.feature.call

import android.content.Context
import android.util.Log
import com.valvivo.datastore.AppPreferences
import com.valvivo.network.SignalingClient
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * WebRTC 通话管理：本地采集 + PeerConnection 建立 + 信令交换。
 */
class CallManager(
    private val context: Context,
    private val roomCode: String
) {
    /**
     * These handles are filled in by initialize, startLocalCapture, ensurePeerConnection and
     * connectSignaling, and hangup disposes and nulls every one of them.
     */
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var eglBase: EglBase? = null
    private var signaling: SignalingClient? = null

    /**
     * Kept so that attachRemote can add a remote video track as a sink once the peer connection
     * reports it.
     */
    private var remoteRenderer: SurfaceViewRenderer? = null
    /**
     * Set by the first remote video track attached, so later tracks are ignored until hangup
     * clears it.
     */
    private var remoteAttached = false
    /**
     * Makes a second start call a no-op, so renderers and capture are not initialized twice;
     * hangup resets it.
     */
    private var started = false

    // 对外暴露的状态
    private val _status = MutableStateFlow("准备中…")
    /**
     * Human-readable progress text, overwritten by signaling, capture failures, SDP steps and ICE
     * state changes.
     */
    val status: StateFlow<String> = _status.asStateFlow()
    private val _state = MutableStateFlow(CallState())
    val state: StateFlow<CallState> = _state.asStateFlow()

    /**
     * The toggles read these flags, then push the new value to both the track and the state flow.
     */
    private var audioEnabled = true
    private var videoEnabled = true

    /**
     * Snapshot for the UI; each toggle copies it with one field changed.
     */
    data class CallState(val audioEnabled: Boolean = true, val videoEnabled: Boolean = true)

    // -------------------- 启动 --------------------

    /** 初始化本地采集 + 连接信令；remoteView 用于显示对方画面 */
    fun start(localRenderer: SurfaceViewRenderer, remoteView: SurfaceViewRenderer) {
        if (started) return
        started = true
        remoteRenderer = remoteView
        /**
         * Order matters: initialize creates eglBase and factory, and initRenderer and
         * startLocalCapture return early without them.
         */
        initialize()
        /**
         * The remote view is not mirrored; the local view is initialized inside startLocalCapture.
         */
        initRenderer(remoteView, false)
        startLocalCapture(localRenderer)
        connectSignaling()
    }

    private fun initialize() {
        // Makes initialization idempotent, so the factory and EGL context are created once per
        // session until hangup.
        if (factory != null) return
        // One EGL context is shared by both renderers, the capture surface helper and the codec
        // factories.
        eglBase = EglBase.create()
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        val ctx = eglBase!!.eglBaseContext
        factory = PeerConnectionFactory.builder()
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(ctx))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(ctx, true, true))
            .createPeerConnectionFactory()
    }

    private fun initRenderer(renderer: SurfaceViewRenderer, mirror: Boolean) {
        val ctx = eglBase?.eglBaseContext
        if (ctx != null) {
            // Init failures are swallowed so start goes on to capture and signaling.
            runCatching {
                renderer.init(ctx, null)
                renderer.setMirror(mirror)
                renderer.setEnableHardwareScaler(true)
            }
        }
    }

    private fun startLocalCapture(renderer: SurfaceViewRenderer) {
        // Either early return means initialize has not run or hangup cleared it, and nothing is
        // captured.
        val f = factory ?: return
        val ctx = eglBase?.eglBaseContext ?: return
        // 音频
        if (audioSource == null) {
            // Created only once; a later call reuses the existing audio track.
            audioSource = f.createAudioSource(MediaConstraints())
            audioTrack = f.createAudioTrack("valvivo_audio", audioSource)
        }
        // 视频：优先前置摄像头，否则取第一个
        if (capturer == null) {
            val enumerator = Camera2Enumerator(context)
            // For example, with a back camera "0" and a front camera "1" this picks "1"; with only
            // a back camera it picks that one; with none, capturer stays null.
            val device = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
            if (device != null) {
                capturer = enumerator.createCapturer(device, null)
            }
            // The video source and track are made even without a camera, so a video track is still
            // added to the peer connection.
            videoSource = f.createVideoSource(capturer?.isScreencast == true)
            videoTrack = f.createVideoTrack("valvivo_video", videoSource)
        }
        val cap = capturer
        if (cap != null && videoSource != null) {
            runCatching {
                surfaceHelper = SurfaceTextureHelper.create("valvivo_capture", ctx)
                cap.initialize(surfaceHelper, context, videoSource!!.capturerObserver)
                // Requests 1280x720 at 30 frames per second; any failure in this block only sets
                // the status text and the call goes on without local video.
                cap.startCapture(1280, 720, 30)
            }.onFailure { _status.value = "摄像头不可用：${it.message}" }
        }
        runCatching {
            initRenderer(renderer, false)
            // The local track is drawn into the local renderer, also unmirrored.
            videoTrack?.addSink(renderer)
        }
    }

    private fun connectSignaling() {
        // Blocks for the first stored value of each preference; any failure becomes an empty token
        // or user id 0.
        val token = runCatching {
            runBlocking { AppPreferences.token.first() }
        }.getOrNull().orEmpty()
        myUserId = runCatching {
            runBlocking { AppPreferences.userId.first() }.toInt()
        }.getOrNull() ?: 0
        // Without a token no signaling client exists, so no offer or answer can be exchanged.
        if (token.isEmpty()) {
            _status.value = "未登录，无法建立通话"
            return
        }
        // Incoming messages go to onSignalMessage, and the client's own status text goes straight
        // to the status flow.
        val client = SignalingClient(
            roomCode,
            { msg -> onSignalMessage(msg) },
            { _status.value = it }
        )
        client.connect(token)
        signaling = client
    }

    // -------------------- 信令处理 --------------------

    private var myUserId: Int = 0

    private fun onSignalMessage(msg: JSONObject) {
        // optString returns an empty string for a missing type, which falls into the ignored
        // branch.
        when (msg.optString("type")) {
            "members" -> {
                // 房间内已有两人时发起 offer
                val members = msg.optJSONArray("members") ?: return
                // A member list of 2 or more triggers an offer; with 1 member nothing happens and
                // this side waits for an offer.
                if (members.length() >= 2) createOffer()
            }
            "offer" -> handleOffer(msg)
            "answer" -> handleAnswer(msg)
            "ice_candidate" -> handleRemoteIce(msg)
            "peer_left" -> _status.value = "对方已离开房间"
            else -> { /* 其余消息忽略 */ }
        }
    }

    private fun ensurePeerConnection(): PeerConnection? {
        // Returns the existing connection so offer, answer and ICE all share one peer connection.
        peerConnection?.let { return it }
        val f = factory ?: return null
        // With an empty server list no STUN or TURN server is queried for candidates.
        val servers = emptyList<PeerConnection.IceServer>()
        val rtc = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Gathering keeps running after the first pass, so new candidates keep flowing through
            // onIceCandidate.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val pc = f.createPeerConnection(rtc, pcObserver) ?: return null
        // Both tracks share one stream id, so the far side sees them as one stream.
        audioTrack?.let { pc.addTrack(it, listOf("valvivo_stream")) }
        videoTrack?.let { pc.addTrack(it, listOf("valvivo_stream")) }
        peerConnection = pc
        return pc
    }

    private fun createOffer() {
        val pc = ensurePeerConnection() ?: return
        // An existing local description means an offer or answer was already made, so repeated
        // members messages do not renegotiate.
        if (pc.localDescription != null) return
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        pc.createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                val d = sdp ?: return
                // The offer is sent without waiting for setLocalDescription to finish; a failure
                // there is only logged by SdpAdapter.
                pc.setLocalDescription(SdpAdapter(), d)
                sendSdp("offer", d)
                _status.value = "已发送通话邀请，等待对方接听"
            }
        }, constraints)
    }

    private fun handleOffer(msg: JSONObject) {
        val sdp = msg.optString("sdp")
        if (sdp.isEmpty()) return
        val pc = ensurePeerConnection() ?: return
        // The answer is created only after the remote offer is applied, since createAnswer needs a
        // remote description.
        pc.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                pc.createAnswer(object : SdpAdapter() {
                    override fun onCreateSuccess(answer: SessionDescription?) {
                        val a = answer ?: return
                        pc.setLocalDescription(SdpAdapter(), a)
                        sendSdp("answer", a)
                        _status.value = "已接听，正在建立连接"
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    private fun handleAnswer(msg: JSONObject) {
        val sdp = msg.optString("sdp")
        if (sdp.isEmpty()) return
        // Uses the existing connection only: an answer arriving before this side made an offer
        // finds null and is dropped.
        peerConnection?.setRemoteDescription(
            SdpAdapter(),
            SessionDescription(SessionDescription.Type.ANSWER, sdp)
        )
    }

    private fun handleRemoteIce(msg: JSONObject) {
        val candidate = msg.optString("candidate")
        if (candidate.isEmpty()) return
        val sdpMid = msg.optString("sdpMid").ifEmpty { "0" }
        val sdpMLineIndex = msg.optInt("sdpMLineIndex", 0)
        // If no peer connection exists yet the candidate is dropped; exceptions from
        // addIceCandidate are swallowed.
        runCatching {
            peerConnection?.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidate))
        }
    }

    private fun sendSdp(type: String, sdp: SessionDescription) {
        // Only the SDP text is sent; the type field names offer or answer for the receiver's
        // dispatch in onSignalMessage.
        signaling?.send(
            JSONObject().put("type", type).put("sdp", sdp.description)
        )
    }

    // -------------------- 回调 --------------------

    private val pcObserver = object : PeerConnection.Observer {
        // Candidate fields are sent under the same keys that handleRemoteIce reads on the far
        // side.
        override fun onIceCandidate(c: IceCandidate?) {
            val cand = c ?: return
            signaling?.send(
                JSONObject()
                    .put("type", "ice_candidate")
                    .put("sdpMid", cand.sdpMid)
                    .put("sdpMLineIndex", cand.sdpMLineIndex)
                    .put("candidate", cand.sdp)
            )
        }
        // The three track callbacks may report the same remote video; attachRemote lets only the
        // first through.
        override fun onAddStream(stream: MediaStream?) {
            stream?.videoTracks?.firstOrNull()?.let { attachRemote(it) }
        }
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<MediaStream>?) {
            (receiver?.track() as? VideoTrack)?.let { attachRemote(it) }
        }
        override fun onTrack(transceiver: RtpTransceiver?) {
            (transceiver?.receiver?.track() as? VideoTrack)?.let { attachRemote(it) }
        }
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            // Unlisted states such as NEW or CHECKING keep the current text.
            _status.value = when (newState) {
                PeerConnection.IceConnectionState.CONNECTED -> "已连接"
                PeerConnection.IceConnectionState.COMPLETED -> "通话中"
                PeerConnection.IceConnectionState.DISCONNECTED -> "连接中断"
                PeerConnection.IceConnectionState.FAILED -> "连接失败"
                PeerConnection.IceConnectionState.CLOSED -> "通话已结束"
                else -> _status.value
            }
        }
        override fun onDataChannel(dc: DataChannel?) {}
        override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onRenegotiationNeeded() {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    }

    private fun attachRemote(track: VideoTrack) {
        // The flag is set only when a renderer exists, so a track reported before start leaves
        // attachment open.
        if (remoteAttached) return
        val r = remoteRenderer ?: return
        remoteAttached = true
        // Errors adding the sink are ignored, but the status still reports the remote picture.
        runCatching { track.setEnabled(true); track.addSink(r) }
        _status.value = "已接通对方画面"
    }

    // -------------------- UI 控制 --------------------

    fun toggleAudio(): Boolean {
        // For example, true becomes false, the microphone track is disabled, and false is returned
        // for the button state.
        audioEnabled = !audioEnabled
        audioTrack?.setEnabled(audioEnabled)
        _state.value = _state.value.copy(audioEnabled = audioEnabled)
        return audioEnabled
    }
    fun toggleVideo(): Boolean {
        videoEnabled = !videoEnabled
        videoTrack?.setEnabled(videoEnabled)
        _state.value = _state.value.copy(videoEnabled = videoEnabled)
        return videoEnabled
    }
    /**
     * The null handler means the outcome of the switch is not reported.
     */
    fun switchCamera() { runCatching { capturer?.switchCamera(null) } }

    fun hangup() {
        // Signaling is closed first so no further messages reach a connection being torn down;
        // each release is wrapped separately so one failure does not stop the rest.
        runCatching { signaling?.close() }; signaling = null
        runCatching { peerConnection?.close() }; runCatching { peerConnection?.dispose() }; peerConnection = null
        // Capture stops before the helper that supplies its frame surface is disposed.
        runCatching { capturer?.stopCapture() }; runCatching { capturer?.dispose() }; capturer = null
        runCatching { surfaceHelper?.dispose() }; surfaceHelper = null
        runCatching { audioTrack?.dispose() }; runCatching { videoTrack?.dispose() }
        runCatching { audioSource?.dispose() }; runCatching { videoSource?.dispose() }
        audioTrack = null; videoTrack = null; audioSource = null; videoSource = null
        // The factory and then the EGL context go last, after everything created from them.
        runCatching { factory?.dispose() }; factory = null
        runCatching { eglBase?.release() }; eglBase = null
        // Clearing these lets a later start run in full and attach a new remote track.
        started = false; remoteAttached = false
    }

    /**
     * An empty base observer, so the anonymous subclasses override only the success callback they
     * need, while a failed create or set is logged.
     */
    open class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) { Log.w("CallManager", "createFailure: $error") }
        override fun onSetFailure(error: String?) { Log.w("CallManager", "setFailure: $error") }
    }
}
