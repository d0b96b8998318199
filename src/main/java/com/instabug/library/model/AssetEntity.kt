package com.instabug.library.model

import java.io.File

/** A remote asset and the file it is downloaded to. */
class AssetEntity(val url: String, val file: File)
