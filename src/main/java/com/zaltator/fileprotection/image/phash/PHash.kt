/*
 * Holds a 64-bit perceptual hash as two 32-bit halves, each in a Long, and counts how many bits
 * two hashes differ in.
 */
package com.zaltator.fileprotection.image.phash

data class PHash(val firstPart: Long, val secondPart: Long) {
    /**
     * Characters 0–31 become firstPart and the rest secondPart, each read as base 2.
     */
    constructor(hash64: String) :
            this(
                hash64.substring(0, 32).toLong(radix = 2),
                hash64.substring(32).toLong(radix = 2)
            )

    /**
     * XOR leaves a 1 wherever the bits differ, so the sum runs from 0 to 64.
     */
    fun hammingDistance(other: PHash): Int {
        val distance1 = this.firstPart xor other.firstPart
        val distance2 = this.secondPart xor other.secondPart
        return distance1.countOneBits() + distance2.countOneBits()
    }

    /**
     * The 64 characters of '0' and '1' that the String constructor reads.
     */
    fun toBinaryString(): String =
        firstPart.toString(2).padStart(32, '0') + secondPart.toString(2).padStart(32, '0')

    interface Provider {
        fun provideHash(): PHash
    }
}
