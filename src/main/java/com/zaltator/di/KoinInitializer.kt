package com.zaltator.di

import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

fun initKoin() {
    // A second service in the same process shares the Koin that is already running.
    if (GlobalContext.getOrNull() != null) return
    startKoin {
        modules(
            coroutinesModule,
            documentProtectors,
            contentProcessingModule,
            fileComparatorModule
        )
    }
    // Stops Koin when the JVM exits; one hook is added per start.
    Runtime.getRuntime().addShutdownHook(Thread {
        stopKoin()
    })
}
