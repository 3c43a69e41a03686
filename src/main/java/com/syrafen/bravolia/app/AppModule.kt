/*
 * Starts Koin with caller setup plus appModule, which registers singletons for an event bus, a
 * logging Platform wrapper and a shared Json configuration.
 */
package com.syrafen.bravolia.app

import com.syrafen.bravolia.LogPlatform
import com.syrafen.bravolia.Platform
import com.syrafen.bravolia.getPlatform
import com.syrafen.bravolia.utils.AppEventBus
import kotlinx.serialization.json.Json
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.dsl.module

fun initKoin(initFunc: KoinApplication.() -> Unit = {}) {
    startKoin {
        // Runs before modules(), so the caller's settings apply first.
        initFunc()
        modules(appModule)
    }
}

val appModule = module {
    single { AppEventBus() }
    // get() resolves the second constructor argument from Koin.
    single<Platform> { LogPlatform(getPlatform(), get()) }
    single {
        Json {
            prettyPrint = true // 设置格式化输出
            ignoreUnknownKeys = true // 忽略不存在的字段
        }
    }
}
