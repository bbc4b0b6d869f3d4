/*
 * Declares checking a document file, which may throw IOException, and starting processing from a
 * FileInfo.
 */
package com.zaltator.fileprotection.documents

import com.zaltator.fileprotection.FileProtector
import java.io.File
import java.io.IOException

interface DocumentProtector {
    @Throws(IOException::class)
    fun checkDocument(file: File): DocumentCheckResult
    fun startDocumentProcessing(fileInfo: FileProtector.FileInfo)
}
