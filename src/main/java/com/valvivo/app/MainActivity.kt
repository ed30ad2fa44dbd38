/*
 * Sets the activity's Compose content inside the app theme and a full-size surface, then builds
 * the navigation graph that links every screen. The start screen is chosen once by blocking on the
 * stored token: the feed if the token is non-empty, sign-in otherwise. Screens get callbacks
 * rather than the controller, and each callback navigates by filling a route pattern from Routes
 * with a post id or call code. Sign-in and logout pop the back stack, so pressing back does not
 * lead to the screens left behind.
 */
package com.valvivo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.valvivo.datastore.AppPreferences
import com.valvivo.designsystem.ValvivoTheme
import com.valvivo.feature.auth.AuthScreen
import com.valvivo.feature.booking.BookingScreen
import com.valvivo.feature.call.CallScreen
import com.valvivo.feature.feed.FeedScreen
import com.valvivo.feature.postdetail.PostDetailScreen
import com.valvivo.feature.posteditor.PostEditorScreen
import com.valvivo.feature.profile.ProfileScreen
import com.valvivo.feature.settings.SettingsScreen
import com.valvivo.feature.whiteboard.WhiteboardScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ValvivoTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AppNav()
                }
            }
        }
    }
}

@Composable
fun AppNav() {
    val controller = rememberNavController()
    // remember keeps the choice across recompositions, and runBlocking holds the main thread until
    // the token flow emits its first value.
    val start = remember {
        if (runBlocking { AppPreferences.token.first() }.isNotEmpty()) Routes.FEED else Routes.AUTH
    }
    NavHost(navController = controller, startDestination = start) {
        // Popping AUTH inclusively removes sign-in from the stack, so back from the feed does not
        // return to it.
        composable(Routes.AUTH) { AuthScreen(onSuccess = { controller.navigate(Routes.FEED) { popUpTo(Routes.AUTH) { inclusive = true } } }) }
        composable(Routes.FEED) {
            FeedScreen(
                onPostClick = { id -> controller.navigate("post/$id") },
                onCreatePost = { controller.navigate(Routes.POST_EDITOR) },
                onBookClass = { controller.navigate(Routes.BOOKING) },
                onProfileClick = { controller.navigate(Routes.PROFILE) },
            )
        }
        // The postId argument arrives as a string, and a missing or non-numeric value becomes 0,
        // so "post/abc" opens post 0.
        composable(Routes.POST_DETAIL) { entry ->
            val postId = entry.arguments?.getString("postId")?.toIntOrNull() ?: 0
            PostDetailScreen(postId = postId, onBack = { controller.popBackStack() })
        }
        composable(Routes.POST_EDITOR) {
            PostEditorScreen(onSubmitted = { controller.popBackStack() }, onBack = { controller.popBackStack() })
        }
        // The code is placed in the path, so code r7 navigates to "call/r7" and matches the {code}
        // pattern in Routes.CALL.
        composable(Routes.BOOKING) { BookingScreen(onBack = { controller.popBackStack() }, onCallStart = { code -> controller.navigate("call/$code") }) }
        // A missing code argument becomes an empty room code.
        composable(Routes.CALL) { entry ->
            val code = entry.arguments?.getString("code") ?: ""
            // The user id is read once per call entry, blocking until stored. A missing or
            // non-numeric value gives user id 0.
            val uid = remember {
                runBlocking { AppPreferences.userId.first() }.toIntOrNull() ?: 0
            }
            // The whiteboard slot uses the same room code and user id as the call, with stylus
            // input turned off.
            CallScreen(
                roomCode = code,
                onBack = { controller.popBackStack() },
                whiteboard = { WhiteboardScreen(roomCode = code, userId = uid, stylus = false) },
            )
        }
        composable(Routes.PROFILE) {
            ProfileScreen(
                onBack = { controller.popBackStack() },
                onSettings = { controller.navigate(Routes.SETTINGS) },
                onPostClick = { id -> controller.navigate("post/$id") },
                onOpenCall = { code -> controller.navigate("call/$code") },
            )
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(
                onBack = { controller.popBackStack() },
                onLogout = { controller.navigate(Routes.AUTH) { popUpTo(0) { inclusive = true } } },
            )
        }
    }
}
