/*
 * Maps a FileProtector.FileInfo to a path string; STUB is a fixed implementation that ignores its
 * argument.
 */
package com.zaltator

import com.zaltator.fileprotection.FileProtector

interface AudioFilePathProvider {
    fun providePath(fileInfo: FileProtector.FileInfo): String

    companion object {
        val STUB: AudioFilePathProvider = object : AudioFilePathProvider {
            override fun providePath(fileInfo: FileProtector.FileInfo): String {
                return ""
            }
        }
    }
}
