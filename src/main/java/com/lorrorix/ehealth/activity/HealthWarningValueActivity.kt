/*
 * Shows a menu of five rows for the health warning values, and each row opens its own separate
 * editing screen. This screen only handles navigation and loads or saves no data itself.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import com.lorrorix.ehealth.R

class HealthWarningValueActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            Intent(context, HealthWarningValueActivity::class.java).also {
                context.startActivity(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_warning_value)
        initToolbar("健康预警值")
        initView()
    }

    /**
     * Each click listener starts its screen from this activity, so pressing back from that screen
     * returns to this menu.
     */
    private fun initView() {
        findViewById<LinearLayout>(R.id.llBloodSugar).setOnClickListener {
            WarningValueBGActivityActivity.start(this)
        }

        findViewById<LinearLayout>(R.id.llUricAcid).setOnClickListener {
            WarningValueUAActivityActivity.start(this)
        }

        findViewById<LinearLayout>(R.id.llLipid).setOnClickListener {
            WarningValueFActivityActivity.start(this)
        }

        findViewById<LinearLayout>(R.id.llBloodPressure).setOnClickListener {
            WarningValueBPActivityActivity.start(this)
        }

        findViewById<LinearLayout>(R.id.llBodyFat).setOnClickListener {
            WarningValueFATActivityActivity.start(this)
        }
    }
}
