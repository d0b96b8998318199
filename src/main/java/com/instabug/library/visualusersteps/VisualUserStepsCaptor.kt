package com.instabug.library.visualusersteps

interface VisualUserStepsCaptor {
    /** Adds a copy of the current parent step. */
    fun duplicateCurrentParent()
}
