/*
 * Registers Koin factories that build a PDFHelper and a DocumentProtectorImpl from the caller's
 * FileProtectorInitialParams, so each resolution needs those params passed in.
 */
package com.zaltator.di

import com.zaltator.fileprotection.FileProtectorInitialParams
import com.zaltator.fileprotection.documents.DocumentProtector
import com.zaltator.fileprotection.documents.DocumentProtectorImpl
import com.zaltator.fileprotection.documents.PDFHelper
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val documentProtectors = module {
    factory { (params: FileProtectorInitialParams) -> PDFHelper(params.fileProvider, params.documentLocalSearch, params.listener) }

    // The params are passed on again when the third constructor argument is resolved.
    factory<DocumentProtector> { (params: FileProtectorInitialParams) ->
        DocumentProtectorImpl(get(), params.fileProvider, get { parametersOf(params) })
    }
}
