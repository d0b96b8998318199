package com.instabug.apm.appflow.usecases

/**
 * The in and out variance lets a use case with wider input or narrower result stand in for
 * another.
 */
interface AppFlowUseCase<in P, out R> {
    operator fun invoke(input: P): R
}
