package com.valvivo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.valvivo.datastore.AppPreferences
import com.valvivo.feature.call.CallManager
import com.valvivo.network.NetworkModule
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.SurfaceViewRenderer

@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * Filled on OkHttp's listener thread and drained on the test thread, hence a blocking,
     * thread-safe queue.
     */
    private val inbox = LinkedBlockingQueue<JSONObject>()

    /**
     * Discards earlier messages of other types, and fails if a single wait passes 10 seconds with
     * nothing new.
     */
    private fun next(type: String): JSONObject {
        while (true) {
            val msg = inbox.poll(10, TimeUnit.SECONDS) ?: error("no $type message")
            if (msg.getString("type") == type) return msg
        }
    }

    @Test
    fun callConnectsTwoMembersOfARoom() {
        signUp("对方")
        // The first account's token is kept for its socket; the room is created after the second
        // sign-up.
        val otherToken = runBlocking { AppPreferences.token.first() }
        signUp("发起人")
        val room = runBlocking {
            NetworkModule.api.createRoom(mapOf("title" to "视频讨论", "start_time" to "2027-03-01T10:00:00+08:00", "duration_minutes" to 60))
        }.data!!
        // The other member is in the room first, on its own signaling connection.
        val other: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url("ws://127.0.0.1:8000/ws/signaling/${room.code}?token=$otherToken").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { inbox.add(JSONObject(text)) }
            },
        )
        // Waiting for the members reply shows the socket is connected to the room before the
        // manager starts.
        other.send("""{"type":"get_members"}""")
        next("members")

        val context = ApplicationProvider.getApplicationContext<Context>()
        val local = SurfaceViewRenderer(context)
        val remote = SurfaceViewRenderer(context)
        val manager = CallManager(context, room.code)
        manager.start(local, remote)
        val offer = next("offer").getString("sdp")
        // The offer must carry both an audio and a video section.
        assertTrue(offer, offer.contains("m=audio") && offer.contains("m=video"))
        next("ice_candidate")

        // A minimal answer with audio as mid 0 and video as mid 1; the candidate sent with it
        // targets mid 0, line index 0.
        val answerSdp = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n"
        fun answer() = listOf(JSONObject().put("type", "answer").put("sdp", answerSdp),
            JSONObject().put("type", "ice_candidate").put("sdpMid", "0").put("sdpMLineIndex", 0)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host")).forEach { other.send(it.toString()) }
        answer()
        idleUntil { manager.status.value == "已接通对方画面" }
        // Both the local preview and the remote view must have drawn at least one frame.
        assertTrue(local.frameCount() > 0 && remote.frameCount() > 0)

        // Each toggle returns false here, matching the state that follows with both audio and
        // video off.
        assertFalse(manager.toggleAudio())
        assertFalse(manager.toggleVideo())
        assertEquals(CallManager.CallState(audioEnabled = false, videoEnabled = false), manager.state.value)
        manager.switchCamera()
        manager.hangup()
        // Hanging up makes the server tell the other member that the peer left.
        next("peer_left")

        // A new call on the same manager shows the other member again.
        val remoteAgain = SurfaceViewRenderer(context)
        // Same local renderer, fresh remote one; a new offer must follow.
        manager.start(local, remoteAgain)
        next("offer")
        answer()
        idleUntil { remoteAgain.frameCount() > 0 }
        manager.hangup()
        // 1000 is the WebSocket normal-closure code.
        other.close(1000, null)
    }
}
