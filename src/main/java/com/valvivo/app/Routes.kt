/*
 * Route strings for the navigation graph. A braced part is a placeholder that callers fill and
 * screens read back as an argument.
 */
package com.valvivo.app

// ── 路由常量 ────────────────────────────────────────────────────────────────────
object Routes {
    const val AUTH = "auth"
    const val FEED = "feed"
    const val POST_DETAIL = "post/{postId}"
    const val POST_EDITOR = "post_editor"
    const val PROFILE = "profile"
    const val BOOKING = "booking"
    const val CALL = "call/{code}"
    const val SETTINGS = "settings"
}
