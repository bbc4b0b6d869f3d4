/*
 * Contract for queueing an image file so its protection runs in the background.
 */
package com.zaltator.fileprotection

interface ImageProtector {

    fun startImageProcessing(fileInfo: FileProtector.FileInfo)
}
