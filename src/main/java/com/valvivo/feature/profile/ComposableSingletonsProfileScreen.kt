package com.valvivo.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 编辑按钮文字（lambda-5）与三个标签页标题（lambda-6 至 lambda-8）。 */
internal object `ComposableSingletons$ProfileScreenKt` {
    val `lambda-5`: @Composable RowScope.() -> Unit = { Text("编辑资料") }
    val `lambda-6`: @Composable () -> Unit = { Text("动态") }
    val `lambda-7`: @Composable () -> Unit = { Text("收藏") }
    val `lambda-8`: @Composable () -> Unit = { Text("通信记录") }
}
