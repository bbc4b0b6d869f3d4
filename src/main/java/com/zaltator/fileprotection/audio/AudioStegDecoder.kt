/*
 * Recovers a text message hidden in audio samples. The samples are split into DCT blocks, and one
 * bit is read from every fourth coefficient between an eighth and a half of each block. The first
 * 32 bits give the message length in bits, and that many following bits are packed
 * most-significant-bit first into bytes and read as UTF-8.
 */
package com.zaltator.fileprotection.audio

import kotlin.math.abs
import kotlin.math.round

internal class AudioStegDecoder(
    private val delta: Double = 1.0,
    private val blockSize: Int = 1024
) {

    private val dct = AudioDCT()

    fun decode(
        audioData: DoubleArray,
    ): String {
        val dctBlocks = dct.blockTransform(
            audio = audioData,
            blockSize = blockSize,
        )

        val extractedBits = extractBitsFromBlocks(dctBlocks)

        if (extractedBits.size < 32) {
            throw IllegalStateException("Audio data too short to contain valid message")
        }

        // The first 32 bits hold the message length in bits
        val lengthBits = extractedBits.copyOfRange(0, 32)
        val messageLength = bitsToInt(lengthBits)

        // With the default block size, each block yields 96 bits, so a single-block input allows a
        // length of at most 64.
        if (messageLength < 0 || messageLength > extractedBits.size - 32) {
            throw IllegalStateException("Invalid message length: $messageLength")
        }

        val messageBits = extractedBits.copyOfRange(32, 32 + messageLength)
        val messageBytes = bitsToBytes(messageBits)

        return String(messageBytes, Charsets.UTF_8)
    }


    /**
     * For blockSize 1024 this reads coefficients 128, 132, …, 508, which gives 96 bits per block.
     */
    private fun extractBitsFromBlocks(blocks: List<DoubleArray>): BooleanArray {
        val bits = mutableListOf<Boolean>()

        blocks.forEach { block ->
            val startCoeff = blockSize / 8
            val endCoeff = blockSize / 2

            for (coeffIndex in startCoeff until endCoeff step 4) {
                val coeff = block[coeffIndex]
                val bit = extractBitWithThreshold(coeff, delta)
                // An unreadable coefficient (-1) counts as a 0 bit.
                bits.add(bit > 0)
            }
        }

        return bits.toBooleanArray()
    }

    /**
     * Returns the parity of the nearest multiple of delta. For example, 3.1 gives quantized 3 with
     * remainder 0.1, below 0.3, so the result is 1; 2.6 gives remainder 0.4, so the result is -1.
     */
    fun extractBitWithThreshold(coefficient: Double, delta: Double, threshold: Double = 0.3): Int {
        val quantized = round(coefficient / delta).toInt()
        val remainder = abs(coefficient - quantized * delta)

        return if (remainder < delta * threshold) {
            abs(quantized) % 2
        } else {
            -1
        }
    }


    private fun bitsToBytes(bits: BooleanArray): ByteArray {
        // A length that is not a multiple of 8 leaves the low bits of the last byte as zeros; 12
        // bits give 2 bytes.
        val numBytes = (bits.size + 7) / 8
        val bytes = ByteArray(numBytes)

        for (i in bits.indices) {
            if (bits[i]) {
                val byteIndex = i / 8
                // Bit 9 lands in byte 1 at mask 0x40.
                val bitIndex = 7 - (i % 8)
                bytes[byteIndex] = (bytes[byteIndex].toInt() or (1 shl bitIndex)).toByte()
            }
        }

        return bytes
    }


    private fun bitsToInt(bits: BooleanArray): Int {
        if (bits.size != 32) throw IllegalArgumentException("Expected 32 bits, got ${bits.size}")

        var result = 0
        for (i in 0 until 32) {
            if (bits[i]) {
                // Bit 0 becomes the sign bit, which the negative-length check in decode relies on.
                result = result or (1 shl (31 - i))
            }
        }
        return result
    }
}
