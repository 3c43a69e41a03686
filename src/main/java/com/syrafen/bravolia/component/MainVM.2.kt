package com.syrafen.bravolia.component

import com.syrafen.bravolia.Platform
import com.syrafen.bravolia.hexFormat
import com.syrafen.bravolia.utils.crc16CcittBitwise
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.readBytes
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainVM {
    private val platform = Platform()
    private val scope = CoroutineScope(Dispatchers.Default)
    private val _otaPath = MutableStateFlow("")
    private var otaOffset = 0
    private val DEFAULT_PACKAGE_SIZE = 65536

    /**
     * The port list is read once, when the first collector arrives.
     */
    val ports: StateFlow<List<String>> = flow { emit(platform.getPortList()) }.stateIn(
        scope,
        SharingStarted.Lazily,
        listOf()
    )
    val selectPort: StateFlow<String> = MutableStateFlow("")
    val baudRates: StateFlow<List<Int>> = MutableStateFlow(listOf(21000))
    val selectBaudRate: StateFlow<Int> = MutableStateFlow(21000)
    val isOpen: StateFlow<Boolean> = MutableStateFlow(false)
    val hb: StateFlow<Boolean> = MutableStateFlow(false)
    private var job: Job? = null

    private val _progress = MutableStateFlow(false)
    private val _otaEvent = MutableSharedFlow<Boolean>()
    private val _models = MutableStateFlow<List<SerialModelWrapper>>(listOf())
    private val _pos = MutableStateFlow(-1)

    fun doOta() {
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            println(throwable.message)
            throwable.printStackTrace()
        }) {
            _progress.value = true
            // up to 5 attempts, stop after the first successful one
            for (attempt in 0 until 5) {
                try {
                    doOtaInner()
                    break
                } catch (e: Exception) {
                    e.printStackTrace()
                    delay(1000)
                }
            }

            // Reached after a success or after the fifth failure alike. _otaEvent then emits true.
            println("OTA end")
            delay(1000)
            readSystemParams()
            delay(1000)

            readSystemParams()
            _progress.value = false
            _otaEvent.emit(true)

        }
    }

    private suspend fun doOtaInner() {
        withContext(Dispatchers.IO) {
            val handler = getSerialHandler(_models.value[_pos.value].model)
            val ctrlOp = handler.controlCmd("4" to "1")
            val ctrlRes = serialOp(ctrlOp, handler)
            println("op: ${ctrlRes.op} success:${ctrlRes.isSuccess}  data:${ctrlRes.data}")
            if (ctrlRes.isSuccess) {
                val f = PlatformFile(_otaPath.value)
                val fileBytes = f.readBytes()
                var status = 0 //0-设置sn 1-ota传输 2-帧总结
                // Each attempt from doOta restarts the transfer at offset 0.
                otaOffset = 0
                val readTimeout = 100
                while (true) {
                    //发送
                    val sendData = combineOTAData(status, fileBytes)
                    println(sendData.toHexString())
                    var cmdFailCount = 0 //命令错误
                    while (cmdFailCount < 4) {
                        platform.write(sendData, 1000) //发送
                        //接收
                        var dataByteArrayIndex = 0
                        val resultData = ByteArray(10)
                        val rcvData = ByteArray(resultData.size)
                        var rcvLength = platform.read(rcvData, resultData.size, readTimeout)
                        rcvData.copyInto(
                            resultData, dataByteArrayIndex,
                            0, rcvLength.toInt()
                        )
                        dataByteArrayIndex += rcvLength.toInt()
                        var tryCount = 0
                        //如果小于10 等等 再读
                        while (tryCount < 4 && dataByteArrayIndex < resultData.size) {
                            if (tryCount != 3 && status == 0) {
                                delay(300)
                            } else if (tryCount == 3) {
                                throw Exception("ota read error")
                            }
                            rcvLength = platform.read(rcvData, resultData.size, readTimeout)
                            rcvData.copyInto(
                                resultData, dataByteArrayIndex,
                                0, rcvLength.toInt()
                            )
                            dataByteArrayIndex += rcvLength.toInt()
                            println("try count:$tryCount")
                            tryCount++
                        }
                        // A reply must carry 0x07 in byte 6 and 0 in byte 7. A nonzero byte 7
                        // means resend, up to four sends in total.
                        if (resultData[6] != 0x7.toByte()) {
                            val s = resultData.toHexString(hexFormat)
                            throw Exception("OTA Rcv Error $s")
                        }
                        //帧状态正确
                        if (resultData[7] == 0x0.toByte()) {
                            break
                        }
                        if (cmdFailCount == 3) {
                            //OTA 失败
                            val s = resultData.toHexString(hexFormat)
                            println(s)
                            throw Exception("OTA Try 3 times Error")
                        }
                        cmdFailCount++
                    }
                    // Status goes 0, then 1 repeated until the file is sent, then 2. An empty file
                    // still gets one status 1 frame with no data.
                    if (status == 0) {
                        status = 1
                    } else if (status == 1 && otaOffset >= fileBytes.size) {
                        status = 2
                    } else if (status == 2) {
                        return@withContext
                    }
                }
            } else {
                _progress.value = false
                _otaEvent.emit(false)
                // This throw is caught by the retry loop in doOta, so false can be emitted once
                // per attempt.
                throw Exception("OTA失败")
            }
        }
    }

    private fun combineOTAData(status: Int, fileData: ByteArray): ByteArray {
        //aa 5a len len len len cmd status d0 d1 [crc]
        // 0  1  2   3   4   5   6   7      8  9  10 11 10+len
        var data = ByteArray(0)
        // A 70000-byte file goes out as 65536 then 4464 bytes. The last chunk is whatever remains.
        val thisPackageSize = if (otaOffset + DEFAULT_PACKAGE_SIZE > fileData.size)
            fileData.size - otaOffset else DEFAULT_PACKAGE_SIZE
        when (status) {
            0 -> {
                val length = 6 + 4 + 2
                data = ByteArray(length)
                // Only the low 16 bits of the file size are sent.
                data[8] = (fileData.size shr 8 and 0xff).toByte() //长度
                data[9] = (fileData.size and 0xff).toByte()//长度
            }

            1 -> {
                val length = 6 + 4 + thisPackageSize + 2
                data = ByteArray(length)
                // Only the low 16 bits of otaOffset fit in d0 d1. Offset 0x12345 is sent as 23 45.
                data[8] = (otaOffset shr 8 and 0xff).toByte() //偏移 起始地址
                data[9] = (otaOffset and 0xff).toByte()//偏移 起始地址
                //拷贝数据
                fileData.copyInto(data, 10, otaOffset, otaOffset + thisPackageSize)
                // The offset advances here, when the frame is built. The outer loop's status check
                // depends on this.
                otaOffset += thisPackageSize
            }

            else -> {
                val length = 6 + 2 + 2
                data = ByteArray(length)
            }
        }

        data[0] = 0xaa.toByte()
        data[1] = 0x5a.toByte()
        // The total frame length, big-endian. A status 0 frame is 12 bytes, 00 00 00 0C.
        data[2] = (data.size shr 24 and 0xff).toByte() //长度
        data[3] = (data.size shr 16 and 0xff).toByte() //长度
        data[4] = (data.size shr 8 and 0xff).toByte() //长度
        data[5] = (data.size shr 0 and 0xff).toByte() //长度
        data[6] = 0x6
        data[7] = status.toByte()
        // The CRC covers the whole frame with its last two bytes still zero, so the receiver must
        // check it the same way.
        val crc16CcittBitwise = crc16CcittBitwise(data)
        data[data.size - 2] = (crc16CcittBitwise shr 8 and 0xff).toByte() //crc
        data[data.size - 1] = (crc16CcittBitwise and 0xff).toByte() //crc
        println("Offset:$otaOffset")
        return data
    }

    private suspend fun stopHeartBeat() {
        job?.cancel()
        // Waits for the cancelled job to finish before the reference is cleared.
        job?.join()
        job = null
    }
}
