/*
 * Converts between BufferedImage objects and matrices of doubles. The static loadImage decodes
 * through ImageIO and returns null on any failure. The instance methods build grayscale or
 * per-channel RGB matrices scaled to [0, 1], stored row-major as data[y][x] inside ImageMatrix.
 * rgbToImage reverses this by scaling back to 0..255, clamping, and writing the result to a file
 * whose name is the given path plus the format extension.
 */
package com.zaltator.utils

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class ImageLoader {
    companion object {
        fun loadImage(filePath: String): BufferedImage? {
            return loadImage(File(filePath))
        }

        /**
         * ImageIO.read returns null for bytes no reader accepts, and the catch also turns I/O
         * exceptions into null, so callers cannot tell a missing file from an unknown format.
         */
        fun loadImage(file: File): BufferedImage? {
            return try {
                ImageIO.read(file)
            } catch (e: Exception) {
                null
            }
        }
    }

    data class ImageMatrix(
        val data: Array<DoubleArray>,
        val width: Int,
        val height: Int,
        val channels: Int = 1
    ) {
        /**
         * The generated data-class equals would compare the array by reference, so this override
         * compares contents deeply.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as ImageMatrix
            if (width != other.width) return false
            if (height != other.height) return false
            if (channels != other.channels) return false
            if (!data.contentDeepEquals(other.data)) return false
            return true
        }

        /**
         * Hashes the array contents so that matrices that are equal under equals also get equal
         * hash codes.
         */
        override fun hashCode(): Int {
            var result = data.contentDeepHashCode()
            result = 31 * result + width
            result = 31 * result + height
            result = 31 * result + channels
            return result
        }

        /**
         * Callers pass (x, y), but data is indexed row first, so this reads data[y][x].
         */
        fun getPixel(x: Int, y: Int): Double {
            require(x in 0 until width && y in 0 until height) {
                "Coordinates out of bounds: ($x, $y)"
            }
            return data[y][x]
        }

        /**
         * Rescales values linearly to [0, 1] using min-max; for example 2, 4, 6 become 0.0, 0.5,
         * 1.0.
         */
        fun getNormalized(): ImageMatrix {
            val normalized = Array(height) { DoubleArray(width) }
            var min = Double.MAX_VALUE
            // -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double,
            // not the most negative one.
            var max = -Double.MAX_VALUE
            for (y in 0 until height)
                for (x in 0 until width) {
                    val value = data[y][x]
                    if (value < min) min = value
                    if (value > max) max = value
                }
            // If every value is equal, range is 0; dividing by 1 instead maps every pixel to 0.
            val range = (max - min).takeIf { it > 0.0 } ?: 1.0
            for (y in 0 until height)
                for (x in 0 until width) {
                    normalized[y][x] = (data[y][x] - min) / range
                }
            return ImageMatrix(normalized, width, height, channels)
        }

        override fun toString(): String {
            return "ImageMatrix(data=${data.contentToString()}, width=$width, height=$height, channels=$channels)"
        }
    }

    fun toGrayscaleMatrix(image: BufferedImage): ImageMatrix {
        val width = image.width
        val height = image.height
        val matrix = Array(height) { DoubleArray(width) }

        for (y in 0 until height) {
            for (x in 0 until width) {
                val rgb = image.getRGB(x, y)
                val red = (rgb shr 16) and 0xFF
                val green = (rgb shr 8) and 0xFF
                val blue = rgb and 0xFF

                val gray = 0.299 * red + 0.587 * green + 0.114 * blue
                matrix[y][x] = gray / 255.0
            }
        }

        // channels stays at its default of 1 for a single luminance plane.
        return ImageMatrix(matrix, width, height)
    }

    fun toRGBMatrices(image: BufferedImage): Array<ImageMatrix> {
        val width = image.width
        val height = image.height

        val redMatrix = Array(height) { DoubleArray(width) }
        val greenMatrix = Array(height) { DoubleArray(width) }
        val blueMatrix = Array(height) { DoubleArray(width) }

        for (y in 0 until height) {
            for (x in 0 until width) {
                val rgb = image.getRGB(x, y)
                // Only the low three bytes are read, so alpha is dropped and each channel is
                // divided by 255 independently.
                redMatrix[y][x] = ((rgb shr 16) and 0xFF) / 255.0
                greenMatrix[y][x] = ((rgb shr 8) and 0xFF) / 255.0
                blueMatrix[y][x] = (rgb and 0xFF) / 255.0
            }
        }

        return arrayOf(
            ImageMatrix(redMatrix, width, height),
            ImageMatrix(greenMatrix, width, height),
            ImageMatrix(blueMatrix, width, height)
        )
    }

    fun saveImage(image: BufferedImage, outputPath: String, format: String) {
        // The format doubles as the file extension, so "out" with "png" writes "out.png";
        // ImageIO.write's boolean result is discarded.
        ImageIO.write(image, format, File("$outputPath.$format"))
    }

    fun rgbToImage(red: Array<DoubleArray>, green: Array<DoubleArray>, blue: Array<DoubleArray>, outputPath: String, format: String = "jpg"): Boolean {
        return try {
            val height = red.size
            // Takes the size from the red channel; green and blue must be at least as large, or
            // the indexing throws and the method returns false.
            val width = red[0].size

            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)

            for (y in 0 until height) {
                for (x in 0 until width) {
                    // toInt truncates and coerceIn clamps: 0.5 gives 127, 1.2 gives 306 clamped to
                    // 255, and negative values give 0.
                    val r = (red[y][x] * 255).toInt().coerceIn(0, 255)
                    val g = (green[y][x] * 255).toInt().coerceIn(0, 255)
                    val b = (blue[y][x] * 255).toInt().coerceIn(0, 255)

                    // TYPE_INT_RGB has no alpha, so packing only the three low bytes is enough.
                    val rgb = (r shl 16) or (g shl 8) or b
                    image.setRGB(x, y, rgb)
                }
            }

            // ImageIO.write returns false when no writer matches the format.
            ImageIO.write(image, format, File("$outputPath.$format"))
        } catch (e: Exception) {
            // Any exception is printed and reported as false, the same result as a format with no
            // matching writer.
            e.printStackTrace()
            false
        }
    }
}
