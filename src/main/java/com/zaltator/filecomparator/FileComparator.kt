/*
 * Declares a contract for scoring how alike two images are from their perceptual hashes.
 */
package com.zaltator.filecomparator

import com.zaltator.fileprotection.image.ImageScore
import com.zaltator.fileprotection.image.phash.PHash

interface FileComparator {
    fun compareImages(
        hashProvider1: PHash.Provider,
        hashProvider2: PHash.Provider
    ): ImageScore
}
