package com.zaltator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Each call builds a new scope with its own supervisor job, so cancelling one scope leaves the
 * others running.
 */
class CoroutineScopes(private val dispatchers: CoroutineDispatchers) {
    /**
     * A supervisor scope: a processing loop that fails ends alone, and the scope can start the
     * next one.
     */
    fun createCpuScope(): CoroutineScope = CoroutineScope(SupervisorJob() + dispatchers.cpu)
}
