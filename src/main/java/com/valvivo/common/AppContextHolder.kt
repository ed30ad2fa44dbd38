/*
 * Holds the Application as a global Context; reading context before init throws
 * UninitializedPropertyAccessException.
 */
package com.valvivo.common

import android.app.Application
import android.content.Context

/** 全局 Application Context，ValvivoApplication.onCreate 最先设置。 */
object AppContextHolder {
    lateinit var context: Context
        private set

    fun init(application: Application) {
        context = application
    }
}
