/*
 * Checks the rules under the jobs with fixed inputs. Covered are frame building and parsing in
 * DefaultSerialHandler over the bundled default model, the CRC check, and MainVM.serialOp's header
 * search and short-read errors. Also covered are display-to-set conversion and failure hints when
 * no port is open. frame builds a reply with a fixed header, a length byte and a trailing CRC.
 * ScriptedPlatform hands out queued bytes, so serialOp can be fed junk, truncated or corrupted
 * input without a device.
 */
package com.syrafen.bravolia

import bravolia.shared.generated.resources.Res
import com.syrafen.bravolia.buz.DefaultSerialHandler
import com.syrafen.bravolia.buz.OP
import com.syrafen.bravolia.component.MainVM
import com.syrafen.bravolia.model.SerialModel
import com.syrafen.bravolia.utils.AppEventBus
import com.syrafen.bravolia.utils.checkCrc
import com.syrafen.bravolia.utils.crc16CcittBitwise
import io.github.vinceglb.filekit.PlatformFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {
    /**
     * Decoded per test-class instance. JUnit creates one instance per test, so the address change
     * in the parse test does not reach other tests. Unknown JSON keys are ignored.
     */
    private val model = Json { ignoreUnknownKeys = true }
        .decodeFromString<SerialModel>(runBlocking { Res.readBytes("files/default.json") }.decodeToString())
    private val handler = DefaultSerialHandler(model)

    /**
     * Uses the same hexFormat as the expected strings, so the parse and the comparisons agree on
     * layout.
     */
    private fun hex(text: String) = text.hexToByteArray(hexFormat)

    /** A frame with its length and CRC filled in. */
    private fun frame(vararg body: Int): ByteArray {
        // The body goes at index 6, and data[5] holds the total size. For example, frame(5, 0) is
        // 10 bytes, with 10 at index 5, the body at 6 and 7, and the CRC at 8 and 9. The CRC is
        // computed while its two bytes are still zero, then stored high byte first.
        val data = ByteArray(body.size + 8)
        data[0] = 0xAA.toByte()
        data[1] = 0x5A
        data[5] = data.size.toByte()
        body.forEachIndexed { i, b -> data[6 + i] = b.toByte() }
        val crc = crc16CcittBitwise(data)
        data[data.size - 2] = (crc shr 8).toByte()
        data[data.size - 1] = crc.toByte()
        return data
    }

    /** Feeds scripted bytes to serialOp, as the port would. */
    private class ScriptedPlatform(vararg chunks: ByteArray) : Platform {
        /**
         * All chunks are flattened into one queue, so chunk boundaries vanish. A read returns
         * fewer bytes than asked once the queue runs low, and 0 when it is empty.
         */
        private val bytes = ArrayDeque(chunks.flatMap { it.toList() })
        override val name = "scripted"
        override fun getSerialPorts() = emptyList<String>()
        override fun open(port: String, baudRate: Int, timeout: Int) = true
        override fun close() {}
        override fun write(datas: ByteArray, timeout: Int) {}
        override fun getDownloadPath(): PlatformFile = error("unused")
        override fun read(datas: ByteArray, size: Long, timeout: Int): Long {
            var n = 0
            while (n < size && bytes.isNotEmpty()) datas[n++] = bytes.removeFirst()
            return n.toLong()
        }
    }

    @Test
    fun handlerBuildsQuerySetAndControlFrames() {
        // 按模型顺序取地址：St(1) 在 C0(10) 之前
        assertEquals("AA 5A 00 00 00 0E 00 00 00 02 01 0A 04 05", handler.queryCmd(listOf("C0", "St"), false).toHexString(hexFormat))
        // Byte 9 is 02 in the two-id query above. Here it must be 5 and then 2, so the seven ids
        // split into batches of five and two.
        assertEquals(listOf(5, 2), handler.queryBatchCmd(listOf("St", "rd", "r1", "r2", "C0", "C1", "C2"), false).map { it[9].toInt() })
        assertEquals("AA 5A 00 00 00 0F 02 00 00 03 01 FF CE C0 B6", handler.setCmd(hashMapOf("St" to "-50"), false).toHexString(hexFormat))
        assertEquals("AA 5A 00 00 00 0B 04 08 01 F6 99", handler.controlCmd("8" to "1").toHexString(hexFormat))
        // 系统参数：字符串按 ASCII，标志位为 1
        assertEquals("01 00 03 01 41 42", handler.setCmd(hashMapOf("vfw" to "AB"), true).copyOfRange(7, 13).toHexString(hexFormat))
    }

    @Test
    fun handlerParsesEachDataTypeAndRejectsBadReplies() {
        // The same reply also holds 255 for C0 and -1 for C1, so each parameter's data type, not
        // the raw byte alone, decides the sign.
        val regular = handler.parse(frame(1, 0, 0, 4, 1, 0, 0xFF, 0x38, 0, 4, 12, 0, 0xFF, 0xF6, 0, 3, 10, 0, 0xFF, 0, 3, 11, 0, 0xFF, 0, 2, 2, 1))
        assertTrue(regular.isSuccess)
        assertEquals(mapOf("isSystem" to "0", "St" to "-200", "C2" to "-10", "C0" to "255", "C1" to "-1"), regular.data)
        val system = handler.parse(frame(1, 1, 0, 4, 1, 0, 'V'.code, '2'.code))
        assertEquals("V2", system.data["vfw"])
        // 地址 128~255 按无符号字节比对
        model.fCommonParameters.parameters[0].address = 200
        assertEquals("-200", handler.parse(frame(1, 0, 0, 4, 200, 0, 0xFF, 0x38)).data["St"])

        // A 5-byte input is too short for any op. Opcode 9 is unknown. Both give Unknow and
        // failure.
        assertEquals(OP.Unknow to false, handler.parse(hex("AA 5A 00 00 00")).let { it.op to it.isSuccess })
        assertEquals(OP.Unknow to false, handler.parse(frame(9, 0)).let { it.op to it.isSuccess })
        assertEquals(OP.Set to false, handler.parse(frame(3, 0, 1)).let { it.op to it.isSuccess })
        // A Set reply cut to 8 bytes must fail but still be recognised as Set.
        assertEquals(OP.Set to false, handler.parse(frame(3).copyOf(8)).let { it.op to it.isSuccess })
        // For Control, status 0 is success and 2 is failure.
        assertEquals(OP.Control to true, handler.parse(frame(5, 0)).let { it.op to it.isSuccess })
        assertEquals(OP.Control to false, handler.parse(frame(5, 2)).let { it.op to it.isSuccess })
    }

    @Test
    fun crcChecksTheLastTwoBytes() {
        val data = frame(5, 0)
        assertTrue(checkCrc(data))
        // Changes the second body byte of the 10-byte frame, so the stored CRC no longer matches.
        data[7] = 1
        assertFalse(checkCrc(data))
    }

    @Test
    fun serialOpFindsTheHeaderAndFailsOnShortFrames() = runBlocking<Unit> {
        val reply = frame(5, 0)
        // Six bytes of junk come before the reply, and serialOp must still find the header and
        // parse the Control reply.
        val found = MainVM(ScriptedPlatform(hex("01 02 03 04 05 06"), reply), AppEventBus()).serialOp(byteArrayOf(), handler)
        assertEquals(OP.Control to true, found.op to found.isSuccess)

        // A cut reply gives different errors: 8 bytes gives read error, and 4 bytes gives 读取失败.
        val shortFrame = MainVM(ScriptedPlatform(reply.copyOf(8)), AppEventBus())
        assertEquals("read error", assertFailsWith<Exception> { shortFrame.serialOp(byteArrayOf(), handler) }.message)
        val shortHeader = MainVM(ScriptedPlatform(reply.copyOf(4)), AppEventBus())
        assertEquals("读取失败", assertFailsWith<Exception> { shortHeader.serialOp(byteArrayOf(), handler) }.message)

        val badCrc = reply.copyOf().apply { this[7] = 1 }
        // A bad CRC gives an unsuccessful result rather than an exception.
        assertFalse(MainVM(ScriptedPlatform(badCrc), AppEventBus()).serialOp(byteArrayOf(), handler).isSuccess)
    }

    @Test
    fun displayValuesConvertToSetValues() {
        val vm = newVm()
        val (st, c1) = vm.normalPropertyDatas.value[0] to vm.configPropertyDatas.value[1]
        // For example, 23.56 times ten is 235.6, which is truncated to 235 for the set value,
        // while the display keeps the typed text.
        assertEquals("235" to "23.56", vm.handleDisplayToSetValue(st, "23.56").let { it.rawSetValue to it.displaySetValue })
        // Text that is not a number leaves the set value null and keeps the display as typed.
        vm.handleDisplayToSetValue(st, "abc").let {
            assertNull(it.rawSetValue)
            assertEquals("abc", it.displaySetValue)
        }
        // An option field maps 1 to PTC, and an unknown value x passes through unchanged as both
        // the set and display value.
        assertEquals("1" to "PTC", vm.handleDisplayToSetValue(c1, "1").let { it.rawSetValue to it.displaySetValue })
        assertEquals("x" to "x", vm.handleDisplayToSetValue(c1, "x").let { it.rawSetValue to it.displaySetValue })
    }

    @Test
    fun readsWithNoPortOpenShowFailureHints() {
        val vm = newVm()
        // No port was opened, so each read must post its failure hint.
        assertEquals("读取参数失败", vm.hintEvent.after { vm.readTCParams() })
        assertEquals("读取参数失败", vm.hintEvent.after { vm.readTCSingleParams(ParamCategory.C_CLASS) })
        assertEquals("读取系统参数失败", vm.hintEvent.after { vm.readSystemParams() })
    }
}
