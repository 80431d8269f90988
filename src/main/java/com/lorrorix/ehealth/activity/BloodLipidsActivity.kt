/*
 * Finds a blood-lipid meter over Bluetooth LE, shows its readings and uploads them to the server.
 * On creation it starts a BleScanning scan, and the scan callback picks one of three client types
 * by the advertised device name, stops the scan and connects. Each client reports connection state
 * and readings. Connection state drives the two status labels and, on error, a delayed rescan
 * through the shared handler. Readings fill the value rows and go to addXueZhiData, and the two
 * single-value clients share the data field to drop repeats. onDestroy stops scanning, cancels
 * pending rescans and closes whichever clients were created.
 */
package com.lorrorix.ehealth.activity

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.blecontroller.core.BGTCBleClient
import com.lorrorix.blecontroller.core.BGTCBleClient2
import com.lorrorix.blecontroller.core.BLEUtil
import com.lorrorix.blecontroller.core.BleScanning
import com.lorrorix.blecontroller.core.UABleClient
import com.lorrorix.blecontroller.lnterface.IBleBJTCGetData
import com.lorrorix.blecontroller.lnterface.IBleGetData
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
import java.math.RoundingMode
import java.text.DecimalFormat
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * handler, mWakeLock and initToolbar used below come from BaseActivity.
 */
class BloodLipidsActivity : BaseActivity() {

    /**
     * Set only by initBle when a device whose name starts with cardiochek is found, and null until
     * then, so every use goes through a safe call.
     */
    var client: UABleClient? = null
    /**
     * Created by initBle2 for names starting with benecheck gl.
     */
    var bgtcBleClient: BGTCBleClient? = null
    /**
     * Created by initBle3 for names starting with benecheck tc or benecheck-.
     */
    var bgtcBleClient2: BGTCBleClient2? = null
    /**
     * Stays null when BLEUtil.initBLE does not report success, so the rescans and the stop in
     * onDestroy then do nothing.
     */
    var bleScanning: BleScanning? = null
    /**
     * Last reading accepted by initBle2 or initBle3. Both clients compare against this one field,
     * so a reading equal in every field to the previous one is dropped even if it comes from the
     * other client. The cardiochek path never reads or writes it.
     */
    var data: Data? = null
    /**
     * Built once in onCreate and shown again for each tap on the steps row.
     */
    lateinit var operatingStepsFragment: OperatingStepsFragment

    companion object {
        /**
         * Plain launcher with no extras; the screen starts in its scanning state.
         */
        fun start(context: Context) {
            val starter = Intent(context, BloodLipidsActivity::class.java)
            context.startActivity(starter)
        }
    }

    override fun onResume() {
        super.onResume()
        // The safe call skips the lock when mWakeLock is null; onDestroy releases it.
        mWakeLock?.acquire()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blood_lipids)
        initToolbar("血脂")
        // The step text is the same for all three meter types: insert a strip, draw blood, then
        // wait for the upload message and value.
        operatingStepsFragment = OperatingStepsFragment.newInstance("1. 插入试纸仪器自动开机，显示“连接成功，等待检测”\n" +
                "2. 消毒手指晾干后采血，并将血液足量吸入试纸。\n" +
                "3. 检测完成后，同时显示“上传成功”与数值，退出试纸。")
        findViewById<LinearLayout>(R.id.llStep).setOnClickListener {
            // The tag combines the fragment and activity class names.
            operatingStepsFragment.show(supportFragmentManager,OperatingStepsFragment::class.java.simpleName+javaClass.simpleName)
        }
        // Switching to blood sugar finishes this screen, which runs onDestroy and so stops
        // scanning and closes any meter connection.
        findViewById<FrameLayout>(R.id.flBloodSugar).setOnClickListener {
            BloodSugarActivity.start(this)
            finish()
        }
        // Same as the blood sugar switch: this screen is finished and its Bluetooth work torn
        // down.
        findViewById<FrameLayout>(R.id.flUricAcid).setOnClickListener {
            UricAcidActivity.start(this)
            finish()
        }
        // Manual entry and history open on top without finish, so the scan and any connection keep
        // running underneath.
        findViewById<FrameLayout>(R.id.flManually).setOnClickListener {
            BloodLipidsManualActivity.start(this)
        }
        findViewById<FrameLayout>(R.id.flHistoricalData).setOnClickListener {
            BloodLipidsHistoricalDataActivity.start(this)
        }
        // Scanning starts only when the adapter initialises; otherwise no client is created and
        // the status labels keep their layout text.
        if (BLEUtil.initBLE(this) == BLEUtil.BLEError.初始化成功) {
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            bleScanning = BleScanning(this,bluetoothAdapter, object : IBleScan {
                override fun onScan(
                    device: BluetoothDevice,
                    rssi: Int,
                    scanning: BleScanning,
                    scanRecord: ByteArray
                ): Boolean {
                    // Names are lower-cased before each prefix test, so case does not matter. A
                    // null name yields null, which fails the == true check and falls to else.
                    return when {
                        // Only this branch returns true; the two benecheck branches also stop the
                        // scan and connect but return false. What the return value changes is
                        // decided inside BleScanning.
                        device.name?.toLowerCase()?.startsWith("cardiochek") == true -> {
                            initBle(device.address, device.name)
                            scanning.scanLeDeviceStop()
                            true
                        }
                        // No name can match both this prefix and the benecheck tc or benecheck-
                        // prefixes, so the order of these two branches does not change which
                        // client is chosen.
                        device.name?.toLowerCase()?.startsWith("benecheck gl") == true -> {
                            initBle2(device.address, device.name)
                            scanning.scanLeDeviceStop()
                            false
                        }
                        // Both prefixes lead to BGTCBleClient2; for example "BeneCheck-12"
                        // lower-cases to "benecheck-12" and matches the second test.
                        device.name?.toLowerCase()?.startsWith("benecheck tc") == true ||
                        device.name?.toLowerCase()?.startsWith("benecheck-") == true -> {
                            initBle3(device.address, device.name)
                            scanning.scanLeDeviceStop()
                            false
                        }
                        else -> false
                    }
                }

                // Views are touched only inside runOnUiThread. Only the ING state of a search is
                // handled, and other orders and states leave the labels as they are.
                override fun onScanStateChange(bleState: BleState, scanning: BleScanning) {
                    runOnUiThread {
                        if (bleState.order == BleStateCodeOrder.CS_BLE_SEARCH) {
                            when (bleState.state) {
                                BleStateCodeState.ING -> {
                                    findViewById<TextView>(R.id.tvState).text = "等待连接"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text = "未连接"
                                }
                            }
                        }
                    }
                }

            })
            // The same call with the same argument is used for every rescan after a connection
            // error.
            bleScanning?.scanLeDeviceStart(0)
        }
    }

    /**
     * Wires a UABleClient for the multi-value meter. Its onReceive fills all four value rows and
     * uploads them, and its connect-state callback updates the labels or schedules a rescan. The
     * listener is set before connect is called.
     */
    private fun initBle(mac: String, name: String) {
        client = UABleClient(this)
        client?.setiBleGetData(object : IBleGetData {
            override fun onReceive(
                serialNumber: String,
                date: String,
                time: String,
                batchNumber: String,
                chol: String,
                hdlc: String,
                trig: String,
                calcldl: String,
                tchdl: String
            ) {
                XLog.d("serialNumber = [${serialNumber}], date = [${date}], time = [${time}], batchNumber = [${batchNumber}], chol = [${chol}], hdlc = [${hdlc}], trig = [${trig}], calcldl = [${calcldl}], tchdl = [${tchdl}]")
                runOnUiThread {
                    findViewById<LinearLayout>(R.id.llStep).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llVar).visibility = View.VISIBLE
                    // An empty string from the meter shows as "--", but the upload below still
                    // sends the raw strings, including empty ones.
                    findViewById<TextView>(R.id.tvVar1).text = if (chol.isEmpty()) "--" else chol
                    findViewById<TextView>(R.id.tvVar2).text = if (trig.isEmpty()) "--" else trig
                    findViewById<TextView>(R.id.tvVar3).text = if (hdlc.isEmpty()) "--" else hdlc
                    findViewById<TextView>(R.id.tvVar4).text = if (calcldl.isEmpty()) "--" else calcldl
                    // The timestamp is the phone's current time, not the meter's date and time
                    // fields; the same string is shown and uploaded.
                    val dateStr = TimeUtils.millis2String(System.currentTimeMillis())
                    findViewById<TextView>(R.id.tvMeasuringTime).text = "最后一次测量时间:$dateStr"
                    // Sends the values in the order chol, trig, hdlc, calcldl with 2 as the fifth
                    // argument, where the single-value paths send 1.
                    RetrofitHelper.service(ApCheckApiService::class.java).addXueZhiData(chol, trig, hdlc, calcldl, 2, dateStr, 1).enqueue(
                        object : Callback<GsonAddDataResult> {
                            // A transport failure only shows TipsUtil's failure tip; nothing is
                            // retried.
                            override fun onFailure(call: Call<GsonAddDataResult>, t: Throwable) {
                                TipsUtil.showFailure()
                            }
                            override fun onResponse(call: Call<GsonAddDataResult>, response: Response<GsonAddDataResult>) {
                                try {
                                    // A response that RetrofitHelper.isSuccess rejects returns
                                    // here with no toast of its own.
                                    if (!RetrofitHelper.isSuccess(response)) {
                                        return
                                    }
                                    ToastUtils.showShort("上传成功")
                                    // body()!! throws if the body is null; the catch turns that,
                                    // or any other exception here, into a logged warning and a
                                    // generic error toast.
                                    val url = response.body()!!.url
                                    // The web dialog opens only when the server returns a
                                    // non-empty url.
                                    if (!url.isNullOrEmpty()) {
                                        DialogUtils.showWeb(this@BloodLipidsActivity, url)
                                    }

                                } catch (e: Exception) {
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                }
                            }
                        }
                    )
                }
            }

            override fun onConnectStateChange(bleState: BleState) {
                runOnUiThread {
                    // Only CS_BLE_CONNECT states are handled; other orders are ignored.
                    when (bleState.order) {
                        BleStateCodeOrder.CS_BLE_CONNECT -> {
                            when (bleState.state) {
                                BleStateCodeState.ING -> {
                                    findViewById<TextView>(R.id.tvState).text = "正在连接"
                                    // Copies the text just set on tvState, so both labels read the
                                    // same while connecting.
                                    findViewById<TextView>(R.id.tvConnectionStatus).text =
                                        findViewById<TextView>(R.id.tvState).text
                                }
                                BleStateCodeState.FINISH -> {
                                    findViewById<TextView>(R.id.tvState).text = "等待检测"
                                    // trim drops any spaces around the advertised name.
                                    findViewById<TextView>(R.id.tvConnectionStatus).text = "已连接:${name.trim()}"
                                }
                                BleStateCodeState.ERROR -> {
                                    findViewById<TextView>(R.id.tvState).text = "连接失败"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text = "连接失败,3秒后重试"
                                    // The rescan is posted to the shared handler after 300 ms, and
                                    // onDestroy removes it if the screen closes first. A new scan
                                    // can find the device again and create a fresh client through
                                    // onScan.
                                    handler.postDelayed({
                                        bleScanning?.scanLeDeviceStart(0)
                                    },300)
                                }
                            }
                        }
                    }
                }
            }
        })
        client?.connect(mac)
    }

    /**
     * Same flow as initBle, but for a BGTCBleClient, which reports one value with its own
     * timestamp instead of four strings. The caller passes only the address and name of a device
     * whose name already matched, so the !! on mac and name holds for that call.
     */
    private fun initBle2(mac: String?, name: String?) {
        bgtcBleClient = BGTCBleClient(this)
        bgtcBleClient?.setiBleGetData(object : IBleBJTCGetData {
            override fun onConnectStateChange(bleState: BleState) {
                runOnUiThread {
                    when (bleState.order) {
                        BleStateCodeOrder.CS_BLE_CONNECT -> {
                            when (bleState.state) {
                                BleStateCodeState.ING -> {
                                    findViewById<TextView>(R.id.tvState).text = "正在连接"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text =
                                        findViewById<TextView>(R.id.tvState).text
                                }
                                BleStateCodeState.FINISH -> {
                                    findViewById<TextView>(R.id.tvState).text = "等待检测"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text = "已连接:${name!!.trim()}"
                                }
                                BleStateCodeState.ERROR -> {
                                    findViewById<TextView>(R.id.tvState).text = "连接失败"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text = "连接失败,3秒后重试"
                                    handler.postDelayed({
                                        bleScanning?.scanLeDeviceStart(0)
                                    },300)
                                }
                            }
                        }
                    }
                }
            }

            // Each reading is logged and then checked against data. Only a reading that differs
            // from the last accepted one in at least one field is displayed and uploaded. For
            // example, a second notification with the same time fields and value 4.56 is ignored,
            // while the same time with 4.57 is kept.
            override fun onReceive(
                year: Int,
                month: Int,
                day: Int,
                hour: Int,
                minute: Int,
                secound: Int,
                variable: Double
            ) {
                XLog.d("year = [${year}], month = [${month}], day = [${day}], hour = [${hour}], minute = [${minute}], secound = [${secound}], variable = [${variable}]")
                //去重
                if (data == null ||
                    data!!.year != year ||
                    data!!.month != month ||
                    data!!.day != day ||
                    data!!.hour != hour ||
                    data!!.minute != minute ||
                    data!!.secound != secound ||
                    data!!.variable != variable){
                    // Stored before the upload is queued, so a repeat that arrives after this
                    // point is filtered even while that upload is still in flight.
                    data = Data(year, month, day, hour, minute, secound, variable)
                    // A new DecimalFormat per reading with the default locale's symbols: at most
                    // one decimal, ties rounding down and no forced trailing zero. For example,
                    // 5.25 gives "5.2", 5.26 gives "5.3" and 5.0 gives "5".
                    val format = DecimalFormat()
                    format.maximumFractionDigits = 1
                    format.roundingMode = RoundingMode.HALF_DOWN
                    val number = format.format(variable)
                    runOnUiThread {
                        findViewById<LinearLayout>(R.id.llStep).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llVar).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvVar1).text = number
                        // A single value uses only the first row, so rows 2 to 4 are hidden.
                        findViewById<LinearLayout>(R.id.llVar2).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llVar3).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llVar4).visibility = View.GONE
                    }
                    val dateStr = TimeUtils.millis2String(System.currentTimeMillis())
                    runOnUiThread { findViewById<TextView>(R.id.tvMeasuringTime).text = "最后一次测量时间:$dateStr" }
                    // Uploads the formatted string, not the raw double, as the first value, with
                    // "0" for the other three and 1 as the fifth argument.
                    RetrofitHelper.service(ApCheckApiService::class.java).addXueZhiData(number, "0", "0", "0", 1, dateStr, 1).enqueue(
                        object : Callback<GsonAddDataResult> {
                            override fun onFailure(call: Call<GsonAddDataResult>, t: Throwable) {
                                TipsUtil.showFailure()
                            }
                            // Same response handling as the initBle upload, with a fixed success
                            // text.
                            override fun onResponse(call: Call<GsonAddDataResult>, response: Response<GsonAddDataResult>) {
                                try {
                                    if (!RetrofitHelper.isSuccess(response)) {
                                        return
                                    }
                                    ToastUtils.showShort("上传成功")
                                    val url = response.body()!!.url
                                    if (!url.isNullOrEmpty()) {
                                        DialogUtils.showWeb(this@BloodLipidsActivity, url)
                                    }

                                } catch (e: Exception) {
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                }
                            }
                        }
                    )
                }
            }

        })
        // mac comes from device.address on the scan path.
        bgtcBleClient?.connect(mac!!)
    }

    /**
     * Same as initBle2 apart from the BGTCBleClient2 client and the response handling, which shows
     * the server's msg instead of a fixed text.
     */
    private fun initBle3(mac: String?, name: String?) {
        bgtcBleClient2 = BGTCBleClient2(this)
        bgtcBleClient2?.setiBleGetData(object : IBleBJTCGetData {
            override fun onConnectStateChange(bleState: BleState) {
                runOnUiThread {
                    when (bleState.order) {
                        BleStateCodeOrder.CS_BLE_CONNECT -> {
                            when (bleState.state) {
                                BleStateCodeState.ING -> {
                                    findViewById<TextView>(R.id.tvState).text = "正在连接"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text =
                                        findViewById<TextView>(R.id.tvState).text
                                }
                                BleStateCodeState.FINISH -> {
                                    findViewById<TextView>(R.id.tvState).text = "等待检测"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text = "已连接:${name!!.trim()}"
                                }
                                BleStateCodeState.ERROR -> {
                                    findViewById<TextView>(R.id.tvState).text = "连接失败"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text = "连接失败,3秒后重试"
                                    handler.postDelayed({
                                        bleScanning?.scanLeDeviceStart(0)
                                    },300)
                                }
                            }
                        }
                    }
                }
            }

            override fun onReceive(
                year: Int,
                month: Int,
                day: Int,
                hour: Int,
                minute: Int,
                secound: Int,
                variable: Double
            ) {
                XLog.d("year = [${year}], month = [${month}], day = [${day}], hour = [${hour}], minute = [${minute}], secound = [${secound}], variable = [${variable}]")
                //去重
                if (data == null ||
                    data!!.year != year ||
                    data!!.month != month ||
                    data!!.day != day ||
                    data!!.hour != hour ||
                    data!!.minute != minute ||
                    data!!.secound != secound ||
                    data!!.variable != variable){
                    val format = DecimalFormat()
                    format.maximumFractionDigits = 1
                    format.roundingMode = RoundingMode.HALF_DOWN
                    val number = format.format(variable)
                    // Stored after formatting here, where initBle2 stores it first. In both, it is
                    // stored before the upload is queued, so the repeat check behaves the same.
                    data = Data(year, month, day, hour, minute, secound, variable)
                    runOnUiThread {
                        findViewById<LinearLayout>(R.id.llStep).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llVar).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvVar1).text = number
                        findViewById<LinearLayout>(R.id.llVar2).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llVar3).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llVar4).visibility = View.GONE
                    }
                    val dateStr = TimeUtils.millis2String(System.currentTimeMillis())
                    runOnUiThread { findViewById<TextView>(R.id.tvMeasuringTime).text = "最后一次测量时间:$dateStr" }
                    RetrofitHelper.service(ApCheckApiService::class.java).addXueZhiData(number, "0", "0", "0", 1, dateStr, 1).enqueue(
                        object : Callback<GsonAddDataResult> {
                            override fun onFailure(call: Call<GsonAddDataResult>, t: Throwable) {
                                TipsUtil.showFailure()
                            }
                            override fun onResponse(call: Call<GsonAddDataResult>, response: Response<GsonAddDataResult>) {
                                try {
                                    // The body is read before the isSuccess check, so a null body
                                    // throws and reaches the catch with the generic error toast
                                    // instead of returning quietly.
                                    val gsonAddDataResult = response.body()!!
                                    if (!RetrofitHelper.isSuccess(response)) {
                                        return
                                    }
                                    // Shows the msg field of the server's result as the success
                                    // toast.
                                    ToastUtils.showShort(gsonAddDataResult.msg)
                                    val url = response.body()!!.url
                                    if (!url.isNullOrEmpty()) {
                                        DialogUtils.showWeb(this@BloodLipidsActivity, url)
                                    }

                                } catch (e: Exception) {
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                }
                            }
                        }
                    )
                }
            }

        })
        bgtcBleClient2?.connect(mac!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scan and a rescan still pending stop with the screen
        bleScanning?.scanLeDeviceStop()
        // Pending rescans are dropped here, so none can start a scan after the clients below are
        // closed.
        handler.removeCallbacksAndMessages(null)
        // Only clients created by a scan match are non-null, so the safe calls close just those,
        // each with true.
        client?.close(true)
        bgtcBleClient?.close(true)
        bgtcBleClient2?.close(true)
        // Releases the lock taken in onResume.
        mWakeLock?.release()
    }

    /**
     * Holds the last accepted single-value reading for the repeat check. The check compares each
     * field separately, so all seven, including secound and the exact double, must match for a
     * reading to be dropped.
     */
    data class Data(val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int, val secound: Int, val variable: Double)
}
