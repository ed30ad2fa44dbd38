/*
 * Two permission groups, camera and microphone, each holding one manifest permission and marked as
 * needing a runtime request.
 */
package com.valvivo.permission

import android.Manifest

/** 按用途分组的运行时权限。 */
enum class PermissionGroup(val permissions: Array<String>, val needsRuntimeRequest: Boolean) {
    CAMERA(arrayOf(Manifest.permission.CAMERA), true),
    MICROPHONE(arrayOf(Manifest.permission.RECORD_AUDIO), true),
}
