// Stand-in for the OpenStego watermarking library, which no registry serves: written from this
// project's callers, with only the members they use. The mark is a +/- pattern of 8x8 cells,
// derived from the signature and added to the brightness, so it survives JPEG's 8x8 blocks.
package com.openstego.desktop.plugin.template.image

import com.openstego.desktop.OpenStegoException
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlin.math.sqrt

open class WMImagePluginTemplate {

    fun generateSignature(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

    /**
     * Adds the signature's pattern to the cover image and encodes it in the format that
     * stegoFileName's extension names.
     */
    @Throws(OpenStegoException::class)
    fun embedData(
        signature: ByteArray,
        msgFileName: String,
        cover: ByteArray,
        coverFileName: String,
        stegoFileName: String,
    ): ByteArray {
        val image = decode(cover, coverFileName)
        val format = stegoFileName.substringAfterLast('.').lowercase()
        val keepAlpha = image.colorModel.hasAlpha() && format != "jpg" && format != "jpeg"
        val marked = BufferedImage(
            image.width, image.height,
            if (keepAlpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
        )
        val seed = seedOf(signature)
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                val argb = image.getRGB(x, y)
                val shift = STRENGTH * patternSign(seed, x / CELL, y / CELL)
                val r = (((argb shr 16) and 0xFF) + shift).coerceIn(0, 255)
                val g = (((argb shr 8) and 0xFF) + shift).coerceIn(0, 255)
                val b = ((argb and 0xFF) + shift).coerceIn(0, 255)
                marked.setRGB(x, y, (argb and -0x1000000) or (r shl 16) or (g shl 8) or b)
            }
        }
        val out = ByteArrayOutputStream()
        if (!ImageIO.write(marked, format, out)) throw OpenStegoException("No image writer for $stegoFileName")
        return out.toByteArray()
    }

    /**
     * The normalised correlation, from -1 to 1, between the image's cell brightness (less that of
     * the neighbouring cells) and the signature's pattern; near 0 for an unmarked image.
     */
    @Throws(OpenStegoException::class)
    fun checkMark(stegoData: ByteArray, stegoFileName: String, signature: ByteArray): Double {
        val image = decode(stegoData, stegoFileName)
        val cellsX = image.width / CELL
        val cellsY = image.height / CELL
        val means = Array(cellsY) { cy ->
            DoubleArray(cellsX) { cx ->
                var sum = 0.0
                for (y in cy * CELL until (cy + 1) * CELL) for (x in cx * CELL until (cx + 1) * CELL) {
                    val rgb = image.getRGB(x, y)
                    sum += 0.299 * ((rgb shr 16) and 0xFF) + 0.587 * ((rgb shr 8) and 0xFF) + 0.114 * (rgb and 0xFF)
                }
                sum / (CELL * CELL)
            }
        }
        val seed = seedOf(signature)
        var product = 0.0
        var energy = 0.0
        var cells = 0
        for (cy in 0 until cellsY) for (cx in 0 until cellsX) {
            var around = 0.0
            var count = 0
            for (ny in maxOf(0, cy - 1)..minOf(cellsY - 1, cy + 1)) for (nx in maxOf(0, cx - 1)..minOf(cellsX - 1, cx + 1)) {
                around += means[ny][nx]
                count++
            }
            // Clipped, so the edges of the picture weigh no more than the mark.
            val residual = (means[cy][cx] - around / count).coerceIn(-2.0 * STRENGTH, 2.0 * STRENGTH)
            product += residual * patternSign(seed, cx, cy)
            energy += residual * residual
            cells++
        }
        return if (energy == 0.0) 0.0 else product / sqrt(energy * cells)
    }

    private fun decode(data: ByteArray, fileName: String): BufferedImage =
        ImageIO.read(ByteArrayInputStream(data)) ?: throw OpenStegoException("Not an image: $fileName")

    private fun seedOf(signature: ByteArray): Long = signature.fold(17L) { hash, byte -> hash * 31 + byte }

    /**
     * +1 or -1 for a cell, mixed from the seed and the cell's place so that neighbours are unrelated.
     */
    private fun patternSign(seed: Long, cx: Int, cy: Int): Int {
        var z = seed + cx * -0x61c8864680b583ebL + cy * 0x632BE59BD9B4E019L
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        return if ((z xor (z ushr 31)) < 0) -1 else 1
    }

    private companion object {
        const val CELL = 8
        const val STRENGTH = 3
    }
}
