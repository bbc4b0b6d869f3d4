package com.zaltator.utils

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the block on the guarded object while holding the mutex.
 */
suspend inline fun <T, R> T.withMutex(mutex: Mutex, block: T.() -> R): R = mutex.withLock { block() }
