/*
 * Represents a document check outcome: Success carries a FileInfo, Failed carries only a message.
 */
package com.zaltator.fileprotection.documents

import com.zaltator.fileprotection.FileProtector
import com.zaltator.fileprotection.NoCopyCheckResult

sealed class DocumentCheckResult : NoCopyCheckResult {
    data class Success(val info: FileProtector.FileInfo) : DocumentCheckResult()
    data class Failed(val message: String) : DocumentCheckResult()
}
