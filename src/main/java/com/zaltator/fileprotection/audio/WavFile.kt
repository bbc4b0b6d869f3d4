package com.zaltator.fileprotection.audio

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Utility class for reading and writing WAV files.
 * Supports only 8 and 16 bits per sample.
 */
class WavFile {
    
    data class WavHeader(
        val numChannels: Int,
        val sampleRate: Int,
        val bitsPerSample: Int,
        val dataSize: Int
    )
    
    /**
     * Read a WAV file and return the header information and audio samples
     * @param filePath Path to the WAV file
     * @return Pair of WAV header and audio samples (normalized to -1.0 to 1.0)
     */
    fun read(filePath: String): Pair<WavHeader, DoubleArray> {
        val file = File(filePath)
        
        if (!file.exists()) {
            throw FileNotFoundException("File not found: $filePath")
        }
        
        DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
            // Read RIFF header
            val riffHeader = ByteArray(4)
            input.readFully(riffHeader)
            // The four magic bytes must match exactly; a shorter file fails inside readFully with
            // EOFException instead.
            if (String(riffHeader) != "RIFF") {
                throw IllegalArgumentException("Not a valid WAV file: missing RIFF header")
            }
            
            // Read file size (not used directly)
            readLittleEndianInt(input)
            
            // Read WAVE header
            val waveHeader = ByteArray(4)
            input.readFully(waveHeader)
            if (String(waveHeader) != "WAVE") {
                throw IllegalArgumentException("Not a valid WAV file: missing WAVE header")
            }
            
            // Read fmt chunk
            val fmtChunkId = ByteArray(4)
            input.readFully(fmtChunkId)
            if (String(fmtChunkId) != "fmt ") {
                throw IllegalArgumentException("Not a valid WAV file: missing fmt chunk")
            }
            
            // Kept so that any fmt body beyond the 16 bytes parsed below can be skipped.
            val fmtChunkSize = readLittleEndianInt(input)
            val audioFormat = readLittleEndianShort(input)
            if (audioFormat != 1.toShort()) {
                throw IllegalArgumentException("Only PCM format is supported")
            }
            
            val numChannels = readLittleEndianShort(input).toInt()
            val sampleRate = readLittleEndianInt(input)
            // Byte rate and block align are not used
            readLittleEndianInt(input)
            readLittleEndianShort(input)
            val bitsPerSample = readLittleEndianShort(input).toInt()
            
            if (numChannels <= 0) {
                throw IllegalArgumentException("Invalid number of channels: $numChannels")
            }
            if (bitsPerSample != 8 && bitsPerSample != 16) {
                throw IllegalArgumentException("Unsupported bits per sample: $bitsPerSample")
            }
            
            // Skip any extra fmt chunk data
            if (fmtChunkSize > 16) {
                // The fields read above cover the first 16 bytes of the fmt body; the rest is
                // extension data.
                input.skipBytes(fmtChunkSize - 16)
            }
            
            // Find data chunk
            var dataSize = 0
            while (true) {
                val chunkId = ByteArray(4)
                // At end of stream read returns -1, which is also below 4, so the loop ends with
                // dataSize still 0.
                val bytesRead = input.read(chunkId)
                
                if (bytesRead < 4) {
                    // End of file reached without finding data chunk
                    break
                }
                
                // The size is read before the id is compared, so that unknown chunks can be
                // skipped by it.
                val chunkSize = readLittleEndianInt(input)
                
                if (String(chunkId) == "data") {
                    dataSize = chunkSize
                    break
                } else {
                    // Skip this chunk and the pad byte that follows an odd-sized one
                    input.skipBytes(chunkSize + (chunkSize and 1))
                }
            }
            
            // An empty data chunk also leaves dataSize at 0 and is reported as missing.
            if (dataSize == 0) {
                throw IllegalArgumentException("No data chunk found in WAV file")
            }
            // The size is read as a signed int, so values above Int.MAX_VALUE arrive negative.
            if (dataSize < 0) {
                throw IllegalArgumentException("Invalid data chunk size: $dataSize")
            }
            // Rejects a size larger than the whole file before the sample array is allocated.
            if (dataSize.toLong() > file.length()) {
                throw EOFException("Data chunk size exceeds file length: $dataSize")
            }
            
            // Read audio samples
            val numSamples = dataSize / (bitsPerSample / 8) / numChannels
            // Frames times channels, interleaved. For example, dataSize 1001 with 16 bits and 2
            // channels gives 250 frames and 500 doubles; the trailing partial frame is ignored.
            val samples = DoubleArray(numSamples * numChannels)
            
            when (bitsPerSample) {
                8 -> {
                    for (i in samples.indices) {
                        // Read unsigned 8-bit sample
                        val sample = input.readByte().toInt() and 0xFF
                        // Scale to -1.0 to 1.0 range
                        samples[i] = (sample - 128).toDouble() / 128.0
                    }
                }
                16 -> {
                    for (i in samples.indices) {
                        // Read signed 16-bit
                        val sample = readLittleEndianShort(input).toInt()
                        // -32768 maps to -1.0 and 32767 to about 0.99997.
                        samples[i] = sample.toDouble() / 32768.0
                    }
                }
                else -> {
                    throw IllegalArgumentException("Unsupported bits per sample: $bitsPerSample")
                }
            }
            
            // Returning inside use still closes the stream.
            return Pair(
                WavHeader(
                    numChannels = numChannels,
                    sampleRate = sampleRate,
                    bitsPerSample = bitsPerSample,
                    dataSize = dataSize
                ),
                samples
            )
        }
    }
    
    /**
     * Write audio samples to a WAV file
     * @param filePath Path to save the WAV file
     * @param header WAV header information
     * @param samples Audio samples (normalized to -1.0 to 1.0)
     */
    fun write(filePath: String, header: WavHeader, samples: DoubleArray) {
        val file = File(filePath)
        
        // Create parent directories if they don't exist
        file.parentFile?.mkdirs()
        
        DataOutputStream(BufferedOutputStream(FileOutputStream(file))).use { output ->
            val bytesPerSample = header.bitsPerSample / 8
            // samples.size counts every channel's sample, so it is frames times channels.
            val dataSize = samples.size * bytesPerSample
            // 36 is 4 for "WAVE", 8 for the fmt chunk header, 16 for the fmt body and 8 for the
            // data chunk header. For example, 500 16-bit samples give dataSize 1000, fileSize 1036
            // and a 1044-byte file.
            val fileSize = 36 + dataSize
            
            // Write RIFF header
            output.write("RIFF".toByteArray())
            writeLittleEndianInt(output, fileSize)
            output.write("WAVE".toByteArray())
            
            // Write fmt chunk
            output.write("fmt ".toByteArray())
            writeLittleEndianInt(output, 16) // Chunk size
            writeLittleEndianShort(output, 1) // PCM format
            writeLittleEndianShort(output, header.numChannels.toShort())
            writeLittleEndianInt(output, header.sampleRate)
            // For example, 44100 Hz, 2 channels and 2 bytes per sample give 176400.
            writeLittleEndianInt(output, header.sampleRate * header.numChannels * bytesPerSample) // Byte rate
            writeLittleEndianShort(output, (header.numChannels * bytesPerSample).toShort()) // Block align
            writeLittleEndianShort(output, header.bitsPerSample.toShort())
            
            // Write data chunk
            output.write("data".toByteArray())
            writeLittleEndianInt(output, dataSize)
            
            // Write audio samples
            when (header.bitsPerSample) {
                8 -> {
                    for (sample in samples) {
                        // Convert -1.0 to 1.0 range to 0-255 unsigned 8-bit, the inverse of read
                        val byteSample = Math.round((sample * 128.0) + 128).toInt().coerceIn(0, 255)
                        output.writeByte(byteSample)
                    }
                }
                16 -> {
                    for (sample in samples) {
                        // Convert -1.0 to 1.0 range to signed 16-bit, the inverse of read
                        val shortSample = Math.round(sample * 32768.0).toInt().coerceIn(-32768, 32767).toShort()
                        writeLittleEndianShort(output, shortSample)
                    }
                }
            }
        }
    }
    
    @Throws(IOException::class)
    private fun readLittleEndianInt(input: DataInputStream): Int {
        val bytes = ByteArray(4)
        input.readFully(bytes)
        // ByteBuffer defaults to big-endian, but WAV fields are little-endian.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int
    }
    
    @Throws(IOException::class)
    private fun readLittleEndianShort(input: DataInputStream): Short {
        val bytes = ByteArray(2)
        input.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).short
    }
    
    @Throws(IOException::class)
    private fun writeLittleEndianInt(output: DataOutputStream, value: Int) {
        val buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(value)
        output.write(buffer.array())
    }
    
    @Throws(IOException::class)
    private fun writeLittleEndianShort(output: DataOutputStream, value: Short) {
        val buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putShort(value)
        output.write(buffer.array())
    }
}
