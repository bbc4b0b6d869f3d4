/*
 * Audio's answer to checkFile: Success carries the matched file's info, and Failed carries
 * descriptive text instead.
 */
package com.zaltator.fileprotection.audio

import com.zaltator.fileprotection.FileProtector
import com.zaltator.fileprotection.NoCopyCheckResult

sealed class AudioCheckResult : NoCopyCheckResult {
    data class Success(val info: FileProtector.FileInfo) : AudioCheckResult()
    data class Failed(val extraInfo: String) : AudioCheckResult()
}
