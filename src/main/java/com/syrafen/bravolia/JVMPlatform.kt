/*
 * Implements the serial platform on the JVM. Port names come from jSerialComm, while opening,
 * reading, writing and closing go through the native library using one stored handle. open must
 * succeed before read and write do anything, and close clears the handle again.
 */
package com.syrafen.bravolia

import com.fazecast.jSerialComm.SerialPort
import com.sun.jna.Pointer

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.FileKitUserDirectory
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.userDirectory

class JVMPlatform : Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"

    override fun getSerialPorts(): List<String> {
        // A port without a system name is listed as an empty string.
        return (SerialPort.getCommPorts() ?: emptyArray()).map { it.systemPortName ?: "" }
    }

    private var handle: Pointer? = null


    override fun open(port: String, baudRate: Int, timeout: Int): Boolean {
        // Releases any port already open first, so reopening does not leave the earlier native
        // handle behind.
        close()
        handle = SerialNative.INSTANCE.serial_open(port, baudRate, timeout)
        println(handle)
        return handle != null
    }

    override fun close() {
        handle?.let { h -> SerialNative.INSTANCE.serial_close(h) }
        handle = null
    }

    override fun read(datas: ByteArray, size: Long, timeout: Int): Long {
        handle?.let { h ->
            return SerialNative.INSTANCE.serial_read(h, datas, size, timeout)
        }
        // With no open port, nothing is read and 0 is returned.
        return 0L
    }

    override fun write(datas: ByteArray, timeout: Int) {
        // With no open port, the bytes are dropped.
        handle?.let { h ->
            SerialNative.INSTANCE.serial_write(h, datas, datas.size.toLong(), timeout)
        }
    }

    override fun getDownloadPath(): PlatformFile =
        FileKit.userDirectory(FileKitUserDirectory.Downloads)

}
