package com.syrafen.bravolia

import io.github.vinceglb.filekit.PlatformFile

/**
 * Per-platform serial port access and download folder. read returns the number of bytes placed in
 * datas.
 */
interface Platform {
    val name: String

    /**
     * get serial ports name
     */
    fun getSerialPorts(): List<String>

    /**
     * 打开串口
     * @param port  串口
     * @param baudRate 波特率
     * @param timeout 超时
     */
    fun open(port: String, baudRate: Int, timeout: Int): Boolean

    /**
     * 关闭串口
     */
    fun close()

    /**
     * 读取带超时
     * @param datas 存储数据的数组
     * @param timeout 超时，单位毫秒
     */
    fun read(datas: ByteArray, size: Long, timeout: Int): Long

    /**
     * 写入串口
     * @param datas 数据
     * @param timeout 超时，单位毫秒
     */
    fun write(datas: ByteArray, timeout: Int)


    fun getDownloadPath(): PlatformFile

}
