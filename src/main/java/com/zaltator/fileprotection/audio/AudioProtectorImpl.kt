/*
 * Queues audio files for watermarking and processes them one at a time on a CPU scope.
 * startAudioProcessing appends to a mutex-guarded queue and starts the worker loop if none is
 * active. The loop takes files from the queue, and protectFile reads each WAV, embeds a signature
 * built from the owner and file ids, writes the result and records the signature. checkAudio works
 * the other way: it decodes the embedded message and looks its signature up.
 */
package com.zaltator.fileprotection.audio

import com.zaltator.AudioFilePathProvider
import com.zaltator.CoroutineScopes
import com.zaltator.fileprotection.FileProtector
import com.zaltator.utils.AutoClosingJob
import com.zaltator.utils.Jobs
import com.zaltator.utils.withMutex
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class AudioProtectorImpl(
    private val coroutineScopes: CoroutineScopes,
    private val fileProvider: FileProtector.FileProvider,
    private val audioLocalSearch: AudioLocalSearch,
    private val audioFilePathProvider: AudioFilePathProvider,
    private val listener: FileProtector.ProcessingListener,
) : AudioProtector {

    private val processingScope = coroutineScopes.createCpuScope()
    /**
     * Read under queueMutex in startAudioProcessing, and reassigned only by startProcessing, which
     * runs inside that same lock.
     */
    private var processingJob: Job by AutoClosingJob(Jobs.NULL)

    /**
     * Shared by startAudioProcessing and the worker loop; every access in this class goes through
     * queueMutex.
     */
    private val filesQueue = ArrayDeque<FileProtector.FileInfo>()
    private val queueMutex = Mutex()

    private val audioDecoder = AudioStegDecoder()
    private val audioEncoder = AudioStegEncoder()

    override fun startAudioProcessing(fileInfo: FileProtector.FileInfo) {
        processingScope.launch {
            // Once started, the loop never ends unless its scope is cancelled, so this only starts
            // a worker when none is running, under the same mutex as the add. Files queued while
            // it runs are picked up by the existing loop.
            filesQueue.withMutex(queueMutex) {
                addLast(fileInfo)
                if (!processingJob.isActive) {
                    startProcessing()
                }
            }
        }
    }

    /**
     * Exceptions from reading the file or from the decoder, such as audio too short for a length
     * header, propagate to the caller rather than becoming Failed.
     */
    override fun checkAudio(file: File): AudioCheckResult {
        val wav = WavFile()
        val wavFile = wav.read(file.path)

        val audioData = wavFile.second
        val message = audioDecoder.decode(audioData)

        val fileInfo = audioLocalSearch.findBySignature(message)

        return if (fileInfo != null) {
            AudioCheckResult.Success(fileInfo)
        } else {
            AudioCheckResult.Failed(
                extraInfo = "AudioProtectorImpl::checkAudio -> no info for audio with message = $message"
            )
        }
    }

    private fun startProcessing() {
        processingJob = processingScope.launch {
            infiniteProcessing()
        }
    }

    /**
     * Returns only when cancellation is seen at the top of an iteration, so a file already taken
     * from the queue is processed to the end first.
     */
    private suspend fun infiniteProcessing() {
        while (true) {
            if (!coroutineContext.isActive) break
            val fileInfo = filesQueue.withMutex(queueMutex) {
                removeFirstOrNull()
            }
            when {
                // An empty queue is polled again after 10 seconds, so a file queued during the
                // wait can start up to 10 s later.
                fileInfo == null -> delay(10_000)
                else -> coroutineScope { protectFile(fileInfo) }
            }
        }
    }

    private fun protectFile(fileInfo: FileProtector.FileInfo) {
        // A missing source file is skipped silently: no listener callback is made for it.
        val originalFile = fileProvider.getAudioFile(id = fileInfo.id) ?: return
        // Every file that gets past this point receives exactly one of onProcessingFailed or
        // onFinish.
        listener.onStartProcessing(fileInfo)
        try {
            val wav = WavFile()
            val wavFile = wav.read(originalFile.path)

            val signature = generateSignatureText(
                ownerId = fileInfo.ownerId,
                fileId = fileInfo.id
            )
            val encodedAudioData = audioEncoder.encode(
                audioData = wavFile.second,
                message = signature
            )
            val newFilePath = audioFilePathProvider.providePath(fileInfo)
            wav.write(filePath = newFilePath, header = wavFile.first, samples = encodedAudioData)

            // The signature is recorded only after the encoded file is written, so a failed write
            // leaves no lookup entry that checkAudio could match.
            audioLocalSearch.updateSignature(signature, fileInfo)
        } catch (e: Exception) {
            listener.onProcessingFailed(fileInfo)
            e.printStackTrace()
            return
        }
        listener.onFinish(fileInfo)
    }

    /**
     * The decoder returns this exact text, so checkAudio can find the entry that updateSignature
     * stored.
     */
    private fun generateSignatureText(ownerId: String, fileId: String): String {
        return "NC_PROTECT::AUDIO::$ownerId::$fileId"
    }
}
