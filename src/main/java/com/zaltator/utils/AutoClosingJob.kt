package com.zaltator.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.Job

/**
 * Holds a job; a job that is replaced is cancelled.
 */
class AutoClosingJob(private var job: Job) : ReadWriteProperty<Any?, Job> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Job = job

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Job) {
        // The old job is cancelled before the new one is stored, so only the newest job is left
        // uncancelled.
        job.cancel()
        job = value
    }
}
