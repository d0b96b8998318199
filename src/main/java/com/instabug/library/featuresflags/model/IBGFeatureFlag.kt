package com.instabug.library.featuresflags.model

/** A feature flag; a key-only flag has a null value. */
data class IBGFeatureFlag(val key: String, val value: String?)
