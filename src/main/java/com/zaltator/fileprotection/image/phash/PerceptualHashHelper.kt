/*
 * Computes a 64-bit perceptual hash of an image by scaling it to 32x32, converting it to luminance
 * values in [0, 1], applying a 2D DCT and thresholding the 8x8 lowest-frequency block against its
 * median. The overloads chain from File to bytes to BufferedImage, so every entry point ends in
 * the same pipeline. The resulting bit string is wrapped in PHash, and comparison goes through
 * PHash's own Hamming distance. No state is kept between calls.
 */
package com.zaltator.fileprotection.image.phash

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt

object PerceptualHashHelper {
    /**
     * Generates a 64-bit perceptual hash using the DCT method.
     * @param imageData raw byte array of the image
     * @return a PHash built from the 64 hash bits
     */
    fun generateDCTPerceptualHash(imageData: ByteArray): PHash {
        // ImageIO.read returns null when no registered reader accepts the bytes.
        val image = ImageIO.read(ByteArrayInputStream(imageData))
            ?: throw IOException("No image reader for these ${imageData.size} bytes")
        return generateDCTPerceptualHash(image)
    }

    fun generateDCTPerceptualHash(imageFile: File): PHash {
        return generateDCTPerceptualHash(imageFile.readBytes())
    }

    /**
     * Scaling to 32x32 first gives applyDCT the square matrix it needs, because applyDCT takes its
     * size from the row count only.
     */
    fun generateDCTPerceptualHash(image: BufferedImage): PHash {
        val resizedImage = resizeImage(image)
        val grayScaleImage = convertToGrayScaleDouble(resizedImage)

        val dctMatrix = applyDCT(grayScaleImage)
        // Copies coefficients with u and v in 0..7 out of the 32x32 result, which keeps only the
        // lowest frequencies that survive small edits.
        val dctLowFreq = Array(8) { DoubleArray(8) }
        for (i in 0..7) {
            for (j in 0..7) {
                dctLowFreq[i][j] = dctMatrix[i][j]
            }
        }
        // Ignore the DC coefficient
        dctLowFreq[0][0] = 0.0
        // The zeroed DC value is still one of the 64 values, so it takes part in the median.
        val median = calculateMedian(dctLowFreq)
        // With 64 values the median is sorted index 32, and createHashFromDCT only sets bits
        // strictly above it, so at most 31 of the 64 bits are 1.
        return createHashFromDCT(dctLowFreq, median)
    }

    /**
     * Helper to calculate Hamming Distance between two hashes.
     */
    fun hammingDistance(hash1: PHash, hash2: PHash): Int {
        return hash1.hammingDistance(hash2)
    }

    private fun convertToGrayScaleDouble(image: BufferedImage): Array<DoubleArray> {
        val width = image.width
        val height = image.height
        val grayPixels = Array(height) { DoubleArray(width) }

        for (y in 0 until height) {
            for (x in 0 until width) {
                val rgb = image.getRGB(x, y)
                val r = (rgb shr 16) and 0xFF
                val g = (rgb shr 8) and 0xFF
                val b = rgb and 0xFF
                // The luminance weights sum to 1.0, so white (255, 255, 255) maps to exactly 1.0
                // and black maps to 0.0.
                grayPixels[y][x] = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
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
                // The 1/sqrt(2) factor for the zero-frequency row and column is the standard
                // DCT-II normalisation.
                val cu = if (u == 0) 1.0 / sqrt(2.0) else 1.0
                val cv = if (v == 0) 1.0 / sqrt(2.0) else 1.0

                for (x in 0 until n) {
                    for (y in 0 until n) {
                        // Both cosines are recomputed inside the innermost loop, so a 32x32 input
                        // costs 32^4, about a million, multiply-adds.
                        val cos1 = cos(((2.0 * x + 1) * u * PI) / (2.0 * n))
                        val cos2 = cos(((2.0 * y + 1) * v * PI) / (2.0 * n))
                        sum += input[x][y] * cos1 * cos2
                    }
                }
                // The factor 0.25 does not depend on n; any constant positive scale leaves the
                // comparisons against the median unchanged.
                output[u][v] = 0.25 * cu * cv * sum
            }
        }
        return output
    }

    private fun calculateMedian(matrix: Array<DoubleArray>): Double {
        val len = matrix.size * matrix[0].size
        val list = DoubleArray(len)
        var index = 0
        for (row in matrix) {
            for (value in row) {
                list[index++] = value
            }
        }
        list.sort()
        return list[len / 2]
    }

    private fun createHashFromDCT(matrix: Array<DoubleArray>, median: Double): PHash {
        val hash = StringBuilder()
        for (i in matrix.indices) {
            for (j in matrix[i].indices) {
                hash.append(if (matrix[i][j] > median) "1" else "0")
            }
        }
        return PHash(hash.toString())
    }

    private fun resizeImage(original: BufferedImage, width: Int = 32, height: Int = 32): BufferedImage {
        // Alpha is written here but ignored later, because convertToGrayScaleDouble reads only the
        // RGB bytes.
        val resized = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = resized.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // Stretches to the target size without keeping the aspect ratio, so a wide and a square
        // version of one picture are hashed at the same grid.
        g.drawImage(original, 0, 0, width, height, null)
        g.dispose()
        return resized
    }
}

/**
 * Hashes two image files from the working directory and prints both bit strings and their Hamming
 * distance.
 */
fun main() {
    val hash1 = PerceptualHashHelper.generateDCTPerceptualHash(File("Screenshot 2026-01-30 at 16.44.27.jpg"))
    println("MILILOG ${hash1.toBinaryString()}")

    val hash2 = PerceptualHashHelper.generateDCTPerceptualHash(File("2026-01-22 19.02.18.jpg"))
    println("MILILOG ${hash2.toBinaryString()}")

    println("MILILOG ${hash1.hammingDistance(hash2)}")
}
