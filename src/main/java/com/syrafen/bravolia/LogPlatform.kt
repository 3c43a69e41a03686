/*
 * Wraps another Platform and posts each serial read and write to the app event bus as a
 * timestamped hex line, passing every other call straight to the wrapped platform. The posts run
 * on a single-threaded coroutine scope, so they come out in the order the reads and writes were
 * logged. The serial calls themselves stay on the caller's thread.
 */
package com.syrafen.bravolia

import com.syrafen.bravolia.utils.AppEvent
import com.syrafen.bravolia.utils.AppEventBus

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class LogPlatform(private val platform: Platform, private val eventBus: AppEventBus) : Platform by platform {
    /**
     * Created on first use. The SupervisorJob keeps one failed post from cancelling the posts
     * after it.
     */
    private val platformScope: CoroutineScope by lazy {
        val supervisor = SupervisorJob()
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        CoroutineScope(supervisor + executor.asCoroutineDispatcher())
    }

    override val name: String
        get() = "LogPlatform"

    /**
     * Builds a local-time prefix such as [09:05:03], with each field padded to two digits.
     */
    val getFormatTime: () -> String = {
        val now: LocalDateTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

        val h = now.hour.toString().padStart(2, '0')
        val mi = now.minute.toString().padStart(2, '0')
        val s = now.second.toString().padStart(2, '0')

        "[${h}:${mi}:${s}]"
    }

    override fun read(datas: ByteArray, size: Long, timeout: Int): Long {
        val length = platform.read(datas, size, timeout)
        // Copied now, so a caller that reuses datas for its next read does not change the log.
        val received = datas.copyOf()
        platformScope.launch {
            // Empty reads are not logged. 收 marks received data, and only the first length bytes
            // are shown, so a read of 3 bytes into a 64-byte buffer logs 3 hex pairs.
            if (length != 0L) {
                eventBus.post(
                    AppEvent.ShowMessage(
                        message = "${getFormatTime()}收   ${received.copyOfRange(0, length.toInt()).toHexString(hexFormat)}"
                    )
                )
            }
        }
        return length
    }

    override fun write(datas: ByteArray, timeout: Int) {
        // 发 marks sent data.
        platformScope.launch {
            eventBus.post(
                AppEvent.ShowMessage(
                    message = "${getFormatTime()}发   ${
                        datas.toHexString(hexFormat)
                    }"
                )
            )
        }

        // The log post is queued before this write, so the sent line is posted even if the write
        // fails or throws.
        platform.write(datas, timeout)
    }


}
