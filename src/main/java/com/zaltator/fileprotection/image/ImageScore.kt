/*
 * Maps a perceptual-hash Hamming distance to a coarse rating and keeps the distance with it.
 */
package com.zaltator.fileprotection.image

data class ImageScore(
    val rate: Rate,
    val distance: Int
) {
    enum class Rate {
        DUPLICATE,
        SIMILAR,
        DIFFERENT
    }

    companion object {
        /**
         * Distances of 0–5 give DUPLICATE, 6–10 give SIMILAR and anything above 10 gives
         * DIFFERENT. For example, 7 gives SIMILAR, and negative values fall into DUPLICATE.
         */
        fun from(hammingDistance: Int): ImageScore {
            return when {
                hammingDistance <= 5 -> ImageScore(Rate.DUPLICATE, hammingDistance)
                hammingDistance <= 10 -> ImageScore(Rate.SIMILAR, hammingDistance)
                else -> ImageScore(Rate.DIFFERENT, hammingDistance)
            }
        }
    }
}
