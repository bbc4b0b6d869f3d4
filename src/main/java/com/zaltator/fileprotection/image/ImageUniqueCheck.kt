/*
 * Declares a per-file uniqueness check that returns an OperationResult, along with a stub
 * implementation.
 */
package com.zaltator.fileprotection.image

import com.zaltator.fileprotection.FileProtector.FileInfo
import com.zaltator.fileprotection.OperationResult

/**
 * Check file for uniqueness.
 */
interface ImageUniqueCheck {

    fun check(fileInfo: FileInfo): OperationResult

    companion object {
        /**
         * Reports success for every file without inspecting it.
         */
        val STUB = object : ImageUniqueCheck {
            override fun check(fileInfo: FileInfo): OperationResult = OperationResult.success()
        }
    }
}
