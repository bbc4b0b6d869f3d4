/*
 * Protects image files in a background worker by embedding a signature through the watermark
 * plugin. Each start call appends the file info to a queue under a mutex, and launches the single
 * worker loop when the current job is not active. The worker takes files one at a time from the
 * front of the queue. For each file it builds signature text from the owner id, file name and
 * current time, embeds it into the image bytes and writes the result back through the file
 * provider. The queue is read and changed only under the mutex, and the job is replaced only from
 * inside it.
 */
package com.zaltator.fileprotection

import com.openstego.desktop.plugin.template.image.WMImagePluginTemplate
import com.zaltator.CoroutineScopes
import com.zaltator.utils.AutoClosingJob
import com.zaltator.utils.Jobs
import com.zaltator.utils.withMutex

import java.nio.file.Files

import kotlin.coroutines.coroutineContext
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class ImageProtectorImpl(
    private val coroutineScopes: CoroutineScopes,
    private val fileProvider: FileProtector.FileProvider,
    private val protectionPlugin: WMImagePluginTemplate,
) : ImageProtector {

    private val processingScope = coroutineScopes.createCpuScope()
    private var processingJob: Job by AutoClosingJob(Jobs.NULL)
    private val filesQueue = ArrayDeque<FileProtector.FileInfo>()
    private val queueMutex = Mutex()

    override fun startImageProcessing(fileInfo: FileProtector.FileInfo) {
        processingScope.launch {
            // Runs under the mutex with the add, so a worker that is already running picks this
            // file up and no second loop starts.
            filesQueue.withMutex(queueMutex) {
                addLast(fileInfo)
                if (!processingJob.isActive) {
                    startProcessing()
                }
            }
        }
    }

    private fun startProcessing() {
        processingJob = processingScope.launch {
            infiniteProcessing()
        }
    }

    private suspend fun infiniteProcessing() {
        while (true) {
            // Stops only when the worker is cancelled; an empty queue does not end it.
            if (!coroutineContext.isActive) break

            val fileInfo = filesQueue.withMutex(queueMutex) { removeFirstOrNull() }
            if (fileInfo == null) {
                // With nothing queued, the worker checks again every ten seconds, so a file added
                // meanwhile may wait up to that long.
                delay(10.seconds)
                continue
            }
            coroutineScope {
                // A file that fails is dropped, and the loop goes on with the next.
                runCatching { protectFile(fileInfo) }.onFailure { it.printStackTrace() }
            }
        }
    }

    private fun protectFile(fileInfo: FileProtector.FileInfo) {
        // Skips the file without error when the provider has no image for this id.
        val file = fileProvider.getImageFile(fileInfo.id) ?: return
        // For owner u1 and file cat.png this gives NCPSIG::u1::cat::<epoch millis>, so each run
        // signs differently.
        val text = generateSignatureText(fileInfo.ownerId, file.nameWithoutExtension)


        val sig = protectionPlugin.generateSignature(text)
        val originalImage = Files.readAllBytes(file.toPath())
        // Throws if the plugin returns null; the loop drops this file and goes on.
        val result = protectionPlugin.embedData(sig, "140", originalImage, file.name, "asdasd.jpeg")

        fileProvider.writeImageFile(fileInfo.id, result!!)
    }


    private fun generateSignatureText(ownerId: String, fileName: String): String {
        return buildString {
            append("NCPSIG")
            append("::")
            append(ownerId)
            append("::")
            append(fileName)
            append("::")
            val timeStamp = Clock.System.now().toEpochMilliseconds()
            append(timeStamp)
        }
    }
}
