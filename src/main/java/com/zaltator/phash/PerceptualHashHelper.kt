/*
 * Builds a 64-bit DCT perceptual hash from an image file. The image is scaled to 32x32, turned
 * into grayscale values from 0 to 1, and passed through a 2-D discrete cosine transform. The
 * top-left 8x8 block of low frequencies is then compared with its own median, giving one bit per
 * coefficient. generateDCTPerceptualHash runs these private steps in order, and hammingDistance
 * hands comparison to PHash.
 */
package com.zaltator.phash

import com.zaltator.fileprotection.image.phash.PHash
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt

object PerceptualHashHelper {
    fun generateDCTPerceptualHash(imageFile: File): PHash {
        // ImageIO.read returns null when no registered reader accepts the file, and that case
        // becomes an IOException.
        val img = ImageIO.read(imageFile) ?: throw IOException("No image reader for $imageFile")

        // The image is scaled to a fixed square regardless of aspect ratio; applyDCT takes its
        // size from the row count and treats the input as n by n.
        val resized = resizeImage(img, 32, 32)
        val grayPixels = convertToGrayScaleDouble(resized)

        val dct = applyDCT(grayPixels)

        val lowFrequencies = Array(8) { DoubleArray(8) }
        for (i in 0 until 8) {
            for (j in 0 until 8) {
                lowFrequencies[i][j] = dct[i][j]
            }
        }

        // Обнуление постоянной составляющей (DC-коэффициента) низкочастотной матрицы
        lowFrequencies[0][0] = 0.0

        // The median covers all 64 values, the zeroed one included, so that entry's bit is 1 only
        // when the median is negative.
        val median = calculateMedian(lowFrequencies)
        return createHashFromDCT(lowFrequencies, median)
    }

    fun hammingDistance(hash1: PHash, hash2: PHash): Int = hash1.hammingDistance(hash2)

    private fun resizeImage(original: BufferedImage, width: Int, height: Int): BufferedImage {
        val resized = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = resized.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(original, 0, 0, width, height, null)
        g.dispose()
        return resized
    }

    private fun convertToGrayScaleDouble(image: BufferedImage): Array<DoubleArray> {
        val width = image.width
        val height = image.height
        val grayPixels = Array(height) { DoubleArray(width) }
        for (y in 0 until height) {
            for (x in 0 until width) {
                val rgb = image.getRGB(x, y)
                // getRGB packs ARGB into an Int; the shifts and masks extract red, green and blue,
                // and alpha is ignored.
                val r = rgb shr 16 and 0xFF
                val g = rgb shr 8 and 0xFF
                val b = rgb and 0xFF
                grayPixels[y][x] = (0.299 * r + 0.587 * g + 0.114 * b) / 255
            }
        }
        return grayPixels
    }

    private fun applyDCT(input: Array<DoubleArray>): Array<DoubleArray> {
        val n = input.size
        val output = Array(n) { DoubleArray(n) }

        for (u in 0 until n) {
            for (v in 0 until n) {
                var sum = 0.0
                // The 1/√2 weight on the zero-frequency row and column is the standard DCT-II
                // normalisation.
                val cu = if (u == 0) 1 / sqrt(2.0) else 1.0
                val cv = if (v == 0) 1 / sqrt(2.0) else 1.0

                for (x in 0 until n) {
                    for (y in 0 until n) {
                        // With n = 32 this inner loop runs 32⁴ = 1,048,576 times per call, and
                        // each run evaluates two cosines.
                        sum += input[x][y] *
                                cos((2 * x + 1) * u * PI / (2 * n)) *
                                cos((2 * y + 1) * v * PI / (2 * n))
                    }
                }
                // Every coefficient gets the same 0.25 factor, so it never changes which
                // coefficients exceed the median.
                output[u][v] = 0.25 * cu * cv * sum
            }
        }
        return output
    }

    private fun calculateMedian(matrix: Array<DoubleArray>): Double {
        val values = DoubleArray(matrix.size * matrix[0].size)
        var index = 0
        for (row in matrix) {
            for (value in row) {
                values[index++] = value
            }
        }
        values.sort()
        // For 64 sorted values, index 32 is the upper of the two middle ones, so with the strict >
        // below at most 31 bits can be 1.
        val medianIndex = values.size / 2
        return values[medianIndex]
    }

    private fun createHashFromDCT(matrix: Array<DoubleArray>, median: Double): PHash {
        val hash = StringBuilder()
        for (i in matrix.indices) {
            for (j in matrix[i].indices) {
                // Bits are appended row by row, so rows 0–3 of the 8x8 block fill the first 32
                // characters and therefore firstPart.
                hash.append(if (matrix[i][j] > median) "1" else "0")
            }
        }
        return PHash(hash.toString())
    }
}
