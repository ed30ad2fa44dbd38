package com.valvivo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.valvivo.app.MainActivity
import com.valvivo.datastore.AppPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * An empty rule, because the activity is started through ActivityScenario rather than by the
     * rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Clears the field first so text left from an earlier step is not appended to.
     */
    private fun type(label: String, text: String) =
        compose.onNodeWithText(label).run { performTextClearance(); performTextInput(text) }

    @Test
    fun registerLogInAndChooseTheBackend() {
        resetApp()
        val phone = newPhone()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("没有账号？去注册").performScrollTo().performClick()
            type("手机号", phone)
            type("密码", "secret123")
            type("昵称", "小明")
            compose.onNodeWithText("注册").performScrollTo().performClick()
            compose.waitForText("研讨室")
            // Reads the value stored right after sign-up; it must be all digits.
            val userId = runBlocking { AppPreferences.userId.first() }
            assertTrue(userId, userId.matches(Regex("\\d+")))
            assertTrue(runBlocking { AppPreferences.token.first() }.isNotEmpty())
        }
        // The app is reset but the phone number is reused, so the second sign-up must be refused.
        resetApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("没有账号？去注册").performScrollTo().performClick()
            type("手机号", phone)
            type("密码", "secret123")
            compose.onNodeWithText("注册").performScrollTo().performClick()
            compose.waitForText("该手机号已注册，请直接登录")

            // On the login form the phone field keeps the number typed for sign-up; only the
            // password is replaced.
            compose.onNodeWithText("已有账号？去登录").performScrollTo().performClick()
            type("密码", "wrong-password")
            compose.onNodeWithText("登录").performScrollTo().performClick()
            compose.waitForText("手机号或密码错误")
            // A failed login leaves the token empty.
            assertEquals("", runBlocking { AppPreferences.token.first() })

            type("手动填写后端地址", "http://127.0.0.1:1/")
            compose.onNodeWithText("使用该地址").performScrollTo().performClick()
            // The trailing slash typed in is dropped both on screen and in storage.
            compose.waitForText("后端地址：http://127.0.0.1:1")
            assertEquals("http://127.0.0.1:1", runBlocking { AppPreferences.baseUrl.first() })
            compose.onNodeWithText("登录").performScrollTo().performClick()
            // Port 1 has no server, so login fails with a connection error naming that address.
            compose.waitForText("无法连接 http://127.0.0.1:1", substring = true)

            compose.onNodeWithText("自动探测后端").performScrollTo().performClick()
            compose.waitForText("已连接：http://127.0.0.1:8000")
            type("密码", "secret123")
            compose.onNodeWithText("登录").performScrollTo().performClick()
            compose.waitForText("研讨室")
        }
    }
}
