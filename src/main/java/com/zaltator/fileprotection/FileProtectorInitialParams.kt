package com.zaltator.fileprotection

import com.zaltator.AudioFilePathProvider
import com.zaltator.fileprotection.audio.AudioLocalSearch
import com.zaltator.fileprotection.documents.DocumentLocalSearch
import com.zaltator.fileprotection.image.ImageLocalSearch

/**
 * The caller's collaborators, handed to Koin as one parameter when the FileProtector is created.
 */
data class FileProtectorInitialParams(
    val initialQueue: List<FileProtector.FileInfo>,
    val fileProvider: FileProtector.FileProvider,
    val listener: FileProtector.ProcessingListener,
    val imageLocalSearch: ImageLocalSearch,
    val audioLocalSearch: AudioLocalSearch,
    val audioFilePathProvider: AudioFilePathProvider,
    val documentLocalSearch: DocumentLocalSearch,
)
