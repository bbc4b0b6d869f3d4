/*
 * Declares how processing of a video given as FileInfo starts, plus a STUB that does nothing.
 */
package com.zaltator.fileprotection.video

import com.zaltator.fileprotection.FileProtector

interface VideoProtector {
    fun startVideoProcessing(fileInfo: FileProtector.FileInfo)

    companion object {
        val STUB = object : VideoProtector {
            override fun startVideoProcessing(fileInfo: FileProtector.FileInfo) {}
        }
    }
}
