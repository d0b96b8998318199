package com.instabug.apm.di

/** Hands out a dependency when it is needed, rather than when its user is built. */
typealias DependencyProvider<T> = () -> T
