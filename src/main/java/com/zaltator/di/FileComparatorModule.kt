/*
 * Binds FileComparator to FileComparatorImpl as a factory, so each request builds a new instance.
 */
package com.zaltator.di

import com.zaltator.filecomparator.FileComparator
import com.zaltator.filecomparator.FileComparatorImpl
import org.koin.dsl.module

internal val fileComparatorModule = module(createdAtStart = true) {
    factory<FileComparator> { FileComparatorImpl() }
}
