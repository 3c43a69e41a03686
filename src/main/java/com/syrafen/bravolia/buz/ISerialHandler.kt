/*
 * Contract for a protocol-specific handler: it builds query, set and control frames, parses
 * replies into SerialResult, and protocol() names the implementation.
 */
package com.syrafen.bravolia.buz

interface ISerialHandler {

    fun queryCmd(params: List<String>, isSystemQuery: Boolean): ByteArray

    fun queryBatchCmd(params: List<String>, isSystemQuery: Boolean): List<ByteArray>

    fun setCmd(params: HashMap<String, String>, isSystemQuery: Boolean): ByteArray

    fun setBatchCmd(params: HashMap<String, String>, isSystemQuery: Boolean): List<ByteArray>

    fun controlCmd(params: Pair<String, String>): ByteArray

    fun parse(data: ByteArray): SerialResult

    fun protocol(): String

}
