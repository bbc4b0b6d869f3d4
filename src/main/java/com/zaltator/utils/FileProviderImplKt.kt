@file:JvmName("FileProviderImplKt")

package com.zaltator.utils

/**
 * Ids are looked up across all four maps, so each id appears in just one of them.
 */
internal val IMAGE_FILES = mapOf(
    "1" to "input_image.jpeg",
    "2" to "input_image.png",
)

internal val AUDIO_FILES = mapOf(
    "3" to "sample-15s.wav",
)

/**
 * With no entries, getVideoFile returns null and writeVideoFile always fails.
 */
internal val VIDEO_FILES = mapOf<String, String>(

)

internal val DOC_FILES = mapOf(
    "4" to "testfile copy.pdf",
)
