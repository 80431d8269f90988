/*
 * Wraps LocalBroadcastManager so that components inside the app can exchange a CMD plus an
 * optional Parcelable. The static send targets one action, while sendAll reaches every registered
 * instance. Each instance listens on both channels after register, until uRegister removes its two
 * receivers.
 */
package com.pritatia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcelable

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.blankj.utilcode.util.Utils

/**
 *  Description：基于 LocalBroadcastManager 的本地广播封装
 */
class LBroadcast {

    enum class CMD {
        FINISH,
        REFRESH
    }

    companion object {

        fun send(action: String, cmd: CMD, data: Parcelable? = null) {
            // The underscore prefix keeps targeted actions apart from the shared "all" channel:
            // send("all", …) goes out as "_all", which the sendAll receivers never match.
            val intent = Intent("_$action")
            intent.putExtra("cmd", cmd)
            if (data != null) intent.putExtra("data", data)
            LocalBroadcastManager.getInstance(Utils.getApp()).sendBroadcast(intent)
        }

        fun sendAll(cmd: CMD, data: Parcelable? = null) {
            val intent = Intent("all")
            intent.putExtra("cmd", cmd)
            if (data != null) intent.putExtra("data", data)
            LocalBroadcastManager.getInstance(Utils.getApp()).sendBroadcast(intent)
        }
    }

    private lateinit var receiver: BroadcastReceiver
    private lateinit var receiverAll: BroadcastReceiver

    interface Response {
        fun onCall(action: String, cmd: CMD, data: Parcelable?)
        fun onCallALL(action: String, cmd: CMD, data: Parcelable?)
    }

    fun register(action: String, response: Response) {
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The enum travels as a Serializable extra, and a broadcast without a cmd extra is
                // ignored.
                val cmd = intent?.getSerializableExtra("cmd") as CMD?
                if (cmd != null)
                    response.onCall(action, cmd, intent?.getParcelableExtra("data"))
            }
        }
        receiverAll = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val cmd = intent?.getSerializableExtra("cmd") as CMD?
                if (cmd != null)
                    // The action passed to onCallALL is the one this instance registered with, not
                    // a sender's action, because sendAll carries none.
                    response.onCallALL(action, cmd, intent?.getParcelableExtra("data"))
            }
        }

        LocalBroadcastManager.getInstance(Utils.getApp()).registerReceiver(
            receiver,
            IntentFilter("_$action")
        )
        LocalBroadcastManager.getInstance(Utils.getApp()).registerReceiver(
            receiverAll,
            IntentFilter("all")
        )
    }

    /**
     * Needs a prior register, since both receivers are lateinit and stay unset until then.
     */
    fun uRegister() {
        LocalBroadcastManager.getInstance(Utils.getApp()).unregisterReceiver(receiver)
        LocalBroadcastManager.getInstance(Utils.getApp()).unregisterReceiver(receiverAll)
    }

}
