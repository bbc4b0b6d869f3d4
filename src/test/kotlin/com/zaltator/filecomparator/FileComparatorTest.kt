/*
 * Tests image comparison through the FileComparator that Koin provides and through a second
 * implementation from com.zaltator.phash, requiring the two to agree. It also pins the score
 * bounds of the ImageScore rates and checks the console output of the perceptual-hash program's
 * main. Each hash provider wraps hash generation, so a file is read only when its provider is
 * asked.
 */
package com.zaltator.filecomparator

import com.zaltator.captureOut
import com.zaltator.deleteFiles
import com.zaltator.di.initKoin
import com.zaltator.fileprotection.image.ImageScore
import com.zaltator.fileprotection.image.ImageScore.Rate
import com.zaltator.fileprotection.image.phash.PHash
import com.zaltator.fileprotection.image.phash.PerceptualHashHelper
import com.zaltator.phash.FileComparator as OtherFileComparator
import com.zaltator.phash.FileComparatorImpl as OtherFileComparatorImpl
import com.zaltator.phash.PerceptualHashHelper as OtherPerceptualHashHelper
import com.zaltator.scene
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform

class FileComparatorTest {
    private val files = arrayOf("scene.png", "scene-small.png", "other.png", "text.png")

    @AfterEach
    fun tearDown() {
        stopKoin()
        deleteFiles(*files, "Screenshot 2026-01-30 at 16.44.27.jpg", "2026-01-22 19.02.18.jpg")
    }

    @Test
    fun `both comparators rate a resized copy DUPLICATE and an unrelated image DIFFERENT, and refuse a non-image`() {
        // A half-size copy of scene(1), made by drawing it scaled.
        val small = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        small.createGraphics().apply { drawImage(scene(1), 0, 0, 160, 120, null); dispose() }
        // zip pairs the three images with the first three names; text.png is written later.
        listOf(scene(1), small, scene(2)).zip(files).forEach { (image, name) -> ImageIO.write(image, "png", File(name)) }
        // initKoin starts the global context that tearDown stops, and the comparator is taken from
        // it.
        initKoin()
        val comparator = KoinPlatform.getKoin().get<FileComparator>()
        fun provider(name: String) = object : PHash.Provider {
            override fun provideHash() = PerceptualHashHelper.generateDCTPerceptualHash(File(name))
        }
        fun otherProvider(name: String) = object : OtherFileComparator.PerceptualHashProvider {
            override fun provideHash() = OtherPerceptualHashHelper.generateDCTPerceptualHash(File(name))
        }

        for ((copy, rate) in listOf("scene-small.png" to Rate.DUPLICATE, "other.png" to Rate.DIFFERENT)) {
            assertEquals(rate, comparator.compareImages(provider("scene.png"), provider(copy)).rate)
            val other = OtherFileComparatorImpl().compareImages(otherProvider("scene.png"), otherProvider(copy))
            // The two rates are different enum types, so they are compared by name.
            assertEquals(rate.name, other.rate.name)
        }
        // Text under a PNG name is not an image, so both hash helpers must throw IOException.
        File("text.png").writeText("no image here")
        assertThrows(IOException::class.java) { provider("text.png").provideHash() }
        assertThrows(IOException::class.java) { otherProvider("text.png").provideHash() }
    }

    @Test
    fun `scores change rate after 5 and after 10`() {
        // Bounds: up to 5 is DUPLICATE, 6 to 10 is SIMILAR, and 11 is DIFFERENT, as far as these
        // points show.
        assertEquals(
            listOf(Rate.DUPLICATE, Rate.SIMILAR, Rate.SIMILAR, Rate.DIFFERENT),
            listOf(5, 6, 10, 11).map { ImageScore.from(it).rate }
        )
    }

    @Test
    fun `the hash helper program prints both hashes and their distance`() {
        // main() hashes these two files, so the test writes them from seeded scenes under exactly
        // these names.
        ImageIO.write(scene(1), "jpeg", File("Screenshot 2026-01-30 at 16.44.27.jpg"))
        ImageIO.write(scene(2), "jpeg", File("2026-01-22 19.02.18.jpg"))
        val first = PerceptualHashHelper.generateDCTPerceptualHash(File("Screenshot 2026-01-30 at 16.44.27.jpg"))
        val second = PerceptualHashHelper.generateDCTPerceptualHash(File("2026-01-22 19.02.18.jpg"))

        val lines = captureOut { com.zaltator.fileprotection.image.phash.main() }.lines()

        // Each line starts with MILILOG and a space; the first two lines carry the hashes and the
        // third their Hamming distance.
        assertEquals(first, PHash(lines[0].removePrefix("MILILOG ")))
        assertEquals(second, PHash(lines[1].removePrefix("MILILOG ")))
        assertEquals("MILILOG ${first.hammingDistance(second)}", lines[2])
    }
}
