/*
 * Reports whether each PermissionGroup is usable. isGranted is the core test, and
 * allPermissionStatus runs it over every group with the default application context.
 * shouldShowRationale needs a live Activity.
 */
package com.valvivo.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.valvivo.common.AppContextHolder

/**
 * 按组检查当前是否已授予权限。
 */
object PermissionGate {

    /** 检查指定权限组当前是否已授予 */
    fun isGranted(group: PermissionGroup, context: Context = AppContextHolder.context): Boolean {
        if (!group.needsRuntimeRequest) return true
        // Every member must be granted, and all returns true for an empty permission list.
        return group.permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** 判断是否需要展示权限说明（组内任一权限应展示说明） */
    fun shouldShowRationale(activity: Activity, group: PermissionGroup): Boolean {
        // A single member that needs a rationale is enough, and any returns false for an empty
        // list.
        return group.permissions.any {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
    }

    /** 返回所有权限组的当前授予状态 */
    fun allPermissionStatus(): Map<PermissionGroup, Boolean> =
        PermissionGroup.entries.associateWith { isGranted(it) }
}
