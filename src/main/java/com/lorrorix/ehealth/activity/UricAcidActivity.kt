/*
 * Drives a Bluetooth LE measuring screen. onCreate starts a scan, and the scan callback picks one
 * of two client classes by the device's name prefix, stops scanning and connects. The client's
 * callbacks update the status labels and deliver readings. Each new reading is checked against the
 * last one kept in data, shown scaled by 1000 and posted to the server through Retrofit, whose
 * reply may open a web dialog. A connect error schedules a fresh scan on the handler after three
 * seconds, so scanning, connecting and rescanning repeat until a connection holds, and onDestroy
 * stops the scan, drops pending rescans and closes whichever client exists.
 */
package com.lorrorix.ehealth.activity

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.blecontroller.core.BJUABleClient
import com.lorrorix.blecontroller.core.BJUABleClient2
import com.lorrorix.blecontroller.core.BLEUtil
import com.lorrorix.blecontroller.core.BleScanning
import com.lorrorix.blecontroller.lnterface.IBleBJUAGetData
import com.lorrorix.blecontroller.lnterface.IBleScan
import com.lorrorix.blecontroller.state.BleState
import com.lorrorix.blecontroller.state.BleStateCodeOrder
import com.lorrorix.blecontroller.state.BleStateCodeState
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.OperatingStepsFragment
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.GsonAddDataResult
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService
import com.lorrorix.ehealth.utils.DialogUtils
import com.lorrorix.ehealth.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_uric_acid.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 尿酸
 */
class UricAcidActivity : BaseActivity() {

    /**
     * Set by initBle and closed in onDestroy; a client is only created for the kind of device
     * found, so the other client field can remain null.
     */
    var bjuaBleClient: BJUABleClient? = null
    var bjuaBleClient2: BJUABleClient2? = null
    /**
     * Kept so a connect error can restart scanning and onDestroy can stop it; stays null when BLE
     * initialisation does not succeed.
     */
    var bleScanning: BleScanning? = null

    override fun onResume() {
        super.onResume()
        // Paired with releaseScreen in onDestroy.
        keepScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uric_acid)
        initToolbar("尿酸")
        // The fragment is built once and shown again on every tap of llStep, tagged with both
        // class names.
        val fragment = OperatingStepsFragment.newInstance(
                "1. 插入试纸仪器自动开机，显示“连接成功，等待检测”\n" +
                        "2. 消毒手指晾干后采血，并将血液足量吸入试纸。\n" +
                        "3. 检测完成后，同时显示“上传成功”与数值，退出试纸。"
        )
        llStep.setOnClickListener { fragment.show(supportFragmentManager, OperatingStepsFragment::class.java.simpleName + javaClass.simpleName) }

        // These two tiles switch to another screen and finish this one, so its onDestroy closes
        // the BLE connection; the manual-entry and history tiles below keep this screen open
        // underneath.
        flBloodSugar.setOnClickListener {
            BloodSugarActivity.start(this)
            finish()
        }
        flUricAcid.setOnClickListener {
            BloodLipidsActivity.start(this)
            finish()
        }
        flManually.setOnClickListener {
            UricAcidManualActivity.start(this)
        }
        flHistoricalData.setOnClickListener {
            UricAcidHistoricalDataActivity.start(this)
        }

        // Scanning starts only when BLE initialisation reports success; otherwise bleScanning
        // stays null and this screen never connects to a device.
        if (BLEUtil.initBLE(this) == BLEUtil.BLEError.初始化成功) {
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            var bleScanning = BleScanning(this, bluetoothManager.adapter, object : IBleScan {
                override fun onScan(device: BluetoothDevice, rssi: Int, scanning: BleScanning, scanRecord: ByteArray): Boolean {
                    // Names are matched after toLowerCase, so case is ignored, and a null name
                    // fails the == true test and the device is skipped. The first prefix goes to
                    // BJUABleClient and the other two prefixes go to BJUABleClient2; for example
                    // "BeneCheck TC-01" lowercases to "benecheck tc-01" and takes the second
                    // branch.
                    if (device.name?.toLowerCase()?.startsWith("benecheck gl") == true) {
                        this@UricAcidActivity.initBle(device.address, device.name)
                        // Stopping the scan right after a match keeps later advertisements from
                        // starting a second client.
                        scanning.scanLeDeviceStop()
                        return false
                    } else if (device.name?.toLowerCase()?.startsWith("benecheck tc") == true ||
                            device.name?.toLowerCase()?.startsWith("benecheck-") == true) {
                        this@UricAcidActivity.initBle2(device.address, device.name)
                        scanning.scanLeDeviceStop()
                        return false
                    }
                    return false
                }

                // Only the searching-in-progress state changes the labels; other orders and states
                // leave the text as it is.
                override fun onScanStateChange(bleState: BleState, scanning: BleScanning) {
                    runOnUiThread {
                        when (bleState.order) {
                            BleStateCodeOrder.CS_BLE_SEARCH -> {
                                when (bleState.state) {
                                    BleStateCodeState.ING -> {
                                        tvState.text = "等待连接"
                                        tvConnectionStatus.text = "未连接"
                                    }
                                    else -> {
                                    }
                                }
                            }
                            else -> {
                            }
                        }
                    }
                }
            })
            this.bleScanning = bleScanning
            bleScanning.scanLeDeviceStart(0)
        }
    }

    /**
     * Creates the client and stores it for onDestroy, then attaches the callbacks before connect
     * so they are in place when the connection starts.
     */
    private fun initBle(address: String?, name: String?) {
        val bjuaBleClient = BJUABleClient(this)
        this.bjuaBleClient = bjuaBleClient
        bjuaBleClient?.setiBleGetData(object : IBleBJUAGetData {
            override fun onConnectStateChange(bleState: BleState) {
                // The labels are changed inside runOnUiThread because the callback is not assumed
                // to run on the main thread.
                runOnUiThread {
                    when (bleState.order) {
                        BleStateCodeOrder.CS_BLE_CONNECT -> {
                            when (bleState.state) {
                                BleStateCodeState.ING -> {
                                    tvState.text = "正在连接"
                                    tvConnectionStatus.text = tvState.text
                                }
                                BleStateCodeState.FINISH -> {
                                    tvState.text = "等待检测"
                                    tvConnectionStatus.text = "已连接:${name!!.trim()}"
                                }
                                BleStateCodeState.ERROR -> {
                                    tvState.text = "连接失败"
                                    tvConnectionStatus.text = "连接失败,3秒后重试"
                                    // Retries by rescanning after 3000 ms rather than reconnecting
                                    // to the same address; the scan callback then builds a new
                                    // client for the first matching device it finds.
                                    handler.postDelayed({ bleScanning?.scanLeDeviceStart(0) }, 3000)
                                }
                                else -> {
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
            }

            override fun onReceive(year: Int, month: Int, day: Int, hour: Int, minute: Int, secound: Int, variable: Double) {
                XLog.d("year = [${year}], month = [${month}], day = [${day}], hour = [${hour}], minute = [${minute}], secound = [${secound}], variable = [${variable}]")
                // The local copy lets the compiler smart-cast the mutable field. The check drops a
                // reading whose timestamp and value all equal the last one kept, so a record
                // delivered twice is shown and uploaded once. The field is shared with initBle2's
                // callbacks.
                val data = data
                if (data != null &&
                        data.year == year &&
                        data.month == month &&
                        data.day == day &&
                        data.hour == hour &&
                        data.minute == minute &&
                        data.secound == secound &&
                        data.variable == variable) {
                    return
                }
                this@UricAcidActivity.data = Data(year, month, day, hour, minute, secound, variable)
                runOnUiThread {
                    llStep.visibility = View.GONE
                    llVar.visibility = View.VISIBLE
                    // The displayed and uploaded value is variable times 1000, truncated by toInt;
                    // for example 0.4567 gives 456.7 and then 456.
                    tvVar1.text = (variable * 1000).toInt().toString()
                }
                // The upload time is the phone's clock when the reading arrives, not the date
                // fields the device sent with it.
                val timeStr = TimeUtils.millis2String(System.currentTimeMillis())
                runOnUiThread { tvMeasuringTime.text = "最后一次测量时间:$timeStr" }
                // enqueue returns at once, and Retrofit runs one of the two callbacks later.
                RetrofitHelper.service(ApCheckApiService::class.java)
                        .addNiaoSuanData((variable * 1000).toInt().toString(),
                                timeStr,
                                1)
                        .enqueue(object : Callback<GsonAddDataResult> {
                            override fun onFailure(call: Call<GsonAddDataResult>?, t: Throwable?) {
                                TipsUtil.showFailure()
                            }

                            override fun onResponse(call: Call<GsonAddDataResult>?, response: Response<GsonAddDataResult>?) {
                                // Any exception here, including a null response or body reaching
                                // !!, is logged and reported with a generic toast instead of
                                // crashing. A successful upload whose body has a non-empty url
                                // opens it in a web dialog.
                                try {
                                    if (RetrofitHelper.isSuccess(response!!)) {
                                        ToastUtils.showShort("上传成功")
                                        response.body()!!.url?.also {
                                            if (it.isNotEmpty()) {
                                                DialogUtils.showWeb(this@UricAcidActivity, it)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                }
                            }
                        })
            }
        })
        this.bjuaBleClient?.connect(address!!)
    }

    /**
     * Same flow as initBle, but with BJUABleClient2 for the other two name prefixes. The callback
     * bodies match initBle's line for line and share the data field and the same upload.
     */
    private fun initBle2(address: String?, name: String?) {
        val bjuaBleClient2 = BJUABleClient2(this)
        this.bjuaBleClient2 = bjuaBleClient2
        bjuaBleClient2.setiBleGetData(object : IBleBJUAGetData {
            override fun onConnectStateChange(bleState: BleState) {
                runOnUiThread {
                    when (bleState.order) {
                        BleStateCodeOrder.CS_BLE_CONNECT -> {
                            when (bleState.state) {
                                BleStateCodeState.ING -> {
                                    tvState.text = "正在连接"
                                    tvConnectionStatus.text = tvState.text
                                }
                                BleStateCodeState.FINISH -> {
                                    tvState.text = "等待检测"
                                    tvConnectionStatus.text = "已连接:${name!!.trim()}"
                                }
                                BleStateCodeState.ERROR -> {
                                    tvState.text = "连接失败"
                                    tvConnectionStatus.text = "连接失败,3秒后重试"
                                    handler.postDelayed({ bleScanning?.scanLeDeviceStart(0) }, 3000)
                                }
                                else -> {
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
            }

            override fun onReceive(year: Int, month: Int, day: Int, hour: Int, minute: Int, secound: Int, variable: Double) {
                XLog.d("year = [${year}], month = [${month}], day = [${day}], hour = [${hour}], minute = [${minute}], secound = [${secound}], variable = [${variable}]")
                // This is the same duplicate check against the shared field, so a reading already
                // kept from either client is skipped.
                val data = data
                if (data != null &&
                        data.year == year &&
                        data.month == month &&
                        data.day == day &&
                        data.hour == hour &&
                        data.minute == minute &&
                        data.secound == secound &&
                        data.variable == variable) {
                    return
                }
                this@UricAcidActivity.data = Data(year, month, day, hour, minute, secound, variable)
                runOnUiThread {
                    llStep.visibility = View.GONE
                    llVar.visibility = View.VISIBLE
                    tvVar1.text = (variable * 1000).toInt().toString()
                }
                val timeStr = TimeUtils.millis2String(System.currentTimeMillis())
                runOnUiThread { tvMeasuringTime.text = "最后一次测量时间:$timeStr" }
                RetrofitHelper.service(ApCheckApiService::class.java)
                        .addNiaoSuanData((variable * 1000).toInt().toString(),
                                timeStr,
                                1)
                        .enqueue(object : Callback<GsonAddDataResult> {
                            override fun onFailure(call: Call<GsonAddDataResult>?, t: Throwable?) {
                                TipsUtil.showFailure()
                            }

                            override fun onResponse(call: Call<GsonAddDataResult>?, response: Response<GsonAddDataResult>?) {
                                try {
                                    if (RetrofitHelper.isSuccess(response!!)) {
                                        ToastUtils.showShort("上传成功")
                                        response.body()!!.url?.also {
                                            if (it.isNotEmpty()) {
                                                DialogUtils.showWeb(this@UricAcidActivity, it)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                }
                            }
                        })
            }
        })
        this.bjuaBleClient2?.connect(address!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scan and a rescan still pending stop with the screen
        bleScanning?.scanLeDeviceStop()
        handler.removeCallbacksAndMessages(null)
        // Each close(true) runs only on a client that was created; a null field is passed over by
        // ?.
        bjuaBleClient?.close(true)
        bjuaBleClient2?.close(true)
        releaseScreen()
    }

    /**
     * Holds the last accepted reading and is used only by the duplicate check in both onReceive
     * callbacks. It starts null, so the first reading always passes.
     */
    var data: Data? = null

    /**
     * Holds one reading's device timestamp and value exactly as delivered to onReceive.
     */
    data class Data(val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int, val secound: Int, val variable: Double)

    companion object {

        /**
         * Other screens use this to open this one; no extras are passed.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, UricAcidActivity::class.java))
        }
    }

}
