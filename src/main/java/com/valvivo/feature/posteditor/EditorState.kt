package com.valvivo.feature.posteditor

import android.net.Uri

/** 编辑器状态。 */
data class EditorState(
    val title: String = "",
    val content: String = "",
    val visibility: String = "public",
    val imageUris: List<Uri> = emptyList(),
    val docUris: List<DocItem> = emptyList()
)
