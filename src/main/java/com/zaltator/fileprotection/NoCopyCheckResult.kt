package com.zaltator.fileprotection

/**
 * The result of FileProtector.checkFile; each file type answers with its own subtype.
 */
interface NoCopyCheckResult
