/*
 * Three window width buckets whose declaration order gives ordinals Compact 0, Medium 1 and
 * Expanded 2.
 */
package com.valvivo.designsystem

enum class WindowWidthClass { Compact, Medium, Expanded }
