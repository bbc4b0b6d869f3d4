package com.zaltator.fileprotection.audio

/**
 * Audio steganography encoder using DCT coefficients
 */
class AudioStegEncoder(
    private val delta: Double = 1.0,
    private val blockSize: Int = 1024
) {
    private val dct = AudioDCT()
    
    /**
     * Encodes a message into audio data
     * @param audioData Original audio sample data
     * @param message Message to hide
     * @return Modified audio samples
     */
    fun encode(audioData: DoubleArray, message: String): DoubleArray {
        // Convert message to bits with length prefix
        val messageBytes = message.toByteArray(Charsets.UTF_8)
        // The 32-bit length prefix goes ahead of the message bits so a reader knows how many bits
        // follow.
        val messageBits = bytesToBits(messageBytes)
        val lengthBits = intToBits(messageBits.size)
        val allBits = lengthBits + messageBits
        
        // Apply block DCT
        val dctBlocks = dct.blockTransform(audioData, blockSize)
        
        // Check capacity
        if (messageBytes.size > getMaxMessageSize(audioData.size)) {
            throw IllegalArgumentException(
                "Message too large for audio file. Max size: ${getMaxMessageSize(audioData.size)} bytes"
            )
        }
        
        // Embed bits into DCT coefficients
        val modifiedBlocks = embedBitsIntoBlocks(dctBlocks, allBits)
        
        // Apply inverse block DCT
        return dct.blockInverseTransform(modifiedBlocks, audioData.size)
    }
    
    /**
     * Works on copies of each block, so the caller's blocks stay unchanged. Stops as soon as every
     * bit is placed, which leaves later blocks untouched.
     */
    private fun embedBitsIntoBlocks(blocks: List<DoubleArray>, bits: BooleanArray): List<DoubleArray> {
        val modifiedBlocks = blocks.map { it.copyOf() }
        var bitIndex = 0
        
        for (block in modifiedBlocks) {
            if (bitIndex >= bits.size) break
            
            // Use mid-frequency coefficients for embedding
            val startCoeff = blockSize / 8
            val endCoeff = blockSize / 2
            
            // One bit goes into every fourth coefficient in [blockSize/8, blockSize/2). For 1024
            // that is indices 128..508, or 96 bits per block.
            for (i in startCoeff until endCoeff step 4) {
                if (bitIndex >= bits.size) break
                
                val bit = bits[bitIndex]
                val originalValue = block[i]
                
                // Quantize to the step whose parity is the bit
                block[i] = adaptiveQuantize(originalValue, if (bit) 1 else 0, delta)
                bitIndex++
            }
        }
        
        return modifiedBlocks
    }
    
    /**
     * Snaps the coefficient to a multiple of the step whose quotient has the bit's parity. On a
     * mismatch it moves one step away from zero. Example: 3.2 with base 1.0 gives q = 3, and bit 0
     * turns it into 4.0. Every magnitude uses the base step, the one that the decoder reads with.
     */
    private fun adaptiveQuantize(coefficient: Double, bit: Int, baseDelta: Double): Double {
        val q = kotlin.math.round(coefficient / baseDelta).toInt()
        
        return if (kotlin.math.abs(q) % 2 == bit) {
            q * baseDelta
        } else {
            if (coefficient >= 0) {
                (q + 1) * baseDelta
            } else {
                (q - 1) * baseDelta
            }
        }
    }
    
    /**
     * Most significant bit first within each byte.
     */
    private fun bytesToBits(bytes: ByteArray): BooleanArray {
        val bits = BooleanArray(bytes.size * 8)
        for (i in bytes.indices) {
            for (j in 0..7) {
                bits[i * 8 + j] = ((bytes[i].toInt() shr (7 - j)) and 1) == 1
            }
        }
        return bits
    }
    
    /**
     * 32 bits, most significant first. The caller passes the message length in bits, not bytes.
     */
    private fun intToBits(value: Int): BooleanArray {
        val bits = BooleanArray(32)
        for (i in 0..31) {
            bits[i] = ((value shr (31 - i)) and 1) == 1
        }
        return bits
    }
    
    /**
     * Get maximum message size in bytes for given audio data size
     */
    fun getMaxMessageSize(audioDataSize: Int): Int {
        // A partial final block still counts as a block (rounded up).
        val numBlocks = (audioDataSize + blockSize - 1) / blockSize
        val bitsPerBlock = (blockSize / 2 - blockSize / 8) / 4
        val totalBits = numBlocks * bitsPerBlock
        // Example: 10 blocks give 960 bits, and removing the 32-bit prefix leaves 116 bytes.
        return (totalBits - 32) / 8 // Subtract 32 bits for length prefix
    }
}
