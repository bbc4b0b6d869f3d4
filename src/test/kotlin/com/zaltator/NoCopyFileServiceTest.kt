/*
 * Drives NoCopyFileService end to end through startService. Files are queued by addFile or by the
 * initial queue and protected asynchronously on the service's loop, and the tests poll the disk or
 * the listener's record for the outcome. Inline stub searches decide what checkFile and
 * findSameImage can find. FileProvider delegates that fail on purpose show how saving and
 * processing failures reach the listener. One test also runs Main in a child JVM.
 */
package com.zaltator

import com.zaltator.fileprotection.FileProtector
import com.zaltator.fileprotection.FileProtector.FileInfo
import com.zaltator.fileprotection.FileProtector.Type
import com.zaltator.fileprotection.OperationResult
import com.zaltator.fileprotection.documents.DocumentCheckResult
import com.zaltator.fileprotection.documents.DocumentLocalSearch
import com.zaltator.fileprotection.image.ImageLocalSearch
import com.zaltator.fileprotection.image.ImageScore
import com.zaltator.fileprotection.image.ImageUniqueCheck
import com.zaltator.fileprotection.image.phash.PHash
import com.zaltator.utils.FileProviderImpl
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.koin.core.context.stopKoin

class NoCopyFileServiceTest {
    /**
     * Protection writes its copy under the same name, with -ncp before the extension.
     */
    private val pdf = "testfile copy.pdf"
    private val protectedPdf = "testfile copy-ncp.pdf"
    /**
     * A minimal PDF with a catalog and an empty page tree; the protected copy must keep these
     * bytes unchanged.
     */
    private val pdfText = "%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n" +
        "2 0 obj\n<< /Type /Pages /Kids [] /Count 0 >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n"

    @BeforeEach
    fun writePdf() {
        // Outputs of an earlier run are removed first, or awaitFile would return a stale file at
        // once.
        deleteFiles(protectedPdf, "input_image-ncp.png", "signature.ncs")
        File(pdf).writeText(pdfText)
    }

    @AfterEach
    fun tearDown() {
        stopKoin()
        deleteFiles(pdf, protectedPdf, "notes.txt", "input_image.png", "input_image-ncp.png", "signature.ncs",
            "sample-15s.wav", "sample-15s-output.wav")
    }

    @Test
    fun `Main starts the service and exits 0`() {
        // Main runs in a child JVM with this test's class path, so its exit code can be checked
        // without ending the test JVM. stderr is merged into stdout, and that text becomes the
        // failure message.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.zaltator.MainKt")
            .redirectErrorStream(true).start()
        // waitFor returns false if 60 seconds pass first.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, process.exitValue(), process.inputStream.bufferedReader().readText())
    }

    @Test
    fun `a protected PDF keeps every byte in place, carries its mark at the end and is found by its ids`() {
        // Ids registered here, keyed by owner and then file id, are what the inline search finds.
        val known = mutableMapOf<Pair<String, String>, FileInfo>()
        val search = object : DocumentLocalSearch {
            override fun findByIds(ownerId: String, fileId: String) = known[ownerId to fileId]
        }
        val service = startService(documentLocalSearch = search)
        val info = FileInfo(Type.DOC, "4", "owner7")

        assertTrue(service.addFile(info).isSuccess)
        val marked = awaitFile(protectedPdf)

        val mark = "% NOCOPY[_:_:_]owner7[_:_:_]4"
        // Reading as ISO-8859-1 maps each byte to one char, so this is a byte-exact comparison:
        // the original text, then the mark on its own line.
        assertEquals(pdfText + "\n$mark\n", marked.readText(Charsets.ISO_8859_1))
        // The first check fails because nothing is registered yet; once the pair is added, the
        // same file checks as Success.
        assertInstanceOf(DocumentCheckResult.Failed::class.java, service.checkFile(marked, Type.DOC))
        known["owner7" to "4"] = info
        assertEquals(DocumentCheckResult.Success(info), service.checkFile(marked, Type.DOC))
        // A text file that carries only the mark line is still rejected.
        File("notes.txt").writeText(mark)
        assertInstanceOf(DocumentCheckResult.Failed::class.java, service.checkFile(File("notes.txt"), Type.DOC))
    }

    @Test
    fun `an image that the uniqueness check rejects is returned with its reason and not protected`() {
        val rejection = OperationResult.failure("already registered")
        val service = startService(imageUniqueCheck = object : ImageUniqueCheck {
            override fun check(fileInfo: FileInfo) = rejection
        })

        // addFile hands back the checker's rejection unchanged.
        assertEquals(rejection, service.addFile(FileInfo(Type.IMAGE, "2", "owner")))
        // The pause gives the loop time in which outputs would appear; none may.
        Thread.sleep(1_000)
        assertFalse(File("input_image-ncp.png").exists() || File("signature.ncs").exists())
    }

    @Test
    fun `a file of the initial queue is protected without addFile, also by a second service`() {
        // The first service, with nothing queued, keeps running while a second one gets the PDF in
        // its initial queue.
        startService()
        startService(initialQueue = listOf(FileInfo(Type.DOC, "4", "owner")))

        assertTrue(awaitFile(protectedPdf).readText().contains("% NOCOPY[_:_:_]owner[_:_:_]4"))
    }

    @Test
    fun `findSameImage asks the image search for images only`() {
        val image = FileInfo(Type.IMAGE, "1", "owner")
        // A score of 3 rates DUPLICATE, within the bounds pinned in FileComparatorTest.
        val found = listOf(ImageLocalSearch.Result(FileInfo(Type.IMAGE, "9", "other"), ImageScore.from(3)))
        val service = startService(imageLocalSearch = object : ImageLocalSearch {
            override fun find(fileInfo: FileInfo) = if (fileInfo == image) found else emptyList()
            override fun findByPHash(pHash: PHash): FileInfo? = null
        })

        assertEquals(found, service.findSameImage(image))
        assertEquals(emptyList<ImageLocalSearch.Result>(), service.findSameImage(image.copy(type = Type.AUDIO)))
    }

    @Test
    fun `a video is accepted and checked without error`() {
        val service = startService()

        // Video goes to VideoProtector.STUB, so only the absence of errors is checked, and
        // checkFile's result is ignored.
        assertTrue(service.addFile(FileInfo(Type.VIDEO, "5", "owner")).isSuccess)
        service.checkFile(File(pdf), Type.VIDEO)
    }

    /**
     * The list is synchronized because callbacks arrive from the processing loop while the test
     * thread polls it.
     */
    private val heard = java.util.Collections.synchronizedList(mutableListOf<String>())
    private val listener = object : FileProtector.ProcessingListener {
        override fun onStartProcessing(fileInfo: FileInfo) { heard += "start ${fileInfo.id}" }
        override fun onProcessingFailed(fileInfo: FileInfo) { heard += "processing failed ${fileInfo.id}" }
        override fun onSavingFailed(fileInfo: FileInfo) { heard += "saving failed ${fileInfo.id}" }
        override fun onFinish(fileInfo: FileInfo) { heard += "finish ${fileInfo.id}" }
    }

    @Test
    fun `the listener hears the start of each file, then its finish or failure`() {
        // Text saved under an image name cannot be decoded, so this image fails in processing.
        File("input_image.png").writeText("no image here")
        // Both files are queued at once, so neither waits for the loop's pause on an empty queue.
        startService(listOf(FileInfo(Type.DOC, "4", "owner"), FileInfo(Type.IMAGE, "2", "owner")), listener = listener)

        // Two events per file: a start and one outcome.
        await { heard.size == 4 }
        // Filtering by id checks each file's order without fixing how the two files interleave.
        assertEquals(listOf("start 4", "finish 4"), heard.filter { it.endsWith("4") })
        assertEquals(listOf("start 2", "processing failed 2"), heard.filter { it.endsWith("2") })

        // Koin is stopped and the record is cleared, so the second service's events are counted
        // alone.
        stopKoin()
        heard.clear()
        // Delegates everything to FileProviderImpl except the document write, which reports
        // failure and so yields saving failed.
        val fullDisk = object : FileProtector.FileProvider by FileProviderImpl() {
            override fun writeDocumentFile(id: String, data: ByteArray) = OperationResult.failure("disk full")
        }
        startService(fileProvider = fullDisk, listener = listener).addFile(FileInfo(Type.DOC, "4", "owner"))
        await { heard.size == 2 }
        assertEquals(listOf("start 4", "saving failed 4"), heard)
    }

    @Test
    fun `a file that fails to be protected does not hold up the files queued after it`() {
        val failed = java.util.concurrent.ConcurrentHashMap.newKeySet<Type>()
        // The first file of each type fails after a pause, in which the second one is queued.
        fun failFirst(type: Type) {
            if (failed.add(type)) {
                Thread.sleep(1_000)
                throw IOException("disk gone")
            }
        }
        val files = FileProviderImpl()
        val provider = object : FileProtector.FileProvider by files {
            // run executes only after failFirst returns, so a thrown IOException skips the real
            // write.
            override fun writeImageFile(id: String, data: ByteArray, fileExt: String?) =
                failFirst(Type.IMAGE).run { files.writeImageFile(id, data, fileExt) }
            override fun writeDocumentFile(id: String, data: ByteArray) =
                failFirst(Type.DOC).run { files.writeDocumentFile(id, data) }
        }
        ImageIO.write(scene(1), "png", File("input_image.png"))
        writeWav("sample-15s.wav", 1)
        // Two files per type, owned by a and b with one id, six in all.
        val queue = listOf(Type.DOC to "4", Type.IMAGE to "2", Type.AUDIO to "3")
            .flatMap { (type, id) -> listOf(FileInfo(type, id, "a"), FileInfo(type, id, "b")) }

        startService(queue, fileProvider = provider, listener = listener, audioFilePathProvider = object : AudioFilePathProvider {
            override fun providePath(fileInfo: FileInfo) = failFirst(Type.AUDIO).run { "sample-15s-output.wav" }
        })

        // Six starts and six outcomes.
        await { heard.size == 12 }
        for (id in listOf("4", "2", "3")) {
            // Sorted outcomes show that in each pair one file finishes and one fails; a write that
            // throws is reported as processing failed, not saving failed.
            assertEquals(listOf("finish $id", "processing failed $id"), heard.filter { it.endsWith(" $id") && !it.startsWith("start") }.sorted())
        }
    }
}
