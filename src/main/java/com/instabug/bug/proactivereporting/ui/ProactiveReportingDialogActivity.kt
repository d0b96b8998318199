/*
 * The intent built by newIntent carries a type and an internal id. On first creation the activity
 * stamps the time a modal was last shown. Report hands a bug with that id to BugReporting and
 * closes the dialog; Dismiss only closes it.
 */
package com.instabug.bug.proactivereporting.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.instabug.bug.BugReporting
import com.instabug.bug.R
import com.instabug.bug.di.BugServiceLocator
import com.instabug.bug.model.Bug

/**
 * Asks the user whether to report the frustrating experience just detected; reporting starts a
 * bug report under the experience's internal id.
 */
internal class ProactiveReportingDialogActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.instabug_proactive_reporting_dialog)
        // savedInstanceState is null only on first creation, so recreating the activity, for
        // example after rotation, does not move the last modal time forward.
        if (savedInstanceState == null) {
            BugServiceLocator.getProactiveReportingConfigProvider().lastModalTime = System.currentTimeMillis()
        }
        // If the extra is missing, the id is 0.
        val internalId = intent.getLongExtra(EXTRA_INTERNAL_ID, 0L)
        requireViewById<Button>(R.id.instabug_proactive_reporting_report).setOnClickListener {
            // This replaces any current bug with a new one that has no external id.
            BugReporting.getInstance().currentBug = Bug(internalId)
            finish()
        }
        requireViewById<Button>(R.id.instabug_proactive_reporting_dismiss).setOnClickListener { finish() }
    }

    companion object {
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_INTERNAL_ID = "internalId"

        fun newIntent(activity: Activity, type: String, internalId: Long): Intent =
            Intent(activity, ProactiveReportingDialogActivity::class.java)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_INTERNAL_ID, internalId)
    }
}
