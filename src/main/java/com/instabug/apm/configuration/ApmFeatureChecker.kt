package com.instabug.apm.configuration

/** Says whether an API of an APM feature may run now; a refusal is logged. */
internal interface ApmFeatureChecker {
    fun validateApi(apiName: String): Boolean
}
