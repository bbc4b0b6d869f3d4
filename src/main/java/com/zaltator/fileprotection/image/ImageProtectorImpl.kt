/*
 * Protects images by embedding a signature through the watermark plugin, and checks images by
 * reading that watermark's correlation and looking a perceptual hash up locally.
 * startImageProcessing only queues a file under queueMutex and starts one background loop when
 * none is active. That loop drains the queue one file at a time and sleeps when the queue is
 * empty. protectFile reports each file's progress to the listener. getOrCreateSignature creates
 * the signature once and stores it through fileProvider, so later files and checkImage reuse it.
 */
package com.zaltator.fileprotection.image

import com.openstego.desktop.OpenStegoException
import com.openstego.desktop.plugin.template.image.WMImagePluginTemplate
import com.zaltator.CoroutineScopes
import com.zaltator.fileprotection.FileProtector.FileInfo
import com.zaltator.fileprotection.FileProtector.FileProvider
import com.zaltator.fileprotection.FileProtector.ProcessingListener
import com.zaltator.fileprotection.image.phash.PerceptualHashHelper
import com.zaltator.utils.AutoClosingJob
import com.zaltator.utils.Jobs
import com.zaltator.utils.withMutex

import java.io.File
import java.io.IOException
import java.nio.file.Files

import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class ImageProtectorImpl(
    private val coroutineScopes: CoroutineScopes,
    private val fileProvider: FileProvider,
    private val protectionPlugin: WMImagePluginTemplate,
    private val imageLocalSearch: ImageLocalSearch,
    private val listener: ProcessingListener,
) : ImageProtector {

    private val processingScope: CoroutineScope = coroutineScopes.createCpuScope()
    /**
     * The single processing loop; startProcessing replaces it only when the current job is not
     * active.
     */
    private var processingJob: Job by AutoClosingJob(Jobs.NULL)

    /**
     * Holds files waiting for protection, oldest first; every access shown here holds queueMutex.
     */
    private val filesQueue: ArrayDeque<FileInfo> = ArrayDeque()
    private val queueMutex = Mutex()

    override fun startImageProcessing(fileInfo: FileInfo) {
        // Enqueuing runs in its own coroutine because taking the mutex can suspend, so this call
        // returns before the file is queued.
        processingScope.launch {
            // Starts the loop only when none is active, including after the loop ended by
            // cancellation; the check runs under the mutex with the add.
            filesQueue.withMutex(queueMutex) {
                addLast(fileInfo)
                if (!processingJob.isActive) {
                    startProcessing()
                }
            }
        }
    }

    /**
     * Needs a stored signature: without one it returns Failed and reads nothing else. Otherwise it
     * pairs the local pHash match with the watermark correlation, and plugin or IO errors reach
     * the caller.
     */
    @Throws(OpenStegoException::class, IOException::class)
    override fun checkImage(file: File): ImageCheckResult {
        val signature = fileProvider.getSignature()?.readBytes()
            ?: return ImageCheckResult.Failed("ImageProtectorImpl::checkImage -> No signature file")

        val imageData = file.readBytes()
        val watermarkCorrelation = protectionPlugin.checkMark(imageData, "NULL", signature)
        val pHash = PerceptualHashHelper.generateDCTPerceptualHash(imageData)
        val info = imageLocalSearch.findByPHash(pHash)

        return ImageCheckResult.Success(
            info,
            watermarkCorrelation
        )
    }

    private fun startProcessing() {
        processingJob = processingScope.launch {
            infiniteProcessing()
        }
    }

    private suspend fun infiniteProcessing() {
        while (true) {
            // Ends the loop once its job is cancelled; the next startImageProcessing call then
            // starts a new loop.
            if (!coroutineContext.isActive) return
            val fileInfo = filesQueue.withMutex(queueMutex) { removeFirstOrNull() }
            if (fileInfo == null) {
                // An empty queue is polled every 10 seconds, so a file queued during the wait can
                // sit up to 10 s before it is picked up.
                delay(10_000)
                continue
            }
            // A file that fails is reported to the listener, and the loop goes on with the next.
            coroutineScope { protectFile(fileInfo) }
        }
    }

    private fun protectFile(fileInfo: FileInfo) {
        // A file with no image is skipped, and no listener callback is made for it.
        val file = fileProvider.getImageFile(fileInfo.id) ?: return
        listener.onStartProcessing(fileInfo)
        // saved holds the write result; any exception before it ends this file with
        // onProcessingFailed and skips onFinish.
        val saved = try {
            val signature = getOrCreateSignature(fileInfo, file)
            val originalImage = Files.readAllBytes(file.toPath())

            val result = protectionPlugin.embedData(
                signature,
                "NULL",
                originalImage,
                file.name,
                "NULL." + file.extension
            )

            fileProvider.writeImageFile(fileInfo.id, result)
        } catch (e: Exception) {
            listener.onProcessingFailed(fileInfo)
            e.printStackTrace()
            return
        }
        // Only a write that reports success counts as finished; a failed write gets its own
        // callback, separate from a processing error.
        if (saved.isSuccess) listener.onFinish(fileInfo) else listener.onSavingFailed(fileInfo)
    }

    @Throws(OpenStegoException::class, IOException::class)
    private fun getOrCreateSignature(
        fileInfo: FileInfo,
        file: File
    ): ByteArray {
        // Once a signature is stored it is read back rather than regenerated, so all files share
        // it and the generated text only matters the first time.
        fileProvider.getSignature()?.let {
            return it.readBytes()
        }

        val sigText = generateSignatureText(fileInfo.ownerId, file.nameWithoutExtension)
        val sig = protectionPlugin.generateSignature(sigText)
        fileProvider.writeSignature(sig)
        return sig
    }

    private fun generateSignatureText(
        ownerId: String,
        fileName: String
    ): String {
        // The arguments are not used; every file gets the same fixed text.
        return "0KDQtdCy0L7Qu9GO0YbQuNC+0L3QvdCw0Y8g0YHQuNGB0YLQtdC80LAg0LDQstGC0L7QvNCw0YLQuNGH0LXRgdC60L7Qs9C+INC/0L7QuNGB0LrQsCDQvdCw0YDRg9GI0LXQvdC40Lkg0LIg0LjQvdGC0LXRgNC90LXRgtC1INGBINC40YHQv9C+0LvRjNC30L7QstCw0L3QuNC10Lwg0L3QtdCy0LjQtNC40LzRi9GFINCy0L7QtNGP0L3Ri9GFINC30L3QsNC60L7Qsi4g0J3QsNGIINC40YHQutGD0YHRgdGC0LLQtdC90L3Ri9C5INC40L3RgtC10LvQu9C10LrRgiDQvdCw0LnQtNC10YIg0LLRgdC10YUsINC60YLQviDQuNGB0L/QvtC70YzQt9GD0LXRgiDQstCw0YjQuCDRgNCw0LHQvtGC0Ysg0LHQtdC3INGA0LDQt9GA0LXRiNC10L3QuNGPLCDQuCDQv9C+0LzQvtC20LXRgiDQv9C+0LvRg9GH0LjRgtGMINC60L7QvNC/0LXQvdGB0LDRhtC40Y4u"
    }
}
