/*
 * Looks up a FileInfo by owner id and file id, where null means no match.
 */
package com.zaltator.fileprotection.documents

import com.zaltator.fileprotection.FileProtector

interface DocumentLocalSearch {
    fun findByIds(ownerId: String, fileId: String): FileProtector.FileInfo?

    companion object {
        // This stub never finds anything, so callers must handle the null result.
        val STUB: DocumentLocalSearch = object : DocumentLocalSearch {
            override fun findByIds(ownerId: String, fileId: String): FileProtector.FileInfo? = null
        }
    }
}
