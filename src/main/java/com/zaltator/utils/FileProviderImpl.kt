/*
 * Maps fixed string ids to file names in the working directory and writes protected output next to
 * them. Each getter looks the id up in one of four maps and wraps the name in a File without
 * checking that it exists. Each writer resolves its original through the matching getter, builds
 * "<name>-ncp.<ext>" and overwrites that file in the working directory. The signature goes to a
 * fixed file, and getSignature returns it only once that file exists.
 */
package com.zaltator.utils

import com.zaltator.fileprotection.FileProtector
import com.zaltator.fileprotection.OperationResult
import java.io.File

internal val IMAGE_FILES = mapOf(
    "1" to "input_image.jpeg",
    "2" to "input_image.png",
)

internal val AUDIO_FILES = mapOf(
    "3" to "sample-15s.wav",
)

/**
 * An empty map means getVideoFile always returns null, so writeVideoFile always returns a failure.
 */
internal val VIDEO_FILES = mapOf<String, String>(

)

internal val DOC_FILES = mapOf(
    "4" to "testfile copy.pdf",
)

class FileProviderImpl : FileProtector.FileProvider {
    override fun getImageFile(id: String): File? {
        // Null means only that the id is unknown; a returned File may still point at a missing
        // file.
        return IMAGE_FILES[id]?.let { File(it) }
    }

    override fun getVideoFile(id: String): File? {
        return VIDEO_FILES[id]?.let { File(it) }
    }

    override fun getAudioFile(id: String): File? {
        return AUDIO_FILES[id]?.let { File(it) }
    }

    override fun getDocument(id: String): File? {
        return DOC_FILES[id]?.let { File(it) }
    }

    /**
     * The file that writeSignature wrote, or null while there is none.
     */
    override fun getSignature(): File? {
        // The existence check is what lets callers tell "no signature yet" from a real file.
        return File("signature.ncs").takeIf { it.exists() }
    }

    override fun writeImageFile(
        id: String,
        data: ByteArray,
        fileExt: String?
    ): OperationResult {
        val originalFile: File = getImageFile(id)
            ?: return OperationResult.failure("FileProviderImpl::writeImageFile -> originalFile with id = $id is null")
        val originalFileName = originalFile.nameWithoutExtension
        val originalFileExtension = originalFile.extension
        // For id "2" with fileExt null the output name is "input_image-ncp.png", and with fileExt
        // "jpg" it is "input_image-ncp.jpg".
        val fileName = originalFileName + "-ncp." + (fileExt ?: originalFileExtension)
        val outFile = File(fileName)
        // writeBytes replaces any earlier output, and an I/O error surfaces as an exception
        // instead of a failure result.
        outFile.writeBytes(data)
        return OperationResult.success()
    }

    override fun writeVideoFile(
        id: String,
        data: ByteArray,
        fileExt: String?
    ): OperationResult {
        val originalFile: File = getVideoFile(id)
            ?: return OperationResult.failure("FileProviderImpl::writeVideoFile -> originalFile with id = $id is null")
        val originalFileName = originalFile.nameWithoutExtension
        val originalFileExtension = originalFile.extension
        val fileName = originalFileName + "-ncp." + (fileExt ?: originalFileExtension)
        val outFile = File(fileName)
        outFile.writeBytes(data)
        return OperationResult.success()
    }

    override fun writeAudioFile(
        id: String,
        data: ByteArray,
        fileExt: String?
    ): OperationResult {
        val originalFile: File = getAudioFile(id)
            ?: return OperationResult.failure("FileProviderImpl::writeAudioFile -> originalFile with id = $id is null")
        val originalFileName = originalFile.nameWithoutExtension
        val originalFileExtension = originalFile.extension
        val fileName = originalFileName + "-ncp." + (fileExt ?: originalFileExtension)
        val outFile = File(fileName)
        outFile.writeBytes(data)
        return OperationResult.success()
    }

    override fun writeDocumentFile(id: String, data: ByteArray): OperationResult {
        val originalFile: File = getDocument(id)
            ?: return OperationResult.failure("FileProviderImpl::writeDocumentFile -> originalFile with id = $id is null")
        val originalFileName = originalFile.nameWithoutExtension
        val originalFileExtension = originalFile.extension
        // Documents always keep their original extension, so id "4" writes "testfile
        // copy-ncp.pdf".
        val fileName = originalFileName + "-ncp." + originalFileExtension
        val outFile = File(fileName)
        outFile.writeBytes(data)
        return OperationResult.success()
    }

    override fun writeSignature(data: ByteArray): OperationResult {
        val fileName = "signature.ncs"
        val outFile = File(fileName)
        // Each call replaces the previous signature file.
        outFile.writeBytes(data)
        return OperationResult.success()
    }
}
