package com.zaltator.fileprotection

interface AudioProtector {

    fun startAudioProcessing(fileInfo: FileProtector.FileInfo)

    companion object {
        // Does nothing with the file, so callers can keep calling it when no audio processing is
        // wired in.
        val STUB = object : AudioProtector {
            override fun startAudioProcessing(fileInfo: FileProtector.FileInfo) {
            }
        }
    }
}
