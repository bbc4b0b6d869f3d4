/*
 * Declares image comparison that turns two perceptual hashes into a Score holding a rate band and
 * the raw Hamming distance.
 */
package com.zaltator.phash

import com.zaltator.fileprotection.image.phash.PHash

interface FileComparator {
    fun compareImages(hashProvider1: PerceptualHashProvider, hashProvider2: PerceptualHashProvider): Score

    data class Score(val rate: Rate, val distance: Int) {
        enum class Rate {
            DUPLICATE, SIMILAR, DIFFERENT
        }

        companion object {
            /**
             * Bands are inclusive: a distance of 5 is DUPLICATE, 6 to 10 is SIMILAR, and 11 or
             * more is DIFFERENT.
             */
            fun from(hammingDistance: Int): Score =
                if (hammingDistance <= 5) Score(Rate.DUPLICATE, hammingDistance)
                else if (hammingDistance <= 10) Score(Rate.SIMILAR, hammingDistance)
                else Score(Rate.DIFFERENT, hammingDistance)
        }
    }

    interface PerceptualHashProvider {
        fun provideHash(): PHash
    }
}
