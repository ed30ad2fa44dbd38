package com.valvivo.common.model

/** 后端统一响应：code 为 0 表示成功，否则 msg 说明原因。 */
data class ApiResponse<T>(
    val code: Int = 0,
    val msg: String = "",
    val data: T? = null
)

/** 分页结果。 */
data class PageResult<T>(
    val items: List<T> = emptyList()
)
