package com.valvivo

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import com.valvivo.common.model.Post
import com.valvivo.datastore.AppPreferences
import com.valvivo.feature.auth.AuthState
import com.valvivo.feature.auth.AuthViewModel
import com.valvivo.network.NetworkModule
import com.valvivo.stub.BackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** One backend stand-in for the test JVM, on the address the build's setting points the app at. */
object TestBackend {
    val stub: BackendStub by lazy { BackendStub().start() }
}

/** A second address on 127.0.0.1 in front of the stand-in that holds each request to [path] until
 *  [open], so a test can act while the app's request is in flight. */
class Gate(private val path: String) : Dispatcher() {
    private val opened = CountDownLatch(1)
    @Volatile var held = 0
    private val server = MockWebServer().also { it.dispatcher = this; it.start(InetAddress.getByName("127.0.0.1"), 0) }
    val url = "http://127.0.0.1:${server.port}"
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.path == path) { held++; opened.await() }
        return TestBackend.stub.dispatch(request)
    }
    fun open() = opened.countDown()
}

/** Runs the main looper until [condition] holds; the app's network calls finish on other threads. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** Waits for the text, scrolling the screen's list to it where there is one. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() ||
        runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
}

private var phones = 0
fun newPhone() = "13%09d".format(System.nanoTime() % 1_000_000_000 + phones++)

/** Robolectric's network is never validated: report a validated connection to WorkManager's network
 *  constraint. WorkManager stays initialised across tests, on the context of the test that started it. */
fun networkUp() {
    val context = WorkManagerImpl.getInstance(ApplicationProvider.getApplicationContext<Context>()).applicationContext
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    val network = cm.activeNetwork ?: ShadowNetwork.newInstance(1)
    shadowOf(cm).setNetworkCapabilities(network, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
}

/** WorkManager keeps its first instance across Robolectric tests, bound to a context whose shadows are
 *  reset; forgetting it in @BeforeClass lets the next application start initialise it afresh. */
fun forgetWorkManager() = listOf("sDefaultInstance", "sDelegatedInstance").forEach {
    WorkManagerImpl::class.java.getDeclaredField(it).run { isAccessible = true; set(null, null) }
}

/** Signs out and forgets the stored address, as a fresh install; the stand-in is started. */
fun resetApp() {
    TestBackend.stub
    runBlocking { AppPreferences.clear() }
    NetworkModule.setToken("")
    NetworkModule.setBaseUrl(runBlocking { AppPreferences.baseUrl.first() })
}

/** Registers a new user through the app's AuthViewModel, as the sign-up screen does; returns its id. */
fun signUp(nickname: String = "测试同学", phone: String = newPhone()): Int {
    resetApp()
    val vm = AuthViewModel()
    vm.register(phone, "secret123", nickname)
    idleUntil { vm.state.value.let { it == AuthState.Success || it is AuthState.Error } }
    check(vm.state.value == AuthState.Success) { vm.state.value }
    return runBlocking { AppPreferences.userId.first() }.toInt()
}

/** Publishes a post through the app's API client as the signed-in user. */
fun publish(title: String, content: String = "$title 的正文"): Post =
    runBlocking { NetworkModule.api.createPost(mapOf("title" to title, "content" to content, "visibility" to "public")) }.data!!
