/*
 * Lists the four parameter groups, each with its display label.
 */
package com.syrafen.bravolia

enum class ParamCategory(val label: String) {
    F_CLASS("🌡️ F类·常用参数"),
    C_CLASS("⚙️ C类·配置参数"),
    D_CLASS("❄️ D类·除霜控制"),
    A_CLASS("🚨 A类·报警参数")
}
