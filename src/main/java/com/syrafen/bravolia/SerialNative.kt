/*
 * Binds the native splib library through JNA. INSTANCE loads it when the companion is first used,
 * and each method calls the exported function of the same name.
 */
package com.syrafen.bravolia

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

interface SerialNative : Library {

    companion object {
        val INSTANCE: SerialNative =
            Native.load("splib", SerialNative::class.java)
    }

    /**
     * JVMPlatform treats a null result as a failed open.
     */
    fun serial_open(port: String, baud: Int, timeout: Int): Pointer?
    fun serial_close(handle: Pointer)
    fun serial_read(handle: Pointer, buffer: ByteArray, bufferSize: Long, timeoutMs: Int): Long
    fun serial_write(handle: Pointer, data: ByteArray, length: Long, timeout: Int): Long

}
