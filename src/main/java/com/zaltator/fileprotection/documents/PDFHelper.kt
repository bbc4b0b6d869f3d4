/*
 * Marks PDF files by appending a comment line that carries the owner and file ids, and reads that
 * mark back to identify a file. protectFile runs a read, append and write cycle through the file
 * provider and reports start, failure, finish or save failure to the listener. checkFile scans the
 * lines for the mark, resolves the ids with the local search and returns the first match.
 */
package com.zaltator.fileprotection.documents

import com.zaltator.fileprotection.FileProtector
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Paths

class PDFHelper(
    private val fileProvider: FileProtector.FileProvider,
    private val documentLocalSearch: DocumentLocalSearch,
    private val listener: FileProtector.ProcessingListener,
) {

    fun protectFile(
        fileInfo: FileProtector.FileInfo
    ) {
        // Unknown ids and non-PDF files return before onStartProcessing, so the listener hears
        // nothing about them.
        val file = fileProvider.getDocument(fileInfo.id)?.takeIf { it.extension.lowercase() == "pdf" } ?: return
        listener.onStartProcessing(fileInfo)
        val saved = try {
            val signatureText = generateSignatureText(fileInfo.ownerId, fileInfo.id)

            val originalPdfBytes = Files.readAllBytes(Paths.get(file.path))

            // ISO-8859-1 maps each byte to one char and back, so the binary content survives the
            // string round trip byte for byte.
            val originalContent = String(originalPdfBytes, Charset.forName("ISO-8859-1"))

            // The signature line goes after the end of the file, so no byte that the cross-reference
            // table counts or a stream holds moves or changes.
            val modifiedContent = originalContent + "\n$signatureText\n"

            val modifiedPdfBytes = modifiedContent.toByteArray(Charset.forName("ISO-8859-1"))

            fileProvider.writeDocumentFile(fileInfo.id, modifiedPdfBytes)
        } catch (e: Exception) {
            // An exception from reading, encoding or writing reports onProcessingFailed and skips
            // both onFinish and onSavingFailed.
            listener.onProcessingFailed(fileInfo)
            e.printStackTrace()
            return
        }
        if (saved.isSuccess) listener.onFinish(fileInfo) else listener.onSavingFailed(fileInfo)
    }

    @Throws(IOException::class)
    fun checkFile(file: File): DocumentCheckResult {
        if (file.extension.lowercase() != "pdf") return DocumentCheckResult.Failed("PDFHelper::checkFile -> Wrong file for pdf-check $file")

        val originalPdfBytes = Files.readAllBytes(Paths.get(file.path))
        val originalContent = String(originalPdfBytes, Charset.forName("ISO-8859-1"))
        // The appended signature comes out as its own line because protectFile writes it between
        // newlines.
        val keyValues = originalContent.split("\n")

        for (keyValue in keyValues) {
            if (keyValue.startsWith("% NOCOPY[_:_:_]")) {
                // The literal separator splits the mark into prefix, ownerId and fileId, so %
                // NOCOPY[_:_:_]u1[_:_:_]f9 gives u1 and f9.
                val (_, ownerId, fileId) = keyValue.split("[_:_:_]")
                val info = documentLocalSearch.findByIds(ownerId, fileId)
                // A mark whose ids are not found does not end the scan, and later marks are still
                // tried.
                if (info != null) return DocumentCheckResult.Success(info)
            }
        }
        return DocumentCheckResult.Failed("PDFHelper::checkFile -> No info for document $file")
    }

    /**
     * Must stay in step with the prefix and separator that checkFile looks for and splits on.
     */
    private fun generateSignatureText(
        ownerId: String,
        fileId: String
    ) = "% NOCOPY[_:_:_]$ownerId[_:_:_]$fileId"
}
