/*
 * Compares two images by taking one hash from each provider, measuring their Hamming distance
 * through PerceptualHashHelper, and banding that distance with Score.from.
 */
package com.zaltator.phash

import com.zaltator.phash.FileComparator.PerceptualHashProvider

class FileComparatorImpl: FileComparator {
    override fun compareImages(
        hashProvider1: PerceptualHashProvider,
        hashProvider2: PerceptualHashProvider
    ): FileComparator.Score {
        val hash1 = hashProvider1.provideHash()
        val hash2 = hashProvider2.provideHash()

        val distance = PerceptualHashHelper.hammingDistance(hash1, hash2)

        return FileComparator.Score.from(distance)
    }
}
