package com.zaltator.utils

import kotlinx.coroutines.Job

/**
 * One instance is shared by every holder; once cancelled, it never becomes active again.
 */
object Jobs {
    /**
     * A job that is not active, so the first queued file starts the loop.
     */
    val NULL: Job = Job().apply { cancel() }
}
