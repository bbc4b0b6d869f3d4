package com.zaltator.fileprotection.audio

import com.zaltator.fileprotection.FileProtector

/**
 * updateSignature stores a file under a signature, and findBySignature reads it back or gives
 * null.
 */
interface AudioLocalSearch {
    fun findBySignature(signature: String): FileProtector.FileInfo?
    fun updateSignature(signature: String, fileInfo: FileProtector.FileInfo)

    companion object {
        // Keeps nothing and finds nothing, so no audio is ever found locally.
        val STUB: AudioLocalSearch = object : AudioLocalSearch {
            override fun findBySignature(signature: String): FileProtector.FileInfo? = null
            override fun updateSignature(signature: String, fileInfo: FileProtector.FileInfo) {}
        }
    }
}
