/*
 * Supplies the transformer when invoked like a function, through operator invoke.
 */
package com.instabug.library.internal

import com.instabug.library.interactionstracking.ViewUINodeTransformer

fun interface UINodeTransformerProvider {

    operator fun invoke(): ViewUINodeTransformer
}
