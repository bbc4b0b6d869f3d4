/*
 * Entry point that builds one NoCopyFileService with an empty starting queue, FileProviderImpl, a
 * stub listener and stub searches.
 */
package com.zaltator

import com.zaltator.fileprotection.ProcessingListenerStub
import com.zaltator.fileprotection.audio.AudioLocalSearch
import com.zaltator.fileprotection.documents.DocumentLocalSearch
import com.zaltator.fileprotection.image.ImageLocalSearch
import com.zaltator.fileprotection.image.ImageUniqueCheck
import com.zaltator.utils.FileProviderImpl

fun main() {
    // The instance is not kept; constructing it runs its init block, which starts Koin and
    // resolves the FileProtector.
    NoCopyFileService(
        initialQueue = emptyList(),
        fileProvider = FileProviderImpl(),
        listener = ProcessingListenerStub(),
        imageUniqueCheck = ImageUniqueCheck.STUB,
        imageLocalSearch = ImageLocalSearch.STUB,
        audioLocalSearch = AudioLocalSearch.STUB,
        audioFilePathProvider = AudioFilePathProvider.STUB,
        documentLocalSearch = DocumentLocalSearch.STUB,
    )
}
