/*
 * The closed set of image-check outcomes, usable wherever a NoCopyCheckResult is expected.
 */
package com.zaltator.fileprotection.image

import com.zaltator.fileprotection.FileProtector
import com.zaltator.fileprotection.NoCopyCheckResult

sealed class ImageCheckResult: NoCopyCheckResult {
    /**
     * info may be null even on success.
     */
    data class Success(
        val info: FileProtector.FileInfo?,
        val watermarkCorrelation: Double,
    ) : ImageCheckResult()

    data class Failed(
        val message: String
    ) : ImageCheckResult()
}
