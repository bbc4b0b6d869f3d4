/*
 * Contract for queueing a video file for protection; STUB accepts each request and does nothing.
 */
package com.zaltator.fileprotection

interface VideoProtector {

    fun startVideoProcessing(fileInfo: FileProtector.FileInfo)

    companion object {
        val STUB = object : VideoProtector {
            override fun startVideoProcessing(fileInfo: FileProtector.FileInfo) {
            }
        }
    }
}
