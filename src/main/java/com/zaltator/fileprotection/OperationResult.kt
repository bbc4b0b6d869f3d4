package com.zaltator.fileprotection

/**
 * The outcome of an operation; a failure keeps its message so callers see the reason.
 */
data class OperationResult(
    val isSuccess: Boolean,
    val message: String? = null,
) {
    companion object {
        /**
         * A success never carries a message; only a failure sets one.
         */
        fun success(): OperationResult = OperationResult(true)

        fun failure(message: String): OperationResult = OperationResult(false, message)
    }
}
