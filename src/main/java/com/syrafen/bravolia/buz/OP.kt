/*
 * Operation kinds for SerialResult, each carrying its own name as value.
 */
package com.syrafen.bravolia.buz

enum class OP(val value: String) {
    Query("Query"),
    Set("Set"),
    Control("Control"),
    Ota("Ota"),
    Unknow("Unknow")
}
