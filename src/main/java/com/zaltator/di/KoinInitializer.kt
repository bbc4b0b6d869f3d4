package com.zaltator.di

import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

fun initKoin() {
    startKoin {
        modules(
            coroutinesModule,
            documentProtectors,
            contentProcessingModule,
            fileComparatorModule
        )
    }
    // Stops Koin when the JVM exits; one hook is added per initKoin call.
    Runtime.getRuntime().addShutdownHook(Thread {
        stopKoin()
    })
}
