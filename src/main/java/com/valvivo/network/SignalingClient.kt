/*
 * Keeps one WebSocket to a room's signaling endpoint, built from NetworkModule's current WebSocket
 * base, so that base must be set before connect. Text frames are parsed as JSON and passed to
 * onMessage, and connection events go to onState. Once the socket opens, it requests the member
 * list.
 */
package com.valvivo.network

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 通信信令 WebSocket 客户端。
 * 连接 <host>/ws/signaling/<room>?token=<token>，收发 JSON 信令消息。
 */
class SignalingClient(
    private val roomCode: String,
    private val onMessage: (JSONObject) -> Unit,
    private val onState: (String) -> Unit = {},
) {
    // Null before connect and after close; send then returns false.
    private var ws: WebSocket? = null
    // If a pong goes missing, OkHttp fails the socket and onFailure runs.
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    fun connect(token: String) {
        val url = "${NetworkModule.wsBaseUrl()}/ws/signaling/$roomCode?token=$token"
        onState("" + url)
        val req = Request.Builder().url(url).build()
        // Listener callbacks run on OkHttp's threads, so callers must switch threads before
        // touching UI.
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                onState("")
                webSocket.send("""{"type":"get_members"}""")
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not valid JSON objects are dropped silently.
                runCatching { JSONObject(text) }.onSuccess(onMessage)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onState("" + (t.message ?: ""))
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                onState("" + reason)
            }
        })
    }

    // Also false when OkHttp rejects the frame, for example while the socket is closing.
    fun send(message: JSONObject): Boolean = ws?.send(message.toString()) ?: false

    fun close() {
        // Code 1000 is a normal closure. Clearing ws makes later sends return false.
        runCatching { ws?.close(1000, "") }
        ws = null
    }
}
