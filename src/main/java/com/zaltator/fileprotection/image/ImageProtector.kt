/*
 * Starts processing for a FileInfo, or checks a File and returns an ImageCheckResult.
 */
package com.zaltator.fileprotection.image

import com.openstego.desktop.OpenStegoException
import com.zaltator.fileprotection.FileProtector
import java.io.File
import java.io.IOException

interface ImageProtector {
    fun startImageProcessing(
        fileInfo: FileProtector.FileInfo
    )

    /**
     * Errors may be thrown instead of returned as Failed.
     */
    @Throws(OpenStegoException::class, IOException::class)
    fun checkImage(
        file: File
    ): ImageCheckResult
}
