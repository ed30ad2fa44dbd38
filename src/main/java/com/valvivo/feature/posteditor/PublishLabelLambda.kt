/*
 * Button label that reads uploading: an in-progress text while true, the publish text otherwise,
 * recomposing when it flips.
 */
package com.valvivo.feature.posteditor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PublishLabelLambda(
    private val uploading: State<Boolean>
) {
    @Composable
    fun Content() {
        Text(text = if (uploading.value) "上传中…" else "发布")
    }
}
