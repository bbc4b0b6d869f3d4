/*
 * Exercises the audio steganography: the sample program and the encode, decode and info commands
 * on generated WAV files, the limits of the encoder and decoder, WavFile's round trip and header
 * checks, and audio protection through the service with a search that registers signatures.
 * Console output is captured. Every written file, including the one in the marked directory, is
 * deleted after each test.
 */
package com.zaltator.fileprotection.audio

import com.zaltator.AudioFilePathProvider
import com.zaltator.await
import com.zaltator.captureOut
import com.zaltator.deleteFiles
import com.zaltator.fileprotection.FileProtector.FileInfo
import com.zaltator.fileprotection.FileProtector.Type
import com.zaltator.startService
import com.zaltator.writeWav
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.stopKoin

class AudioTest {
    private val files = arrayOf(
        "sample-15s.wav", "sample-15s-output.wav", "reencoded.wav", "in.wav", "out.wav", "message.txt",
        "got.txt", "bad.wav", "marked/audio.wav"
    )

    @AfterEach
    fun tearDown() {
        stopKoin()
        deleteFiles(*files)
        // The directory goes last, since File.delete only removes an empty one.
        File("marked").delete()
    }

    @Test
    fun `the sample program hides its message and reads it back`() {
        // main reads this 15-second input and writes sample-15s-output.wav, which is decoded
        // below.
        writeWav("sample-15s.wav", 15)

        val out = captureOut { main() }

        val decoded = AudioStegDecoder().decode(WavFile().read("sample-15s-output.wav").second)
        // Expected console text: the success line, a rule of 60 box-drawing dashes, then the
        // message.
        assertTrue(out.contains("✓ Successfully extracted message:\n${"─".repeat(60)}\n$decoded\n"), out)
        // Encoding is deterministic, so the decoded text is the hidden one when it gives the same file.
        val (header, samples) = WavFile().read("sample-15s.wav")
        WavFile().write("reencoded.wav", header, AudioStegEncoder().encode(samples, decoded))
        assertArrayEquals(File("sample-15s-output.wav").readBytes(), File("reencoded.wav").readBytes())
    }

    @Test
    fun `a message from a file is hidden and extracted to a file`() {
        writeWav("in.wav", 2)
        // Non-ASCII letters and a newline check that the text survives the round trip byte for
        // byte.
        File("message.txt").writeText("Строка first\nsecond line")

        captureOut {
            handleEncode(arrayOf("encode", "in.wav", "out.wav", "-f", "message.txt"))
            handleDecode(arrayOf("decode", "out.wav", "-o", "got.txt"))
        }

        assertEquals(File("message.txt").readText(), File("got.txt").readText())
        // A loud tone on a hiding coefficient takes it above 10, and it is read back all the same.
        val tone = DoubleArray(44_100) { 0.6 * sin(PI * 376 * it / 1024) }
        assertEquals("loud tone", AudioStegDecoder().decode(AudioStegEncoder().encode(tone, "loud tone")))
    }

    @Test
    fun `info tells the format and capacity, and usage lists the commands`() {
        writeWav("in.wav", 2, channels = 1)

        val info = captureOut { handleInfo(arrayOf("info", "in.wav")) }
        val usage = captureOut { printUsage() }

        // Two seconds of mono at 44,100 Hz is 88,200 samples.
        val capacity = AudioStegEncoder().getMaxMessageSize(88_200)
        for (line in listOf("Channels: 1", "Sample rate: 44100 Hz", "Duration: 2.00 seconds", "Maximum message size: $capacity bytes")) {
            assertTrue(info.contains(line), info)
        }
        assertTrue(usage.startsWith("Usage: audio-steganography <command> [options]"))
        assertTrue(usage.contains("decode <input.wav> -o <output_file>"))
    }

    @Test
    fun `audio without a message fails in the decoder, and a message too large for it in the encoder`() {
        val random = Random(7)
        // Seeded uniform noise in [-1, 1) carries no message.
        val noise = DoubleArray(44_100) { random.nextDouble(-1.0, 1.0) }

        val error = assertThrows(IllegalStateException::class.java) { AudioStegDecoder().decode(noise) }
        assertTrue(error.message!!.startsWith("Invalid message length"))
        // 44 blocks hold 96 bits each: 4224 bits, while this message takes 4832.
        assertThrows(IllegalArgumentException::class.java) { AudioStegEncoder().encode(noise, "x".repeat(600)) }
    }

    @Test
    fun `wav files read back what was written, and other files are refused`() {
        // Covers all four combinations of 8 or 16 bits and one or two channels.
        for (bits in listOf(8, 16)) for (channels in listOf(1, 2)) {
            // A sawtooth running from -100/110 to 99/110, kept inside [-1, 1].
            val samples = DoubleArray(1_000) { i -> (i % 200 - 100) / 110.0 }
            WavFile().write("out.wav", WavFile.WavHeader(channels, 8_000, bits, 0), samples)
            val (header, read) = WavFile().read("out.wav")
            // A header written with data size 0 reads back the real size; for example, 1,000
            // samples at 16 bits are 2,000 bytes.
            assertEquals(WavFile.WavHeader(channels, 8_000, bits, samples.size * bits / 8), header)
            // The tolerance is two quantization steps: 2/128 at 8 bits and 2/32768 at 16.
            samples.indices.forEach { assertEquals(samples[it], read[it], 2.0 / (1 shl (bits - 1))) }
        }
        val wav = File("out.wav").readBytes()
        val cases = mapOf(
            "Not a valid WAV file: missing RIFF header" to wav.copyOf().also { it[0] = 'X'.code.toByte() },
            "Not a valid WAV file: missing WAVE header" to wav.copyOf().also { it[8] = 'X'.code.toByte() },
            "Only PCM format is supported" to wav.copyOf().also { it[20] = 3 },
        )
        for ((message, bytes) in cases) {
            File("bad.wav").writeBytes(bytes)
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { WavFile().read("bad.wav") }.message)
        }
    }

    @Test
    fun `protected audio is registered by its signature and found by it`() {
        writeWav("sample-15s.wav", 3)
        // A concurrent map, because the service registers from its processing loop while the test
        // polls.
        val registered = java.util.concurrent.ConcurrentHashMap<String, FileInfo>()
        val service = startService(
            audioLocalSearch = object : AudioLocalSearch {
                override fun findBySignature(signature: String) = registered[signature]
                override fun updateSignature(signature: String, fileInfo: FileInfo) {
                    registered[signature] = fileInfo
                }
            },
            audioFilePathProvider = object : AudioFilePathProvider {
                // A path in a subdirectory; the checks below read the protected file from there.
                override fun providePath(fileInfo: FileInfo) = "marked/audio.wav"
            },
        )
        val info = FileInfo(Type.AUDIO, "3", "owner")

        assertTrue(service.addFile(info).isSuccess)
        await { registered.isNotEmpty() }

        // The signature joins type, owner and id, as this expected key shows.
        assertEquals(mapOf("NC_PROTECT::AUDIO::owner::3" to info), registered)
        assertEquals(AudioCheckResult.Success(info), service.checkFile(File("marked/audio.wav"), Type.AUDIO))
        registered.clear()
        // With nothing registered the check fails, yet its text still ends with the mark decoded
        // from the file.
        val failed = service.checkFile(File("marked/audio.wav"), Type.AUDIO) as AudioCheckResult.Failed
        assertTrue(failed.extraInfo.endsWith("message = NC_PROTECT::AUDIO::owner::3"))
    }
}
