/*
 * Declares Koin factories, so each request builds a new object: a watermark image template, and a
 * FileProtector put together from the caller's FileProtectorInitialParams. The params carry the
 * queue, listener, file provider and local searches into the image, audio and document protectors.
 * Video always gets VideoProtector.STUB, and the document protector comes from another module's
 * factory, which is handed the same params.
 */
package com.zaltator.di

import com.openstego.desktop.plugin.template.image.WMImagePluginTemplate
import com.zaltator.fileprotection.FileProtector
import com.zaltator.fileprotection.FileProtectorImpl
import com.zaltator.fileprotection.FileProtectorInitialParams
import com.zaltator.fileprotection.audio.AudioProtectorImpl
import com.zaltator.fileprotection.image.ImageProtectorImpl
import com.zaltator.fileprotection.video.VideoProtector
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val contentProcessingModule = module {
    factory { WMImagePluginTemplate() }

    // The lambda destructures a FileProtectorInitialParams, so resolving FileProtector without one
    // fails.
    factory<FileProtector> { (params: FileProtectorInitialParams) ->
        FileProtectorImpl(
            initialQueue = params.initialQueue,
            listener = params.listener,
            coroutineScopes = get(),
            imageProtector = ImageProtectorImpl(get(), params.fileProvider, get(), params.imageLocalSearch, params.listener),
            videoProtector = VideoProtector.STUB,
            audioProtector = AudioProtectorImpl(
                get(), params.fileProvider, params.audioLocalSearch, params.audioFilePathProvider, params.listener
            ),
            docProtector = get { parametersOf(params) },
        )
    }
}
