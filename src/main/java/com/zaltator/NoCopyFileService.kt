/*
 * Filters files before they reach a FileProtector resolved from Koin, and forwards checks and
 * searches. Construction starts Koin when needed, then hands the queue, provider, listener and
 * search collaborators over through FileProtectorInitialParams. addFile runs the uniqueness check
 * first and queues the file only on success.
 */
package com.zaltator

import com.zaltator.di.initKoin
import com.zaltator.fileprotection.FileProtector
import com.zaltator.fileprotection.FileProtectorInitialParams
import com.zaltator.fileprotection.NoCopyCheckResult
import com.zaltator.fileprotection.OperationResult
import com.zaltator.fileprotection.audio.AudioLocalSearch
import com.zaltator.fileprotection.documents.DocumentLocalSearch
import com.zaltator.fileprotection.image.ImageLocalSearch
import com.zaltator.fileprotection.image.ImageUniqueCheck
import java.io.File
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatform

class NoCopyFileService(
    private val initialQueue: List<FileProtector.FileInfo>,
    private val fileProvider: FileProtector.FileProvider,
    private val listener: FileProtector.ProcessingListener,
    private val imageUniqueCheck: ImageUniqueCheck,
    private val imageLocalSearch: ImageLocalSearch,
    private val audioLocalSearch: AudioLocalSearch,
    private val audioFilePathProvider: AudioFilePathProvider,
    private val documentLocalSearch: DocumentLocalSearch,
) {
    /**
     * Assigned once in init, so every method below relies on construction having resolved it from
     * Koin.
     */
    private val fileProtector: FileProtector

    init {
        // Only the first instance starts Koin; a second service in one process reuses it.
        initKoin()
        // The params are passed as a Koin injection parameter; imageUniqueCheck is left out and
        // used only by checkUniqueFile here.
        fileProtector = KoinPlatform.getKoin().get(parameters = {
            parametersOf(
                FileProtectorInitialParams(
                    initialQueue = initialQueue,
                    fileProvider = fileProvider,
                    listener = listener,
                    imageLocalSearch = imageLocalSearch,
                    audioLocalSearch = audioLocalSearch,
                    audioFilePathProvider = audioFilePathProvider,
                    documentLocalSearch = documentLocalSearch
                )
            )
        })
    }

    /**
     * Returns the same check result whether or not the file was queued, so the caller can see why
     * it was refused.
     */
    fun addFile(info: FileProtector.FileInfo): OperationResult {
        val checkUniqueFile = checkUniqueFile(info)
        if (checkUniqueFile.isSuccess) {
            fileProtector.addFileToProcessing(info)
        }
        return checkUniqueFile
    }

    /**
     * Only images are searched; any other type yields an empty list without calling
     * imageLocalSearch.
     */
    fun findSameImage(fileInfo: FileProtector.FileInfo): List<ImageLocalSearch.Result> {
        return when (fileInfo.type) {
            FileProtector.Type.IMAGE -> imageLocalSearch.find(fileInfo)
            else -> emptyList()
        }
    }

    /**
     * Delegates straight to the FileProtector, skipping the uniqueness check.
     */
    fun checkFile(file: File, type: FileProtector.Type): NoCopyCheckResult = fileProtector.checkFile(file, type)

    /**
     * Only IMAGE files can fail here; every other type passes, so addFile queues it
     * unconditionally.
     */
    private fun checkUniqueFile(info: FileProtector.FileInfo): OperationResult {
        return when (info.type) {
            FileProtector.Type.IMAGE -> imageUniqueCheck.check(info)
            else -> OperationResult.success()
        }
    }
}
