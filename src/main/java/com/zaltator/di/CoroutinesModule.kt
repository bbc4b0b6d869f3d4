/*
 * Registers eager singletons: CoroutineDispatchers, then CoroutineScopes built from that same
 * dispatcher instance through get().
 */
package com.zaltator.di

import com.zaltator.CoroutineDispatchers
import com.zaltator.CoroutineScopes
import org.koin.dsl.module

val coroutinesModule = module(createdAtStart = true) {

    single { CoroutineDispatchers() }

    single { CoroutineScopes(dispatchers = get()) }

}
