/*
 * Turns samples into per-block DCT coefficients and back. blockTransform cuts and pads the signal,
 * while blockInverseTransform sums basis rows weighted by their coefficients and then trims the
 * padding. Both share one cached basis table, keyed by block size.
 */
package com.zaltator.fileprotection.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Orthonormal DCT-II over consecutive blocks of samples; the last partial block is zero-padded.
 */
class AudioDCT {
    /**
     * Holds the table for the last size asked for; a different size rebuilds it.
     */
    private var basis: Array<DoubleArray> = emptyArray()

    fun blockTransform(audio: DoubleArray, blockSize: Int): List<DoubleArray> {
        val table = basisFor(blockSize)
        // This gives ceil(size / blockSize) blocks. For example, 44,100 samples in 1024-sample
        // blocks make 44 blocks, the last holding 68 samples and 956 zeros. blockSize must be
        // positive, or step throws.
        return (audio.indices step blockSize).map { start ->
            val block = DoubleArray(blockSize)
            audio.copyInto(block, 0, start, minOf(start + blockSize, audio.size))
            DoubleArray(blockSize) { k -> dot(table[k], block) }
        }
    }

    fun blockInverseTransform(blocks: List<DoubleArray>, originalSize: Int): DoubleArray {
        val result = DoubleArray(blocks.sumOf { it.size })
        var offset = 0
        for (coefficients in blocks) {
            val table = basisFor(coefficients.size)
            for (k in coefficients.indices) {
                val weight = coefficients[k]
                val row = table[k]
                for (n in row.indices) result[offset + n] += weight * row[n]
            }
            offset += coefficients.size
        }
        // Drops the padding; a larger originalSize would pad with zeros instead.
        return result.copyOf(originalSize)
    }

    /**
     * Row k holds the k-th orthonormal basis vector, so the inverse is the transpose.
     */
    private fun basisFor(size: Int): Array<DoubleArray> {
        if (basis.size != size) {
            basis = Array(size) { k ->
                val scale = if (k == 0) sqrt(1.0 / size) else sqrt(2.0 / size)
                DoubleArray(size) { n -> scale * cos(PI * (2 * n + 1) * k / (2.0 * size)) }
            }
        }
        return basis
    }

    private fun dot(a: DoubleArray, b: DoubleArray): Double {
        var sum = 0.0
        for (i in a.indices) sum += a[i] * b[i]
        return sum
    }
}
