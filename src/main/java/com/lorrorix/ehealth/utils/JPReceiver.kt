/*
 * Handles JPush broadcasts. Opening a notification starts MainActivity with true, and a
 * registration broadcast logs the ID carried in its extras. Every broadcast, whatever its action,
 * then logs the current registration ID and the intent.
 */
package com.lorrorix.ehealth.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import cn.jpush.android.api.JPushInterface

import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.activity.MainActivity

class JPReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            JPushInterface.ACTION_NOTIFICATION_OPENED -> MainActivity.start(context, true)
            JPushInterface.ACTION_REGISTRATION_ID -> XLog.e("ACTION_REGISTRATION_ID   " + intent.extras!!.getString(
                JPushInterface.EXTRA_REGISTRATION_ID
            ))
        }

        if (intent.action == JPushInterface.ACTION_REGISTRATION_ID) {
        }
        XLog.d("registrationID   " + JPushInterface.getRegistrationID(context))

        XLog.d(intent)
    }
}
