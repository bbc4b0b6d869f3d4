/*
 * Queues files for protection, drains the queue on one background worker, and sends document
 * checks to a handler chosen by file extension. Each start request launches a coroutine. That
 * coroutine appends the file under the queue mutex and launches the worker if none is active. The
 * worker takes one entry at a time under the same mutex and sleeps when the queue is empty. It
 * hands each file to the handler matching the extension of the document the provider returns.
 */
package com.zaltator.fileprotection.documents

import com.zaltator.CoroutineScopes
import com.zaltator.fileprotection.FileProtector
import com.zaltator.utils.AutoClosingJob
import com.zaltator.utils.Jobs
import com.zaltator.utils.withMutex
import java.io.File
import java.io.IOException
import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class DocumentProtectorImpl(
    private val coroutineScopes: CoroutineScopes,
    private val fileProvider: FileProtector.FileProvider,
    private val pdfHelper: PDFHelper,
) : DocumentProtector {
    private val processingScope: CoroutineScope = coroutineScopes.createCpuScope()
    /**
     * Read and replaced only inside the queue mutex, through startDocumentProcessing calling
     * startProcessing.
     */
    private var processingJob: Job by AutoClosingJob(Jobs.NULL)
    private val filesQueue = ArrayDeque<FileProtector.FileInfo>()
    private val queueMutex = Mutex()

    /**
     * Keys are lowercase extensions without a dot, and only "pdf" has an entry, so every other
     * extension finds no handler.
     */
    private val protectors = mapOf<String, PDFHelper>(
        "pdf" to pdfHelper,
    )

    override fun startDocumentProcessing(fileInfo: FileProtector.FileInfo) {
        processingScope.launch {
            // Restarts the loop only when no worker is active, so at most one processing job runs;
            // the check runs under the mutex with the add.
            filesQueue.withMutex(queueMutex) {
                addLast(fileInfo)
                if (!processingJob.isActive) {
                    startProcessing()
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun checkDocument(file: File): DocumentCheckResult {
        // For example, report.PDF lowercases to pdf and goes to the PDF handler, while report.docx
        // has no entry and yields Failed.
        return protectors[file.extension.lowercase()]?.checkFile(file)
            ?: DocumentCheckResult.Failed("DocumentProtectorImpl::checkDocument -> No protector for $file")
    }

    private fun startProcessing() {
        processingJob = processingScope.launch { infiniteProcessing() }
    }

    private suspend fun infiniteProcessing() {
        while (coroutineContext.isActive) {
            // Taking the entry under the mutex keeps removal from interleaving with addLast in
            // startDocumentProcessing.
            val fileInfo = filesQueue.withMutex(queueMutex) { removeFirstOrNull() }
            if (fileInfo == null) {
                // Queue is empty: wait before polling again
                delay(10000)
                continue
            }

            coroutineScope { protectFile(fileInfo) } // Files are processed one at a time

        }
    }

    private fun protectFile(fileInfo: FileProtector.FileInfo) {
        // Files the provider no longer returns, or whose extension has no handler, are dropped
        // without notice and not requeued.
        val document = fileProvider.getDocument(fileInfo.id) ?: return
        val protector = protectors[document.extension.lowercase()] ?: return
        protector.protectFile(fileInfo)
    }

}
