package com.syrafen.bravolia

import com.syrafen.bravolia.component.MainVM
import com.syrafen.bravolia.utils.AppEventBus
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The thermostat stand-in (stubs/device/thermostat.py) on a pty linked at a path of its own. */
class Thermostat : AutoCloseable {
    val port: String = Files.createTempDirectory("tty").resolve("ttyV").toString()
    val log = CopyOnWriteArrayList<String>()
    private val process = ProcessBuilder("python3", "stubs/device/thermostat.py", port)
        .redirectErrorStream(true)
        .apply { environment()["PYTHONIOENCODING"] = "utf-8" }
        .start()

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { log += it } }
        awaitLog("就绪")
    }

    fun awaitLog(text: String) = await { log.any { text in it } }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

fun await(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!check()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun <T> Flow<T>.await(predicate: (T) -> Boolean): T = runBlocking { withTimeout(15_000) { first(predicate) } }

/** Subscribes to the flow, runs the action and returns the first value that matches. */
fun <T> Flow<T>.after(predicate: (T) -> Boolean = { true }, action: () -> Unit): T = runBlocking {
    val value = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(15_000) { first(predicate) } }
    action()
    value.await()
}

/** A MainVM joined as the program joins it, with the default model loaded. */
fun newVm(bus: AppEventBus = AppEventBus()): MainVM =
    MainVM(LogPlatform(JVMPlatform(), bus), bus).also { vm -> vm.controlDatas.await { it.isNotEmpty() } }

fun MainVM.open(thermostat: Thermostat) {
    updateSelectPort(thermostat.port)
    updateIsOpen()
    isOpen.await { it }
}
