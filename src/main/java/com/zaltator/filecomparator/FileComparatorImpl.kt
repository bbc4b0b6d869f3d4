/*
 * Scores two images by getting a perceptual hash from each provider, taking the Hamming distance
 * between them and mapping that distance to an ImageScore.
 */
package com.zaltator.filecomparator

import com.zaltator.fileprotection.image.ImageScore
import com.zaltator.fileprotection.image.phash.PHash
import com.zaltator.fileprotection.image.phash.PerceptualHashHelper

class FileComparatorImpl : FileComparator {
    override fun compareImages(
        hashProvider1: PHash.Provider,
        hashProvider2: PHash.Provider
    ): ImageScore {
        val hash1: PHash = hashProvider1.provideHash()

        val hash2: PHash = hashProvider2.provideHash()

        // Fewer differing bits means more similar images, and zero means the hashes match exactly.
        val distance = PerceptualHashHelper.hammingDistance(hash1, hash2)

        return ImageScore.from(distance)
    }
}
