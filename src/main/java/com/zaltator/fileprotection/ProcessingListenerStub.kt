package com.zaltator.fileprotection

/**
 * Ignores every callback, so the service can run without a real listener.
 */
class ProcessingListenerStub : FileProtector.ProcessingListener {
    /**
     * Every callback is an empty body, so calling it costs nothing and never throws.
     */
    override fun onStartProcessing(fileInfo: FileProtector.FileInfo) {}
    override fun onProcessingFailed(fileInfo: FileProtector.FileInfo) {}
    override fun onSavingFailed(fileInfo: FileProtector.FileInfo) {}
    override fun onFinish(fileInfo: FileProtector.FileInfo) {}
}
