package com.instabug.apm.screenloading.repo

/** The kinds of screen loading a typed handler is built for. */
internal enum class ScreenLoadingType

/** The store of native screen-loading spans. */
internal class ScreenLoadingRepositoryImpl
