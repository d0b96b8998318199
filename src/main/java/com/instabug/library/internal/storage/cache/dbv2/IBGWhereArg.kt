package com.instabug.library.internal.storage.cache.dbv2

/** One `?` argument of a where clause, with the same flag as the column it is compared to. */
data class IBGWhereArg(val value: String, val isEncrypted: Boolean)
