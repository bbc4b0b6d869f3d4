/*
 * Shared test helpers. startService builds the service with stub collaborators unless a test
 * passes its own. await and awaitFile poll for the results of asynchronous processing, and
 * captureOut records console output. scene and writeWav create seeded, repeatable image and sound
 * inputs.
 */
package com.zaltator

import com.zaltator.fileprotection.FileProtector
import com.zaltator.fileprotection.ProcessingListenerStub
import com.zaltator.fileprotection.audio.AudioLocalSearch
import com.zaltator.fileprotection.audio.WavFile
import com.zaltator.fileprotection.documents.DocumentLocalSearch
import com.zaltator.fileprotection.image.ImageLocalSearch
import com.zaltator.fileprotection.image.ImageUniqueCheck
import com.zaltator.utils.FileProviderImpl
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.math.sin
import kotlin.random.Random

/**
 * The service as a caller builds it, with FileProviderImpl and the given collaborators.
 */
internal fun startService(
    initialQueue: List<FileProtector.FileInfo> = emptyList(),
    imageUniqueCheck: ImageUniqueCheck = ImageUniqueCheck.STUB,
    imageLocalSearch: ImageLocalSearch = ImageLocalSearch.STUB,
    audioLocalSearch: AudioLocalSearch = AudioLocalSearch.STUB,
    audioFilePathProvider: AudioFilePathProvider = AudioFilePathProvider.STUB,
    documentLocalSearch: DocumentLocalSearch = DocumentLocalSearch.STUB,
    fileProvider: FileProtector.FileProvider = FileProviderImpl(),
    listener: FileProtector.ProcessingListener = ProcessingListenerStub(),
) = NoCopyFileService(
    initialQueue, fileProvider, listener, imageUniqueCheck, imageLocalSearch,
    audioLocalSearch, audioFilePathProvider, documentLocalSearch,
)

/**
 * Polls every 50 ms and throws IllegalStateException once the deadline has passed; it returns as
 * soon as the condition holds, even at the deadline.
 */
internal fun await(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(50)
    }
}

/**
 * Waits until the file exists and its length has stopped changing.
 */
internal fun awaitFile(name: String): File {
    val file = File(name)
    var last = -1L
    await {
        // A missing file has length 0, and last starts at -1, so two polls about 150 ms apart must
        // see the same positive length. For example, lengths 0, 812, 900, 900 return on the fourth
        // poll.
        val length = file.length()
        (length > 0 && length == last).also { last = length; Thread.sleep(100) }
    }
    return file
}

/**
 * File.delete returns false for a missing file, so absent names are skipped silently.
 */
internal fun deleteFiles(vararg names: String) = names.forEach { File(it).delete() }

internal fun captureOut(block: () -> Unit): String {
    val original = System.out
    val buffer = ByteArrayOutputStream()
    // An autoflushing UTF-8 stream, decoded with the same charset below; finally restores the
    // console even when the block throws.
    System.setOut(PrintStream(buffer, true, Charsets.UTF_8))
    try {
        block()
    } finally {
        System.setOut(original)
    }
    return buffer.toString(Charsets.UTF_8)
}

/**
 * A picture of coloured shapes on a gradient; another seed gives an unrelated picture.
 */
internal fun scene(seed: Int, width: Int = 320, height: Int = 240): BufferedImage {
    val random = Random(seed)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.paint = java.awt.GradientPaint(0f, 0f, Color(random.nextInt()), width.toFloat(), height.toFloat(), Color(random.nextInt()))
    g.fillRect(0, 0, width, height)
    repeat(6) {
        g.color = Color(random.nextInt())
        // Each oval is at least 40 px across; at 320 by 240, widths run from 40 to 199 and heights
        // from 40 to 159.
        g.fillOval(random.nextInt(width), random.nextInt(height), 40 + random.nextInt(width / 2), 40 + random.nextInt(height / 2))
    }
    g.dispose()
    return image
}

/**
 * Two tones, louder in the left channel, under loud hiss (seeded Gaussian noise); 16-bit PCM at
 * 44.1 kHz.
 */
internal fun writeWav(name: String, seconds: Int, channels: Int = 2) {
    val frames = 44_100 * seconds
    val hiss = java.util.Random(7)
    // Samples are interleaved by frame: i / channels is the frame and i % channels the channel, so
    // channel 0 gets amplitude 0.3 and channel 1 gets 0.2.
    val samples = DoubleArray(frames * channels) { i ->
        val t = (i / channels) / 44_100.0
        (0.3 - 0.1 * (i % channels)) * sin(2 * Math.PI * 220 * t) + 0.1 * sin(2 * Math.PI * 1_250 * t) +
            0.25 * hiss.nextGaussian()
    }
    // The data size counts two bytes per sample; for example, 2 s of stereo is 176,400 samples, or
    // 352,800 bytes.
    WavFile().write(name, WavFile.WavHeader(channels, 44_100, 16, samples.size * 2), samples)
}
