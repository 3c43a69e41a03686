/*
 * Runs whole user jobs end to end through the program's own classes: navigation between the
 * product list and the main page, the bundled default model, opening and closing the port, serial
 * logging, parameter reads and writes, controls and factory reset, OTA, and model files. Each test
 * gets a fresh Thermostat in start and closes it in stop. Most tests build a MainVM with newVm,
 * open it on the thermostat, make one MainVM call, and then check state flows, the hint, save or
 * OTA events, or the thermostat's log.
 */
package com.syrafen.bravolia

import bravolia.shared.generated.resources.Res
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.syrafen.bravolia.app.initKoin
import com.syrafen.bravolia.buz.DefaultSerialHandler
import com.syrafen.bravolia.component.MainComponent
import com.syrafen.bravolia.component.ProductionComponent
import com.syrafen.bravolia.component.RootComponent
import com.syrafen.bravolia.model.SerialModel
import com.syrafen.bravolia.utils.AppEvent
import com.syrafen.bravolia.utils.AppEventBus
import io.github.vinceglb.filekit.PlatformFile
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.koin.core.context.stopKoin

/** One short test a job, through the program's own classes against the thermostat stand-in. */
class JobsTest {
    /**
     * Recreated before every test, so device state written in one test cannot reach another.
     */
    private lateinit var thermostat: Thermostat

    @BeforeTest
    fun start() {
        thermostat = Thermostat()
    }

    @AfterTest
    fun stop() = thermostat.close()

    @Test
    fun productScreenToMainPageAndBack() = runBlocking<Unit>(Dispatchers.Main) {
        val production = ProductionComponent(DefaultComponentContext(LifecycleRegistry()))
        // Selecting (0, 0) marks the first model of the first series. Selecting (1, 0) is then
        // expected to leave no series and no model selected.
        production.updateSelectInfo(0, 0)
        assertTrue(production.serialVos.value[0].modelList[0].isSelected)
        production.updateSelectInfo(1, 0)
        assertFalse(production.serialVos.value.any { it.isSelected || it.modelList.any { m -> m.isSelected } })

        // RootComponent is built after initKoin. stopKoin in finally lets later tests call
        // initKoin again, since Koin refuses a second start while one is running.
        initKoin()
        try {
            val root = RootComponent(DefaultComponentContext(LifecycleRegistry()))
            root.goMain("ROMA 1")
            // 双击进入只压入一次
            root.goMain("ROMA 1")
            // assertIs returns the value cast to the child type, which gives access to the main
            // component.
            val main = assertIs<RootComponent.RootChild.MainPage>(root.stack.value.active.instance).component
            assertEquals("ROMA 1", main.modelName)
            // The main page is expected to open on the parameter tab.
            assertIs<MainComponent.MainChild.ParamSettingPage>(main.stack.value.active.instance)
            main.goControl()
            assertIs<MainComponent.MainChild.ControlPage>(main.stack.value.active.instance)
            main.goParams()
            assertIs<MainComponent.MainChild.ParamSettingPage>(main.stack.value.active.instance)
            root.backProduction()
            assertIs<RootComponent.RootChild.ProductionPage>(root.stack.value.active.instance)
        } finally {
            stopKoin()
        }
    }

    @Test
    fun defaultModelLoadsAtStart() {
        val vm = newVm()
        // A fresh view model must list only the bundled default model.
        assertEquals(listOf("default"), vm.models.await { it.isNotEmpty() })
        assertEquals(listOf("St", "rd", "r1", "r2"), vm.normalPropertyDatas.value.map { it.paramId })
        assertEquals(3, vm.configPropertyDatas.value.size)
        assertEquals(4, vm.defrostPropertyDatas.value.size)
        assertEquals(3, vm.alarmPropertyDatas.value.size)
        assertEquals(listOf("vfw", "adr"), vm.systemInfoPropertyDatas.value.map { it.paramId })
        assertEquals(listOf("开机", "重启", "开灯", "强制除霜", "锁机"), vm.controlDatas.value.map { it.paramName })
        // 温度默认值按显示值给出，下发值为其十倍
        val st = vm.normalPropertyDatas.value[0]
        assertEquals("4" to "40", st.displaySetValue to st.rawSetValue)
    }

    @Test
    fun portOpensWithLinkStatusAndCloses() {
        val vm = newVm()
        // Opening on the thermostat must raise the link flag. Closing through updateIsOpen must
        // clear both the open flag and the link flag.
        vm.open(thermostat)
        vm.hb.await { it }
        vm.updateIsOpen()
        assertFalse(vm.isOpen.value)
        vm.hb.await { !it }

        // A port name that does not exist must leave the port closed and post the 打开串口失败 hint.
        vm.updateSelectPort(thermostat.port + "-missing")
        assertEquals("打开串口失败", vm.hintEvent.after { vm.updateIsOpen() })
        assertFalse(vm.isOpen.value)
    }

    @Test
    fun serialLogPostsSentAndReceivedFrames() = runBlocking<Unit> {
        val bus = AppEventBus()
        val platform = LogPlatform(JVMPlatform(), bus)
        val messages = async(start = CoroutineStart.UNDISPATCHED) { bus.events.take(2).toList() }
        assertTrue(platform.open(thermostat.port, 115200, 1000))
        val model = Json { ignoreUnknownKeys = true }.decodeFromString<SerialModel>(Res.readBytes("files/default.json").decodeToString())
        val query = DefaultSerialHandler(model).queryCmd(listOf("St"), false)
        platform.write(query, 1000)
        val reply = ByteArray(64)
        // The buffer is 64 bytes, but the reply is expected to fill exactly 16 of them.
        val length = platform.read(reply, 64, 500).toInt()
        platform.close()
        // The first event is the sent frame and the second is the received one. Each line must end
        // with its 发 or 收 label followed by the hex of the bytes.
        val (sent, received) = messages.await().map { (it as AppEvent.ShowMessage).message }
        assertTrue(sent.endsWith("发   " + query.toHexString(hexFormat)), sent)
        assertTrue(received.endsWith("收   " + reply.copyOf(length).toHexString(hexFormat)), received)
        assertEquals(16, length)
    }

    @Test
    fun readFillsTheGroupsFromTheDevice() {
        val vm = newVm()
        vm.open(thermostat)
        // Reading one group must fill only that group: defrost gets values while the first F_CLASS
        // entry stays null.
        vm.readTCSingleParams(ParamCategory.D_CLASS)
        val defrost = vm.defrostPropertyDatas.await { list -> list.all { it.displayValue != null } }
        assertEquals(listOf("8", "电热除霜", "8.0", "30"), defrost.map { it.displayValue })
        assertNull(vm.normalPropertyDatas.value[0].displayValue)

        // A full read must fill all four groups, each checked once every entry has a display
        // value.
        vm.readTCParams()
        val normal = vm.normalPropertyDatas.await { list -> list.all { it.displayValue != null } }
        assertEquals(listOf("4.0", "3.0", "-50.0", "90.0"), normal.map { it.displayValue })
        assertEquals(listOf("3", "NTC", "0"), vm.configPropertyDatas.await { l -> l.all { it.displayValue != null } }.map { it.displayValue })
        assertEquals(listOf("10.0", "-5.0", "15"), vm.alarmPropertyDatas.await { l -> l.all { it.displayValue != null } }.map { it.displayValue })

        vm.readSystemParams()
        assertEquals("V1.0.0", vm.version.await { it?.displayValue != null }?.displayValue)
        assertEquals("1", vm.systemInfoPropertyDatas.value[1].rawValue)
    }

    @Test
    fun writeReachesTheDevice() {
        val vm = newVm()
        vm.open(thermostat)
        // A display value of 5.5 is sent as ten times that, 55, which appears in the log as 00 37.
        // The display value must then read back as 5.5.
        vm.updateConfigSetValue("St", "5.5")
        assertEquals("下发成功", vm.hintEvent.after { vm.setTcSingleParams(ParamCategory.F_CLASS) })
        thermostat.awaitLog("设置 St = 00 37")
        vm.normalPropertyDatas.await { it[0].displayValue == "5.5" }

        // Setting C1 to 1 must read back as PTC after a full write, matching the option mapping
        // checked in RulesTest.
        vm.updateConfigSetValue("C1", "1")
        vm.setTCParams()
        vm.configPropertyDatas.await { it[1].displayValue == "PTC" }

        vm.updateSystemInfoSetValue("adr", "7")
        vm.hintEvent.after({ it == "下发成功" }) { vm.setSystemParams() }
        thermostat.awaitLog("设置 adr = 07")

        // Once the port is closed, a write must post 设置参数失败 instead of succeeding.
        vm.updateIsOpen()
        vm.hintEvent.after({ it == "设置参数失败" }) { vm.setTcSingleParams(ParamCategory.F_CLASS) }
    }

    @Test
    fun controlsFlipAndFactoryResetRestoresDefaults() {
        val vm = newVm()
        vm.open(thermostat)
        // After turning the power on, the same control entry must flip to 关机 with raw value 0, so
        // the next press does the opposite.
        assertEquals("开机成功", vm.hintEvent.after { vm.control(0, vm.controlDatas.value[0]) })
        thermostat.awaitLog("控制 电源 = 1")
        val power = vm.controlDatas.value[0]
        assertEquals("关机" to "0", power.paramName to power.rawValue)

        // St is written as 7, and after a factory reset the read-back must again be the default
        // 4.0.
        vm.updateConfigSetValue("St", "7")
        vm.setTcSingleParams(ParamCategory.F_CLASS)
        vm.normalPropertyDatas.await { it[0].displayValue == "7.0" }
        vm.hintEvent.after({ it == "恢复出厂设置成功" }) { vm.resetToFactory() }
        vm.readTCSingleParams(ParamCategory.F_CLASS)
        vm.normalPropertyDatas.await { it[0].displayValue == "4.0" }
    }

    @Test
    fun otaSendsTheImageAndReportsTheResult() {
        val vm = newVm()
        // A 500-byte random image goes to the device, and the thermostat must log receiving all
        // 500 bytes. The progress flag must be clear afterwards.
        val image = Files.createTempFile("fw", ".bin").toFile().apply { writeBytes(Random.nextBytes(500)) }
        vm.updateOtaPath(image.absolutePath)
        vm.open(thermostat)
        assertTrue(vm.otaEvent.after { vm.doOta() })
        thermostat.awaitLog("升级结束 收到 500 字节")
        assertFalse(vm.progress.value)

        // With the port closed, OTA must report false and still clear the progress flag.
        vm.updateIsOpen()
        assertFalse(vm.otaEvent.after { vm.doOta() })
        assertFalse(vm.progress.value)
    }

    @Test
    fun modelsAreKeptAsJsonFiles() {
        val vm = newVm()
        val dir = Files.createTempDirectory("models").toFile()
        // A new model must be listed as UnName-1 ahead of default.
        vm.newModel()
        vm.models.await { it == listOf("UnName-1", "default") }

        // The bundled default.json is copied to a temp directory as imp.json. Importing it must
        // take the model name from the file name and the path from its directory, with inner
        // false.
        val imported = File(dir, "imp.json").apply { writeBytes(runBlocking { Res.readBytes("files/default.json") }) }
        vm.importModel(PlatformFile(imported))
        vm.modelInfo.await { it.name == "imp" && it.path == dir.absolutePath && !it.inner }

        // Renaming must move the file on disk, so cold.json appears and imp.json is gone.
        vm.updateModelName("cold")
        await { File(dir, "cold.json").exists() && !imported.exists() }
        // 改名后列表按模型重新生成，等它完成再编辑
        vm.modelInfo.await { it.name == "cold" }

        vm.updateConfigSetValue("St", "6")
        val saved = File(dir, "cold.json")
        // Saving must report (true, null). The regex then checks that St's defaultValue is stored
        // as the display value 6, not ten times it.
        assertEquals(true to null, vm.saveEvent.after { vm.saveModel(PlatformFile(saved)) })
        assertTrue(saved.readText().contains(Regex(""""code":\s*"St"[^}]*"defaultValue":\s*"6"""")), saved.readText())

        // Index 2 must be default and index 0 the renamed model, whose St must come back as 6 on
        // reselect.
        vm.modelSelect(2)
        vm.modelInfo.await { it.name == "default" }
        vm.normalPropertyDatas.await { it[0].displaySetValue == "4" }
        vm.modelSelect(0)
        vm.normalPropertyDatas.await { it[0].displaySetValue == "6" }

        vm.updateConfigSetValue("St", "9")
        // An unsaved edit to 9 must be undone by reset back to the saved 6.
        vm.modelReset()
        vm.normalPropertyDatas.await { it[0].displaySetValue == "6" }

        // Deleting must drop the model from the list and remove its file.
        vm.deleteModel()
        vm.models.await { it == listOf("UnName-1", "default") }
        assertFalse(saved.exists())
    }
}
