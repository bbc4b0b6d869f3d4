/*
 * Supplies the Default dispatcher for CPU-bound work, which CoroutineScopes builds on.
 */
package com.zaltator

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class CoroutineDispatchers {
    val cpu: CoroutineDispatcher = Dispatchers.Default
}
