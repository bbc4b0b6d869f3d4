/*
 * Tests image protection and checks through the service. Two copies of one seeded scene, as PNG
 * and JPEG, are protected, and both the marked and unmarked files are checked. The inline search
 * answers only by perceptual hash, so the watermark correlation is what tells marked files from
 * unmarked ones.
 */
package com.zaltator.fileprotection.image

import com.zaltator.awaitFile
import com.zaltator.deleteFiles
import com.zaltator.fileprotection.FileProtector.FileInfo
import com.zaltator.fileprotection.FileProtector.Type
import com.zaltator.fileprotection.image.phash.PHash
import com.zaltator.fileprotection.image.phash.PerceptualHashHelper
import com.zaltator.scene
import com.zaltator.startService
import java.io.File
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.koin.core.context.stopKoin

class ImageProtectionTest {
    private val files = arrayOf(
        "input_image.png", "input_image.jpeg", "input_image-ncp.png", "input_image-ncp.jpeg", "signature.ncs"
    )

    @BeforeEach
    fun writeImages() {
        // Outputs and signature.ncs from earlier runs are removed before the inputs are written.
        deleteFiles(*files)
        ImageIO.write(scene(1), "png", File("input_image.png"))
        ImageIO.write(scene(1), "jpeg", File("input_image.jpeg"))
    }

    @AfterEach
    fun tearDown() {
        stopKoin()
        deleteFiles(*files)
    }

    @Test
    fun `marked PNG and JPEG images are found by their watermark and their hash`() {
        val original = FileInfo(Type.IMAGE, "2", "owner")
        val originalHash = PerceptualHashHelper.generateDCTPerceptualHash(File("input_image.png"))
        val service = startService(imageLocalSearch = object : ImageLocalSearch {
            override fun find(fileInfo: FileInfo): List<ImageLocalSearch.Result> = emptyList()
            // A distance of up to 5 counts as the original, the same bound at which ImageScore
            // rates DUPLICATE.
            override fun findByPHash(pHash: PHash) = original.takeIf { pHash.hammingDistance(originalHash) <= 5 }
        })

        assertTrue(service.addFile(original).isSuccess)
        // Both images are queued; the loop below awaits one -ncp output per extension.
        assertTrue(service.addFile(FileInfo(Type.IMAGE, "1", "owner")).isSuccess)

        for (extension in listOf("png", "jpeg")) {
            val marked = service.checkFile(awaitFile("input_image-ncp.$extension"), Type.IMAGE) as ImageCheckResult.Success
            // The unmarked input still checks as Success, since its hash matches the original's.
            val unmarked = service.checkFile(File("input_image.$extension"), Type.IMAGE) as ImageCheckResult.Success
            assertEquals(original, marked.info)
            assertTrue(marked.watermarkCorrelation > 0.4, "$extension: ${marked.watermarkCorrelation}")
            assertTrue(unmarked.watermarkCorrelation < 0.1, "$extension: ${unmarked.watermarkCorrelation}")
        }
        // Protection also writes signature.ncs.
        assertTrue(File("signature.ncs").exists())
    }

    @Test
    fun `an image is not checked before any signature exists`() {
        // writeImages deleted signature.ncs, so this check runs with none.
        val result = startService().checkFile(File("input_image.png"), Type.IMAGE)

        assertInstanceOf(ImageCheckResult.Failed::class.java, result)
    }
}
