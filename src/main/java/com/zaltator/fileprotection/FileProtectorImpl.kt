package com.zaltator.fileprotection

import com.openstego.desktop.OpenStegoException
import com.zaltator.CoroutineScopes
import com.zaltator.fileprotection.audio.AudioProtector
import com.zaltator.fileprotection.documents.DocumentProtector
import com.zaltator.fileprotection.image.ImageProtector
import com.zaltator.fileprotection.video.VideoProtector
import com.zaltator.utils.AutoClosingJob
import com.zaltator.utils.Jobs
import com.zaltator.utils.withMutex
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class FileProtectorImpl(
    initialQueue: List<FileProtector.FileInfo>,
    private val listener: FileProtector.ProcessingListener?,
    private val coroutineScopes: CoroutineScopes,
    private val imageProtector: ImageProtector,
    private val videoProtector: VideoProtector,
    private val audioProtector: AudioProtector,
    private val docProtector: DocumentProtector,
) : FileProtector,
    ImageProtector by imageProtector,
    VideoProtector by videoProtector,
    AudioProtector by audioProtector {
    /**
     * Both queued processing and the launch in addFileToProcessing run on this CPU scope.
     */
    private val processingScope = coroutineScopes.createCpuScope()
    private var processingJob: Job by AutoClosingJob(Jobs.NULL)
    /**
     * Items passed at construction start the loop at once, without waiting for an
     * addFileToProcessing call.
     */
    private val filesQueue = ArrayDeque(initialQueue)
    private val queueMutex = Mutex()

    init {
        if (filesQueue.isNotEmpty()) startProcessing()
    }

    override fun addFileToProcessing(fileInfo: FileProtector.FileInfo) {
        processingScope.launch {
            // Enqueue first, then start the loop only if none is running, so the new item is
            // picked up by the loop that starts here or by the one already running. Both happen
            // under the mutex, so two calls cannot both start a loop.
            filesQueue.withMutex(queueMutex) {
                addLast(fileInfo)
                if (!processingJob.isActive) startProcessing()
            }
        }
    }

    @Throws(OpenStegoException::class, IOException::class)
    override fun checkFile(file: File, type: FileProtector.Type): NoCopyCheckResult {
        return when(type) {
            FileProtector.Type.IMAGE -> imageProtector.checkImage(file)
            FileProtector.Type.AUDIO -> audioProtector.checkAudio(file)
            // Video has no check; an empty result is returned.
            FileProtector.Type.VIDEO -> object : NoCopyCheckResult {}
            FileProtector.Type.DOC -> docProtector.checkDocument(file)
        }
    }

    private fun startProcessing() {
        processingJob = processingScope.launch { infiniteProcessing() }
    }
    // Polls the queue forever, waiting 10 seconds whenever it is empty.
    private suspend fun infiniteProcessing() {
        // This loop never ends on its own; it stops only when processingJob or processingScope is
        // cancelled.
        while (true) {
            // The mutex is held only while removing the item, so adding files is never blocked by
            // a long protector call.
            val fileInfo = filesQueue.withMutex(queueMutex) { removeFirstOrNull() }
            // An empty queue puts the loop to sleep for 10 seconds, so a file added during that
            // sleep can wait up to 10 seconds before processing.
            if (fileInfo == null) delay(10_000)
            else when (fileInfo.type) {
                FileProtector.Type.IMAGE -> imageProtector.startImageProcessing(fileInfo)
                FileProtector.Type.AUDIO -> audioProtector.startAudioProcessing(fileInfo)
                FileProtector.Type.VIDEO -> videoProtector.startVideoProcessing(fileInfo)
                FileProtector.Type.DOC -> docProtector.startDocumentProcessing(fileInfo)
            }
        }
    }
}
