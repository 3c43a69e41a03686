/*
 * Pairs an OP with a success flag, an optional error message and string key-value data that is
 * empty by default.
 */
package com.syrafen.bravolia.buz

data class SerialResult(
    val op: OP,
    val isSuccess: Boolean,
    val errorMsg: String? = null,
    val data: HashMap<String, String> = hashMapOf(),
)
