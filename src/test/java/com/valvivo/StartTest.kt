package com.valvivo

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.valvivo.app.MainActivity
import com.valvivo.network.NetworkModule
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startsWithChannelsProbeSyncAndTheRightScreen() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf("msg", "booking", "system"), channels.toSet())
        // The probe runs off the main thread, so the backend's request log is polled until it
        // shows the call.
        idleUntil { TestBackend.stub.requests.any { it.endsWith("/health") } }
        assertEquals("http://127.0.0.1:8000", NetworkModule.currentBaseUrl())
        val sync = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("valvivo_sync").get().single().state }
        // networkUp is called on every pass because the sync work waits on a validated network,
        // which Robolectric does not report by itself.
        idleUntil { networkUp(); sync() == WorkInfo.State.SUCCEEDED }

        resetApp()
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("登录同心圈") }
        signUp()
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("研讨室") }
    }

    companion object {
        /** Up before the application starts, so its start-up probe finds it. */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub; forgetWorkManager() }
    }
}
