package com.instabug.library.util

/**
 * A lazy value whose initializer runs again on each access until it yields a non-null value,
 * which is then kept.
 */
fun <T> nullRetryLazy(initializer: () -> T?): Lazy<T?> = object : Lazy<T?> {
    @Volatile
    private var cached: T? = null

    override val value: T?
        get() = cached ?: synchronized(this) { cached ?: initializer().also { cached = it } }

    // False for as long as every run so far has given null.
    override fun isInitialized(): Boolean = cached != null
}
