/*
 * Shows a static reference screen: start() launches it from any Context, and onCreate inflates its
 * layout and sets the toolbar title.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.lorrorix.ehealth.R

class BodyFatReferenceActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, BodyFatReferenceActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_body_fat_reference)
        initToolbar("标准体重对照表")
    }
}
