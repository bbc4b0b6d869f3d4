/*
 * Defines the contract for protecting media files of four kinds. Callers queue a file, identified
 * by id, owner and kind, for background processing, or check a file of a given kind for a no-copy
 * result; the check may throw OpenStego or I/O errors. A listener receives each file's processing
 * events, and a provider reads and writes a stored signature and per-kind files by id.
 */
package com.zaltator.fileprotection

import com.openstego.desktop.OpenStegoException
import java.io.File
import java.io.IOException

interface FileProtector {
    fun addFileToProcessing(fileInfo: FileInfo)
    @Throws(OpenStegoException::class, IOException::class)
    fun checkFile(file: File, type: Type): NoCopyCheckResult

    data class FileInfo(
        val type: Type,
        val id: String,
        val ownerId: String
    )
    interface ProcessingListener {
        fun onStartProcessing(fileInfo: FileInfo)
        fun onProcessingFailed(fileInfo: FileInfo)
        fun onSavingFailed(fileInfo: FileInfo)
        fun onFinish(fileInfo: FileInfo)
    }
    interface FileProvider {
        fun getSignature(): File?
        @Throws(IOException::class)
        fun writeSignature(data: ByteArray): OperationResult
        fun getImageFile(id: String): File?
        @Throws(IOException::class)
        fun writeImageFile(id: String, data: ByteArray, fileExt: String? = null): OperationResult
        fun getVideoFile(id: String): File?
        @Throws(IOException::class)
        fun writeVideoFile(id: String, data: ByteArray, fileExt: String? = null): OperationResult
        fun getAudioFile(id: String): File?
        @Throws(IOException::class)
        fun writeAudioFile(id: String, data: ByteArray, fileExt: String? = null): OperationResult
        fun getDocument(id: String): File?
        @Throws(IOException::class)
        fun writeDocumentFile(id: String, data: ByteArray): OperationResult
    }
    /**
     * Picks which protector handles a file, both when it is processed and when it is checked.
     */
    enum class Type {
        IMAGE,
        VIDEO,
        AUDIO,
        DOC,
    }
}
