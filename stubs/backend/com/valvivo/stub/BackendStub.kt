// Stand-in for the app's backend server (stubs/): the HTTP calls of ValvivoApi, GET /health, uploads and
// the signaling WebSocket, kept in memory and served on 127.0.0.1 through OkHttp's MockWebServer.
// Replies use the app's envelope {"code", "msg", "data"} and its own models; HTTP errors carry {"detail"}.
package com.valvivo.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valvivo.common.model.Comment
import com.valvivo.common.model.Post
import com.valvivo.common.model.Room
import com.valvivo.common.model.UserProfile
import java.net.InetAddress
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class BackendStub : Dispatcher() {
    private class User(val id: Int, val phone: String, var password: String, var profile: UserProfile)
    private class StoredRoom(var room: Room, val password: String, val members: MutableSet<Int>)
    private class Upload(val type: String, val bytes: ByteArray)
    private class Peer(val userId: Int, val room: String, val socket: WebSocket)

    private val gson = Gson()
    private val server = MockWebServer().also { it.dispatcher = this }
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, User>()
    private val posts = mutableListOf<Post>()
    private val likes = mutableSetOf<Pair<Int, Int>>()
    private val favorites = mutableSetOf<Pair<Int, Int>>()
    private val comments = mutableListOf<Comment>()
    private val rooms = mutableListOf<StoredRoom>()
    private val uploads = mutableMapOf<String, Upload>()
    private val peers = mutableListOf<Peer>()
    /** Items received by sync/push and not yet flushed; the size of every batch pushed. */
    val syncItems = mutableListOf<JsonObject>()
    val syncBatches = mutableListOf<Int>()
    /** Method and path of every request served, oldest first. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()

    fun start(port: Int = 8000): BackendStub = apply { server.start(InetAddress.getByName("127.0.0.1"), port) }
    fun stop() = server.shutdown()
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    private fun reply(code: Int, msg: String, data: Any?) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data)))
    private fun ok(data: Any? = null) = reply(0, "", data)
    private fun refuse(msg: String) = reply(1, msg, null)
    private fun error(status: Int, detail: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(gson.toJson(mapOf("detail" to detail)))

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.trimEnd('/')
        val method = request.method!!
        requests += "$method $path"
        if (path == "/health") return ok(mapOf("status" to "ok"))
        if (method == "GET" && path.startsWith("/uploads/")) {
            val up = uploads[path] ?: return error(404, "文件不存在")
            return MockResponse().setHeader("Content-Type", up.type).setBody(Buffer().write(up.bytes))
        }
        val body = request.body.takeIf { request.getHeader("Content-Type")?.startsWith("application/json") == true }
            ?.readUtf8()?.let { JsonParser.parseString(it) }
        val json = body?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        fun str(key: String) = json.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
        when (path) {
            "/api/v1/auth/register" -> {
                if (str("phone").isBlank() || str("password").isBlank()) return error(400, "手机号和密码不能为空")
                if (users.any { it.phone == str("phone") }) return error(409, "该手机号已注册，请直接登录")
                val id = users.size + 1
                val user = User(id, str("phone"), str("password"), UserProfile(id = id, phone = str("phone"), username = str("phone"),
                    externalId = "VV%06d".format(id), nickname = str("nickname").ifBlank { "同学$id" }))
                users += user
                return session(user)
            }
            "/api/v1/auth/login" -> {
                val user = users.find { it.phone == str("phone") && it.password == str("password") }
                    ?: return error(401, "手机号或密码错误")
                return session(user)
            }
        }
        val token = if (path.startsWith("/ws/")) url.queryParameter("token") else request.getHeader("Authorization")?.removePrefix("Bearer ")
        val me = tokens[token] ?: return error(401, "登录已过期，请重新登录")
        if (path.startsWith("/ws/signaling/")) return MockResponse().withWebSocketUpgrade(signaling(me.id, path.removePrefix("/ws/signaling/")))
        val parts = path.removePrefix("/api/v1/").split('/')
        val id = parts.getOrNull(1)?.toIntOrNull()
        return when {
            path == "/api/v1/auth/logout" -> { tokens.remove(token); ok() }
            path == "/api/v1/auth/profile" && method == "GET" -> ok(profile(me))
            path == "/api/v1/auth/profile" && method == "PUT" -> {
                val p = me.profile
                me.profile = p.copy(nickname = json.text("nickname", p.nickname), signature = json.text("signature", p.signature),
                    school = json.text("school", p.school), college = json.text("college", p.college), grade = json.text("grade", p.grade))
                ok(profile(me))
            }
            path == "/api/v1/auth/change-password" -> {
                if (str("old_password") != me.password) refuse("原密码错误")
                else if (str("new_password").length < 6) refuse("新密码至少 6 位")
                else { me.password = str("new_password"); ok() }
            }
            path == "/api/v1/feed" -> feed(me.id, url.queryParameter("page")?.toIntOrNull() ?: 1, url.queryParameter("page_size")?.toIntOrNull() ?: 20,
                url.queryParameter("topic"), url.queryParameter("user_id")?.toIntOrNull(), url.queryParameter("favorited") == "true")
            path == "/api/v1/posts" && method == "POST" -> createPost(me, json)
            parts[0] == "posts" && id != null -> {
                val post = posts.find { it.id == id && visible(it, me.id) } ?: return error(404, "帖子不存在或已删除")
                when (parts.getOrNull(2)) {
                    null -> ok(view(post, me.id))
                    "like" -> ok(mapOf("liked" to toggle(likes, me.id to id), "like_count" to likes.count { it.second == id }))
                    "favorite" -> ok(mapOf("favorited" to toggle(favorites, me.id to id), "favorite_count" to favorites.count { it.second == id }))
                    "comments" -> if (method == "GET") ok(mapOf("items" to comments.filter { it.postId == id })) else {
                        if (str("content").isBlank()) return refuse("评论内容不能为空")
                        val c = Comment(comments.size + 1, id, me.id, me.profile.nickname, content = str("content"), createdAt = now())
                        comments += c
                        ok(c)
                    }
                    else -> error(404, "Not Found")
                }
            }
            path == "/api/v1/rooms" && method == "POST" -> createRoom(me, json)
            path == "/api/v1/rooms" -> ok(mapOf("items" to rooms.filter { me.id in it.members }.map { view(it, me.id) }))
            path == "/api/v1/rooms/join" -> {
                val r = rooms.find { it.room.code == str("code").uppercase() } ?: return refuse("房间不存在")
                when {
                    r.password.isNotEmpty() && r.password != str("password") -> refuse("房间密码错误")
                    me.id !in r.members && r.members.size >= r.room.maxMembers -> refuse("房间人数已满")
                    else -> { r.members += me.id; ok(view(r, me.id)) }
                }
            }
            parts[0] == "rooms" && id != null -> {
                val r = rooms.find { it.room.id == id } ?: return error(404, "房间不存在")
                if (r.room.hostId != me.id) return error(403, "只有房主可以修改或删除房间")
                if (method == "DELETE") { rooms -= r; return ok() }
                val start = OffsetDateTime.parse(str("start_time"))
                val end = start.plusMinutes(json.get("duration_minutes")?.asLong ?: 60)
                if (overlaps(me.id, start, end, r)) return error(409, "该时间段与已有预约冲突")
                r.room = r.room.copy(startTime = start.format(ISO), endTime = end.format(ISO))
                ok(view(r, me.id))
            }
            path == "/api/v1/sync/push" -> {
                val items = body?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }
                    ?.takeIf { list -> list.all { it.text("op_type", "").isNotBlank() && it.text("payload", "").isNotBlank() } }
                    ?: return refuse("同步数据格式错误")
                syncItems += items
                syncBatches += items.size
                ok(mapOf("accepted" to items.size))
            }
            path == "/api/v1/sync/flush" -> { val n = syncItems.size; syncItems.clear(); ok(mapOf("flushed" to n)) }
            path == "/api/v1/upload" -> upload(request)
            else -> error(404, "Not Found")
        }
    }

    private fun JsonObject.text(key: String, old: String) = get(key)?.takeIf { !it.isJsonNull }?.asString ?: old

    private fun session(user: User): MockResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return ok(mapOf("token" to token, "user_id" to user.id, "nickname" to user.profile.nickname))
    }

    private fun profile(u: User) = u.profile.copy(
        postCount = posts.count { it.userId == u.id },
        likeCount = likes.count { (_, post) -> posts.any { it.id == post && it.userId == u.id } },
        favoriteCount = favorites.count { it.first == u.id },
        discussionCount = rooms.count { u.id in it.members },
    )

    private fun visible(p: Post, me: Int) = p.visibility != "private" || p.userId == me

    private fun view(p: Post, me: Int) = p.copy(
        likeCount = likes.count { it.second == p.id }, favoriteCount = favorites.count { it.second == p.id },
        commentCount = comments.count { it.postId == p.id }, liked = (me to p.id) in likes, favorited = (me to p.id) in favorites,
    )

    private fun <T> toggle(set: MutableSet<T>, item: T) = if (set.remove(item)) false else set.add(item)

    private fun feed(me: Int, page: Int, size: Int, topic: String?, userId: Int?, favorited: Boolean): MockResponse {
        val list = posts.asReversed().filter { p ->
            visible(p, me) && (topic == null || p.nlpTopic == topic || topic in p.tags) &&
                (userId == null || p.userId == userId) && (!favorited || (me to p.id) in favorites)
        }
        return ok(mapOf("items" to list.drop((page - 1).coerceAtLeast(0) * size).take(size).map { view(it, me) }))
    }

    private fun createPost(me: User, json: JsonObject): MockResponse {
        val strings = { key: String -> json.getAsJsonArray(key)?.map { it.asString } ?: emptyList() }
        val content = json.get("content")?.asString.orEmpty()
        if (content.isBlank() && strings("images").isEmpty() && (json.getAsJsonArray("attachments")?.size() ?: 0) == 0) return refuse("帖子内容不能为空")
        val tags = strings("tags")
        val post = gson.fromJson(json, Post::class.java).copy(
            id = posts.size + 1, userId = me.id, nickname = me.profile.nickname, avatarUrl = me.profile.avatarUrl,
            tags = tags, nlpTopic = tags.firstOrNull().orEmpty(), createdAt = now(),
            visibility = json.get("visibility")?.asString ?: "public",
        )
        posts += post
        return ok(view(post, me.id))
    }

    private fun overlaps(host: Int, start: OffsetDateTime, end: OffsetDateTime, except: StoredRoom?) = rooms.any {
        it !== except && it.room.hostId == host &&
            OffsetDateTime.parse(it.room.startTime).isBefore(end) && start.isBefore(OffsetDateTime.parse(it.room.endTime))
    }

    private fun createRoom(me: User, json: JsonObject): MockResponse {
        val title = json.get("title")?.asString.orEmpty()
        if (title.isBlank()) return refuse("请填写研讨主题")
        val start = OffsetDateTime.parse(json.get("start_time").asString)
        val end = start.plusMinutes(json.get("duration_minutes")?.asLong ?: 60)
        if (overlaps(me.id, start, end, null)) return error(409, "该时间段与已有预约冲突")
        val code = generateSequence { (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") }
            .first { c -> rooms.none { it.room.code == c } }
        val room = Room(
            id = (rooms.maxOfOrNull { it.room.id } ?: 0) + 1, code = code, hostId = me.id, hostName = me.profile.nickname,
            title = title, topic = json.get("topic")?.asString.orEmpty(), startTime = start.format(ISO), endTime = end.format(ISO),
            maxMembers = json.get("max_members")?.asInt ?: 4,
        )
        val stored = StoredRoom(room, json.get("password")?.asString.orEmpty(), mutableSetOf(me.id))
        rooms += stored
        return ok(view(stored, me.id))
    }

    private fun view(r: StoredRoom, me: Int) = r.room.copy(isHost = r.room.hostId == me, memberCount = r.members.size)

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return refuse("需要 multipart 上传")
        var file: Pair<String, Upload>? = null
        var fileType = "file"
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val bytes = part.body.readByteArray()
                when (Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)) {
                    "file" -> file = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty() to
                        Upload(part.headers["Content-Type"] ?: "application/octet-stream", bytes)
                    "file_type" -> fileType = bytes.decodeToString()
                }
            }
        }
        val (name, up) = file ?: return refuse("缺少文件")
        val url = "/uploads/$fileType/${uploads.size + 1}_${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
        uploads[url] = up
        return ok(mapOf("url" to url))
    }

    /** Signaling: members of a room see each other's offer, answer and ICE messages. */
    private fun signaling(userId: Int, room: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@BackendStub) {
            peers += Peer(userId, room, webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@BackendStub) {
            val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            when (msg.get("type")?.asString) {
                "get_members" -> webSocket.send(gson.toJson(mapOf("type" to "members", "members" to peers.filter { it.room == room }.map { it.userId })))
                "offer", "answer", "ice_candidate" -> {
                    msg.addProperty("from", userId)
                    peers.filter { it.room == room && it.socket !== webSocket }.forEach { it.socket.send(msg.toString()) }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)

        private fun leave(webSocket: WebSocket) = synchronized(this@BackendStub) {
            if (peers.removeAll { it.socket === webSocket }) {
                peers.filter { it.room == room }.forEach { it.socket.send(gson.toJson(mapOf("type" to "peer_left", "user_id" to userId))) }
            }
        }
    }

    private fun now() = OffsetDateTime.now().format(ISO)

    private companion object {
        val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
    }
}
