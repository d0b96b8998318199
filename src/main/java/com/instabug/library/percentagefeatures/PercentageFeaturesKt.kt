/*
 * A feature counts as enabled only when both full and percentage are nonzero; setting a percentage
 * on a disabled feature first resets full.
 */
package com.instabug.library.percentagefeatures

import com.instabug.library.util.PercentageUtils

fun PercentageFeature.setPercentage(percentage: Double) {
    if (!isEnabled()) setFull()
    this.percentage = percentage
}

fun PercentageFeature.isEnabled() = full != 0.0 && percentage != 0.0

private fun PercentageFeature.setFull() {
    full = PercentageUtils.normalize(1.0)
}
