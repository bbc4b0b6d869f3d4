/*
 * Contract for queueing audio protection and checking an audio file, plus a stub.
 */
package com.zaltator.fileprotection.audio

import com.zaltator.fileprotection.FileProtector
import java.io.File

interface AudioProtector {

    fun startAudioProcessing(fileInfo: FileProtector.FileInfo)

    fun checkAudio(file: File): AudioCheckResult

    companion object {
        val STUB = object : AudioProtector {
            override fun startAudioProcessing(fileInfo: FileProtector.FileInfo) {
            }

            // Reports failure for every file, so callers can tell no audio protector is present.
            override fun checkAudio(file: File): AudioCheckResult =
                AudioCheckResult.Failed("AudioProtector.STUB::checkAudio -> no audio protector")
        }
    }
}
