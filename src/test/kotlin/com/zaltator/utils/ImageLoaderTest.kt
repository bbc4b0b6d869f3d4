/*
 * Checks a round trip through ImageLoader: a generated 40x30 scene is saved as loaded.png, loaded,
 * split into grey and per-channel matrices, and written back as written.png. One pixel, (7, 5), is
 * then checked against the source. tearDown removes both files after each test.
 */
package com.zaltator.utils

import com.zaltator.deleteFiles
import com.zaltator.scene
import java.io.File
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImageLoaderTest {
    @AfterEach
    fun tearDown() = deleteFiles("loaded.png", "written.png")

    @Test
    fun `an image loads, turns into matrices and is written back`() {
        val image = scene(3, 40, 30)
        ImageIO.write(image, "png", File("loaded.png"))
        val loader = ImageLoader()

        val loaded = ImageLoader.loadImage("loaded.png")!!
        val grey = loader.toGrayscaleMatrix(loaded)
        val (red, green, blue) = loader.toRGBMatrices(loaded)
        assertTrue(loader.rgbToImage(red.data, green.data, blue.data, "written", "png"))

        val rgb = image.getRGB(7, 5)
        val r = (rgb shr 16) and 0xFF
        val g = (rgb shr 8) and 0xFF
        val b = rgb and 0xFF
        // Grey is the weighted luminance divided by 255, so the matrix values lie in 0..1.
        assertEquals((0.299 * r + 0.587 * g + 0.114 * b) / 255.0, grey.getPixel(7, 5), 1e-9)
        assertEquals(g / 255.0, green.getPixel(7, 5), 1e-9)
        val written = ImageIO.read(File("written.png"))
        assertEquals(40 to 30, written.width to written.height)
        for (shift in listOf(16, 8, 0)) {
            // A tolerance of 1 lets each channel be off by one after scaling back to 0..255.
            assertEquals(((rgb shr shift) and 0xFF).toDouble(), ((written.getRGB(7, 5) shr shift) and 0xFF).toDouble(), 1.0)
        }
    }
}
