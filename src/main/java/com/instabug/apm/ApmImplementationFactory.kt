/*
 * Function returning ApmServiceLocator's ApmImplementation, so it can serve as a lazy initializer.
 */
package com.instabug.apm

import com.instabug.apm.di.ApmServiceLocator

internal object ApmImplementationFactory : () -> ApmImplementation {
    override fun invoke(): ApmImplementation =
        ApmServiceLocator.getApmImplementation()
}
