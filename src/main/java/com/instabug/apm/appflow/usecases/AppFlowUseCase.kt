package com.instabug.apm.appflow.usecases

interface AppFlowUseCase<in P, out R> {
    operator fun invoke(p1: P): R
}
