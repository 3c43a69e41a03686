/*
 * Lists model operations, each holding a string value equal to its name.
 */
package com.syrafen.bravolia.ui

enum class ModelOp(val value: String) {
    Edit("Edit"),
    New("New"),
    Delete("Delete"),
    Import("Import"),
    Export("Export"),
    Save("Save")
}
