/*
 * Shows a video call for one room: it builds a CallManager, asks for camera and microphone
 * permission, creates two WebRTC renderers and starts the call only once permission is granted and
 * both renderers exist. The bottom-bar buttons forward to the manager and keep the on/off state it
 * returns for their labels. The end button only calls onBack, and the manager is hung up when the
 * screen leaves composition. An optional whiteboard composable can cover the whole screen and be
 * closed with its own button.
 */
package com.valvivo.feature.call

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.valvivo.permission.PermissionGate
import com.valvivo.permission.PermissionGroup
import org.webrtc.SurfaceViewRenderer

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallScreen(
    roomCode: String,
    onBack: () -> Unit,
    whiteboard: (@Composable () -> Unit)? = null
) {
    val context = LocalContext.current
    // remember has no keys, so one manager lives for as long as this screen stays composed; a
    // different roomCode passed later does not rebuild it.
    val manager = remember { CallManager(context, roomCode) }
    // collectAsState recomposes the status overlay each time the manager's status flow emits a new
    // string.
    val status by manager.status.collectAsState()

    // Both flags start as on and change only to what toggleAudio/toggleVideo return, so they match
    // the manager only if it also starts with audio and video on.
    var audioOn by remember { mutableStateOf(true) }
    var videoOn by remember { mutableStateOf(true) }
    var showBoard by remember { mutableStateOf(false) }

    val requiredPerms = PermissionGroup.CAMERA.permissions + PermissionGroup.MICROPHONE.permissions
    // Computed once from the gate; after that only the launcher callback changes it.
    var granted by remember {
        mutableStateOf(
            PermissionGate.isGranted(PermissionGroup.CAMERA) &&
                PermissionGate.isGranted(PermissionGroup.MICROPHONE)
        )
    }
    // Grants only when both CAMERA and RECORD_AUDIO map to true; a key missing from the result map
    // counts as denied, so a dismissed dialog leaves granted false.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        granted = result[Manifest.permission.CAMERA] == true &&
            result[Manifest.permission.RECORD_AUDIO] == true
    }
    // Keyed on Unit, so the automatic request fires once on entry; later requests come only from
    // the retry button.
    LaunchedEffect(Unit) { if (!granted) launcher.launch(requiredPerms) }

    // Filled in by the AndroidView factories below; each assignment changes a key of the start
    // effect and makes it run again.
    var localView by remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    var remoteView by remember { mutableStateOf<SurfaceViewRenderer?>(null) }

    // Start the call only once permissions are granted and both renderers exist.
    LaunchedEffect(granted, localView, remoteView) {
        // Copied to locals because delegated state properties cannot be smart-cast to non-null.
        val lv = localView
        val rv = remoteView
        // The effect reruns whenever granted or either renderer instance changes, so start is
        // called again each time all three are ready after such a change.
        if (granted && lv != null && rv != null) manager.start(lv, rv)
    }

    // Hangs up whenever CallScreen leaves composition, whatever caused it, including the end
    // button's onBack.
    DisposableEffect(Unit) { onDispose { manager.hangup() } }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { CallTitle(roomCode) },
                    navigationIcon = { CallBackButton(onBack) }
                )
            },
            bottomBar = {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // The label follows the toggle's return value, not a local flip, so it shows
                    // the manager's actual state.
                    FloatingActionButton(onClick = { audioOn = manager.toggleAudio() }) {
                        AudioToggleIcon(audioOn)
                    }
                    FloatingActionButton(onClick = { videoOn = manager.toggleVideo() }) {
                        VideoToggleIcon(videoOn)
                    }
                    FloatingActionButton(onClick = { manager.switchCamera() }) { SwitchCameraIcon() }
                    // The board button appears only when a whiteboard composable was supplied.
                    if (whiteboard != null) {
                        FloatingActionButton(onClick = { showBoard = true }) {
                            WhiteboardIcon()
                        }
                    }
                    // Ending the call only navigates away; the hangup itself happens in the
                    // dispose effect above.
                    FloatingActionButton(
                        onClick = onBack,
                        containerColor = MaterialTheme.colorScheme.error
                    ) { EndCallIcon() }
                }
            }
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding).background(Color.Black)) {
                // The renderers exist only while permission is granted, so until then both view
                // states stay null and start cannot run.
                if (granted) {
                    // The factory runs once per view node and publishes the renderer it creates
                    // into remoteView.
                    AndroidView(
                        factory = { ctx -> SurfaceViewRenderer(ctx).also { remoteView = it } },
                        modifier = Modifier.fillMaxSize()
                    )
                    // A small preview over the remote view: both are surfaces, so declaring it
                    // later doesn't stack it; the media overlay layer raises it above the other.
                    AndroidView(
                        factory = { ctx -> SurfaceViewRenderer(ctx).also { it.setZOrderMediaOverlay(true); localView = it } },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(12.dp)
                            .size(110.dp, 150.dp)
                            .clip(RoundedCornerShape(8.dp))
                    )
                } else {
                    // Shown while permission is missing; the button sends the same permission
                    // request again.
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("需要相机与麦克风权限才能视频通话", color = Color.White)
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = { launcher.launch(requiredPerms) }) {
                            PermissionButtonLabel()
                        }
                    }
                }
                // Drawn after the video views and lifted 96dp from the bottom of the content area.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 96.dp),
                    color = Color.Black.copy(alpha = 0.55f)
                ) {
                    CallStatusText(status)
                }
            }
        }
        // Placed in the outer Box as a sibling of the Scaffold, with zIndex 2 so it covers the
        // call UI and zIndex 3 so the close button sits above the board.
        if (showBoard && whiteboard != null) {
            Surface(modifier = Modifier.fillMaxSize().zIndex(2f)) { whiteboard() }
            SmallFloatingActionButton(
                onClick = { showBoard = false },
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp)
                    .zIndex(3f),
                containerColor = MaterialTheme.colorScheme.primary
            ) { CloseBoardIcon() }
        }
    }
}

/**
 * The title shows the raw room code passed in.
 */
@Composable private fun CallTitle(roomCode: String) = Text("房间 $roomCode")

@Composable private fun CallBackButton(onBack: () -> Unit) =
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

// 图标库里没有麦克风与摄像头图标，用文字表示当前状态
@Composable private fun AudioToggleIcon(on: Boolean) = Text(if (on) "静音" else "开麦")

/**
 * Like the audio label, this text depends only on the flag passed in from videoOn.
 */
@Composable private fun VideoToggleIcon(on: Boolean) = Text(if (on) "关画面" else "开画面")

@Composable private fun SwitchCameraIcon() = Icon(Icons.Filled.Refresh, contentDescription = "切换摄像头")

@Composable private fun WhiteboardIcon() = Icon(Icons.Filled.Create, contentDescription = "白板")

/**
 * Tinted white to stand out on the error-coloured end button.
 */
@Composable private fun EndCallIcon() = Icon(Icons.Filled.Call, contentDescription = "挂断", tint = Color.White)

@Composable private fun PermissionButtonLabel() = Text("授予权限")

/**
 * Renders the manager's status string exactly as it was received.
 */
@Composable private fun CallStatusText(status: String) =
    Text(status, color = Color.White, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))

@Composable private fun CloseBoardIcon() = Icon(Icons.Filled.Close, contentDescription = "关闭白板")
