@file:JvmName("PerceptualHashHelperKt")

package com.zaltator.fileprotection.image.phash

import java.io.File

/**
 * Both images are read from the working directory, and a missing file makes readBytes throw.
 */
fun main() {
    val hash = PerceptualHashHelper.generateDCTPerceptualHash(File("Screenshot 2026-01-30 at 16.44.27.jpg"))
    println("MILILOG ${hash.toBinaryString()}")
    val ph1 = hash

    val hash1 = PerceptualHashHelper.generateDCTPerceptualHash(File("2026-01-22 19.02.18.jpg"))
    println("MILILOG ${hash1.toBinaryString()}")
    val ph2 = hash1

    // The distance ranges from 0 to 64; lower values mean more similar images.
    println("MILILOG ${ph1.hammingDistance(ph2)}")
}
