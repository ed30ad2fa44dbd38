package com.valvivo.feature.posteditor

import android.net.Uri

/** 一条待上传的文档信息 */
data class DocItem(
    val uri: Uri,
    val name: String,
    val size: Long
)
