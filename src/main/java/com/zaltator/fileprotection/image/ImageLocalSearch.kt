/*
 * Looks up locally known images: find returns scored candidate matches for a file, and findByPHash
 * returns one file or null.
 */
package com.zaltator.fileprotection.image

import com.zaltator.fileprotection.FileProtector
import com.zaltator.fileprotection.image.phash.PHash

interface ImageLocalSearch {
    data class Result(
        val fileInfo: FileProtector.FileInfo,
        val score: ImageScore
    )

    fun find(fileInfo: FileProtector.FileInfo): List<Result>
    fun findByPHash(pHash: PHash): FileProtector.FileInfo?

    companion object {
        /**
         * STUB matches nothing and returns an empty list and null, so callers take their no-match
         * path.
         */
        val STUB = object : ImageLocalSearch {
            override fun find(fileInfo: FileProtector.FileInfo): List<Result> {
                return emptyList()
            }

            override fun findByPHash(pHash: PHash): FileProtector.FileInfo? {
                return null
            }

        }
    }
}
