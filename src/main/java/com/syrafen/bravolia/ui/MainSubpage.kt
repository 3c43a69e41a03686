/*
 * Lists the two main subpages, each paired with a Chinese title.
 */
package com.syrafen.bravolia.ui

enum class MainSubpage(val title: String) {
    PARAMS("参数设置"),
    TOOLS("设备控制 / OTA")
}
