/*
 * Runs a blood sugar measuring screen: it scans over Bluetooth LE, picks one of two client classes
 * by the advertised name of the first matching meter, and connects to it. Each client's listener
 * puts connection state on two status labels and, on error, restarts the scan after 3 seconds.
 * Each listener also shows each new reading and uploads it with the chosen meal-time type. Both
 * listeners share the `data` field to drop repeated readings. onDestroy stops the scan, clears
 * pending posts and closes whichever clients were made.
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
import android.widget.RadioButton
import android.widget.TextView

import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.blecontroller.core.BGBleClient
import com.lorrorix.blecontroller.core.BGBleClient2
import com.lorrorix.blecontroller.core.BLEUtil
import com.lorrorix.blecontroller.core.BleScanning
import com.lorrorix.blecontroller.lnterface.IBleBGGetData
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
 * 血糖
 */
class BloodSugarActivity : BaseActivity() {
    companion object {
        /**
         * Starts the screen with no extras, so nothing in it depends on intent data.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, BloodSugarActivity::class.java))
        }
    }

    /**
     * Holds the device timestamp and value of the last accepted reading. Both onReceive handlers
     * compare an incoming reading against it field by field and drop exact repeats.
     */
    data class Data(
        val year: Int,
        val month: Int,
        val day: Int,
        val hour: Int,
        val minute: Int,
        val secound: Int,
        val variable: Double,
    )

    /**
     * Null until the first reading arrives. It is shared by client and client2, so a reading
     * identical to the last one is skipped whichever client reports it.
     */
    var data: Data? = null
    /**
     * Set only by initBle, and replaced by a new instance on each call; onDestroy closes it when
     * not null.
     */
    var client: BGBleClient? = null
    /**
     * Stays null when BLEUtil.initBLE fails, so the rescans in the error handlers and the stop in
     * onDestroy then do nothing.
     */
    var bleScanning: BleScanning? = null
    /**
     * Set only by initBle2, for the second name family.
     */
    var client2: BGBleClient2? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blood_sugar)
        initToolbar("血糖")
        // Created once; each tap on llStep shows this same instance.
        val operatingStepsFragment =
            OperatingStepsFragment.newInstance("1. 插入试纸仪器自动开机，显示“连接成功，等待检测”\n" +
                    "2. 选定APP上“空腹、餐前、餐后、睡前”与之对应的时段。”\n" +
                    "3. 消毒手指晾干后采血，并将血液足量吸入试纸。\n" +
                    "4. 检测完成后，同时显示“上传成功”与数值，退出试纸。")
        findViewById<LinearLayout>(R.id.llStep).setOnClickListener {
            // The tag joins the fragment and activity class names.
            operatingStepsFragment.show(supportFragmentManager,
                OperatingStepsFragment::class.java.simpleName + this.javaClass.simpleName)
        }
        // These two tabs open another test screen and finish this one, which runs onDestroy and
        // ends the scan and any connection.
        findViewById<FrameLayout>(R.id.flBloodSugar).setOnClickListener {
            BloodLipidsActivity.start(this)
            finish()
        }
        findViewById<FrameLayout>(R.id.flUricAcid).setOnClickListener {
            UricAcidActivity.start(this)
            finish()
        }
        // Manual entry and history open on top without finishing, so the scan or connection here
        // stays alive behind them.
        findViewById<FrameLayout>(R.id.flManually).setOnClickListener {
            BloodSugarManualActivity.start(this)
        }
        findViewById<FrameLayout>(R.id.flHistoricalData).setOnClickListener {
            BloodSugarHistoricalDataActivity.start(this)
        }

        // Scanning is set up only when initialisation reports success. Otherwise no scan runs, no
        // client is made, and only the buttons and time-type choice work.
        if (BLEUtil.initBLE(this) == BLEUtil.BLEError.初始化成功) {
            val blueToothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            bleScanning = BleScanning(
                this,
                blueToothAdapter,
                object : IBleScan {
                    // Matches on the lowercased name, so "BeneCheck GL01" goes to initBle and
                    // "BeneCheck TC" or "BeneCheck-x" go to initBle2. A null name fails every
                    // startsWith test and returns false. The return value is true only when a
                    // device was handed to a client.
                    override fun onScan(device: BluetoothDevice, rssi: Int, scanning: BleScanning, scanRecord: ByteArray): Boolean {
                        XLog.d("device = [${device.name}], rssi = [$rssi], scanning = [$scanning]")
                        if (device.name?.lowercase()?.startsWith("benecheck gl") == true) {
                            initBle(device.address, device.name)
                            // The scan stops right after the hand-off, so no further match starts
                            // a second client while this one connects.
                            scanning.scanLeDeviceStop()
                            return true
                        } else if (device.name?.lowercase()
                                ?.startsWith("benecheck tc") == true ||
                            device.name?.lowercase()
                                ?.startsWith("benecheck-") == true) {
                            initBle2(device.address, device.name)
                            scanning.scanLeDeviceStop()
                            return true
                        }

                        return false
                    }

                    // Reacts only to the search order in its ING state. This also resets both
                    // labels to waiting and not connected whenever a rescan starts after a
                    // connection error.
                    override fun onScanStateChange(bleState: BleState, scanning: BleScanning) {
                        runOnUiThread {
                            if (bleState.order == BleStateCodeOrder.CS_BLE_SEARCH) {
                                when (bleState.state) {
                                    BleStateCodeState.ING -> {
                                        findViewById<TextView>(R.id.tvState).text = "等待连接"
                                        findViewById<TextView>(R.id.tvConnectionStatus).text =
                                            "未连接"
                                    }
                                    else -> {

                                    }
                                }
                            }
                        }
                    }
                }
            )
            // The same call with 0 is used by the delayed rescans in both connection listeners.
            bleScanning?.scanLeDeviceStart(0)
        }
        // Runs whether or not Bluetooth initialised, so the time-type choice is always set up.
        initView()
    }

    /**
     * The four time-type buttons act as one exclusive choice. When a button becomes checked, its
     * listener unchecks the other three. Those uncheck events reach the other listeners with
     * isChecked false and do nothing, so the listeners never loop.
     */
    private fun initView() {
        findViewById<RadioButton>(R.id.rbTimeType1).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<RadioButton>(R.id.rbTimeType2).isChecked = false
                findViewById<RadioButton>(R.id.rbTimeType3).isChecked = false
                findViewById<RadioButton>(R.id.rbTimeType4).isChecked = false
            }
        }
        findViewById<RadioButton>(R.id.rbTimeType2).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<RadioButton>(R.id.rbTimeType1).isChecked = false
                findViewById<RadioButton>(R.id.rbTimeType3).isChecked = false
                findViewById<RadioButton>(R.id.rbTimeType4).isChecked = false
            }
        }
        findViewById<RadioButton>(R.id.rbTimeType3).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<RadioButton>(R.id.rbTimeType2).isChecked = false
                findViewById<RadioButton>(R.id.rbTimeType1).isChecked = false
                findViewById<RadioButton>(R.id.rbTimeType4).isChecked = false
            }
        }
        findViewById<RadioButton>(R.id.rbTimeType4).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<RadioButton>(R.id.rbTimeType2).isChecked = false
                findViewById<RadioButton>(R.id.rbTimeType3).isChecked = false
                findViewById<RadioButton>(R.id.rbTimeType1).isChecked = false
            }
        }
        // Set after the listeners are attached, so 空腹 is the default. Its listener runs, and the
        // others are already unchecked.
        findViewById<RadioButton>(R.id.rbTimeType1).isChecked = true
    }

    /**
     * Makes a fresh BGBleClient and assigns its listener before connect(mac), so the listener is
     * in place when the connection starts. name is the advertised name from onScan and is shown,
     * trimmed, once connected.
     */
    private fun initBle(mac: String, name: String) {
        client = BGBleClient(this)
        client?.let {
            it.iBleGetData = object : IBleBGGetData {
                // Only CS_BLE_CONNECT states change the labels; any other order or state is
                // ignored.
                override fun onConnectStateChange(bleState: BleState) {
                    this@BloodSugarActivity.runOnUiThread {
                        if (bleState.order == BleStateCodeOrder.CS_BLE_CONNECT) {
                            when (bleState.state) {
                                BleStateCodeState.ING -> {
                                    findViewById<TextView>(R.id.tvState).text = "正在连接"
                                    // Copies tvState so both labels read 正在连接 while the connection
                                    // is in progress.
                                    findViewById<TextView>(R.id.tvConnectionStatus).text =
                                        findViewById<TextView>(R.id.tvState).text
                                }
                                BleStateCodeState.FINISH -> {
                                    findViewById<TextView>(R.id.tvState).text = "等待检测"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text =
                                        "已连接:${name.trim()}"
                                }
                                BleStateCodeState.ERROR -> {
                                    findViewById<TextView>(R.id.tvState).text = "连接失败"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text =
                                        "连接失败,3秒后重试"

                                    // On error it does not reconnect to the same address. It
                                    // restarts the scan after 3000 ms, and a device found by that
                                    // scan gets a new client through initBle or initBle2.
                                    handler.postDelayed({
                                        bleScanning?.scanLeDeviceStart(0)
                                    }, 3000)
                                }
                                else -> {

                                }
                            }
                        }
                    }
                }

                // Receives a reading with the device's own timestamp. It drops exact repeats,
                // formats the value, and updates the screen. It then uploads the reading with the
                // phone's current time and the selected meal-time type.
                override fun onReceive(
                    year: Int,
                    month: Int,
                    day: Int,
                    hour: Int,
                    minute: Int,
                    secound: Int,
                    variable: Double,
                ) {
                    XLog.d("year = [$year], month = [$month], day = [$day], hour = [$hour], minute = [$minute], secound = [$secound], variable = [$variable]")
                    // Example: if the meter resends 2024-style fields and 5.6 unchanged, the call
                    // returns here and nothing is shown or uploaded again. Any differing field,
                    // even only the seconds, passes.
                    if (data != null && data!!.year == year && data!!.month == month && data!!.day == day && data!!.hour == hour && data!!.minute == minute && data!!.secound == secound && data!!.variable == variable) {
                        return
                    }
                    // At most one fraction digit with HALF_DOWN rounding, using the default
                    // locale's symbols. So 5.25 becomes "5.2", 5.26 becomes "5.3" and 6.0 becomes
                    // "6". This same string is shown and uploaded.
                    val varStr = DecimalFormat().apply {
                        maximumFractionDigits = 1
                        roundingMode = RoundingMode.HALF_DOWN
                    }.format(variable)
                    // Stored before the screen update and the upload, so a repeat arriving while
                    // the upload is still in flight is already dropped.
                    data = Data(
                        year,
                        month,
                        day,
                        hour,
                        minute,
                        secound,
                        variable,
                    )
                    // runOnUiThread runs these view changes at once on the main thread, or queues
                    // them there from any other thread. The steps panel is hidden to make room for
                    // the value.
                    this@BloodSugarActivity.runOnUiThread {
                        findViewById<LinearLayout>(R.id.llStep).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llVar).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvVar1).text = varStr
                    }

                    // The phone's clock at the moment of receipt, not the device's year to secound
                    // fields. Those fields serve only the repeat check, and this string is both
                    // shown and uploaded.
                    val time = TimeUtils.millis2String(System.currentTimeMillis())

                    this@BloodSugarActivity.runOnUiThread {
                        findViewById<TextView>(R.id.tvMeasuringTime).text = "最后一次测量时间:$time"
                    }

                    // Maps the selected time type to the manual screen's code: rbTimeType1 to 4
                    // give 1 空腹, 2 餐前, 3 餐后, 4 睡前. With nothing checked it falls back to 1.
                    val measureType = if (!findViewById<RadioButton>(R.id.rbTimeType1).isChecked) {
                        // The buttons are read when the reading arrives, so the type selected at
                        // that moment is sent, not the one selected when the meter connected.
                        if (findViewById<RadioButton>(R.id.rbTimeType2).isChecked) {
                            2
                        } else if (findViewById<RadioButton>(R.id.rbTimeType3).isChecked) {
                            3
                        } else {
                            if (findViewById<RadioButton>(R.id.rbTimeType4).isChecked) {
                                4
                            } else {
                                1
                            }
                        }
                    } else {
                        1
                    }

                    // Sends the formatted value, the receipt time and the type code. enqueue
                    // returns at once, and one of the two callbacks below reports the outcome.
                    RetrofitHelper.service(ApCheckApiService::class.java)
                        .addXueTangData(varStr, time, measureType, 2)
                        .enqueue(object : Callback<GsonAddDataResult> {
                            // The reading is already stored in data, so the same values are not
                            // uploaded again if the meter resends them after this failure.
                            override fun onFailure(call: Call<GsonAddDataResult>, t: Throwable) {
                                TipsUtil.showFailure()
                            }

                            override fun onResponse(call: Call<GsonAddDataResult>, response: Response<GsonAddDataResult>) {
                                // If isSuccess passes but the body is null, the !! throws. The
                                // catch turns that, or any other exception here, into a logged
                                // warning and an error toast.
                                try {
                                    if (RetrofitHelper.isSuccess(response)) {
                                        ToastUtils.showShort("上传成功")
                                        val url = response.body()!!.url
                                        // The web dialog opens only when the server returns a
                                        // non-empty url; otherwise only the success toast appears.
                                        if (!url.isNullOrEmpty()) {
                                            DialogUtils.showWeb(
                                                this@BloodSugarActivity,
                                                url,
                                            )
                                        }
                                    }
                                } catch (e: Exception) {
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                }
                            }
                        })
                }
            }
        }
        client?.connect(mac)
    }

    /**
     * Mirrors initBle for the "benecheck tc" and "benecheck-" name families, using BGBleClient2.
     * It shares the same labels, data field, handler and upload call, so a change to one flow
     * usually has to be copied to the other.
     */
    private fun initBle2(mac: String, name: String) {
        client2 = BGBleClient2(this)
        client2?.let {
            it.iBleGetData = object : IBleBGGetData {
                // Same label changes and 3-second rescan on error as the first client's listener.
                override fun onConnectStateChange(bleState: BleState) {
                    this@BloodSugarActivity.runOnUiThread {

                        if (bleState.order == BleStateCodeOrder.CS_BLE_CONNECT) {
                            when (bleState.state) {
                                BleStateCodeState.ING -> {
                                    findViewById<TextView>(R.id.tvState).text = "正在连接"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text =
                                        findViewById<TextView>(R.id.tvState).text
                                }
                                BleStateCodeState.FINISH -> {
                                    findViewById<TextView>(R.id.tvState).text = "等待检测"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text =
                                        "已连接:${name.trim()}"
                                }
                                BleStateCodeState.ERROR -> {
                                    findViewById<TextView>(R.id.tvState).text = "连接失败"
                                    findViewById<TextView>(R.id.tvConnectionStatus).text =
                                        "连接失败,3秒后重试"

                                    handler.postDelayed({
                                        bleScanning?.scanLeDeviceStart(0)
                                    }, 3000)
                                }
                                else -> {

                                }
                            }
                        }
                    }
                }

                // Same steps as the first client's onReceive. Because data is shared, a reading
                // matching the last one from either client is dropped here.
                override fun onReceive(
                    year: Int,
                    month: Int,
                    day: Int,
                    hour: Int,
                    minute: Int,
                    secound: Int,
                    variable: Double,
                ) {
                    XLog.d("year = [$year], month = [$month], day = [$day], hour = [$hour], minute = [$minute], secound = [$secound], variable = [$variable]")
                    // Exact repeats of the last accepted reading return here without any screen
                    // update or upload.
                    if (data != null && data!!.year == year && data!!.month == month && data!!.day == day && data!!.hour == hour && data!!.minute == minute && data!!.secound == secound && data!!.variable == variable) {
                        return
                    }
                    // Same formatting: one fraction digit, HALF_DOWN, default locale, for example
                    // 5.25 to "5.2".
                    val varStr = DecimalFormat().apply {
                        maximumFractionDigits = 1
                        roundingMode = RoundingMode.HALF_DOWN
                    }.format(variable)
                    data = Data(
                        year,
                        month,
                        day,
                        hour,
                        minute,
                        secound,
                        variable,
                    )
                    this@BloodSugarActivity.runOnUiThread {
                        findViewById<LinearLayout>(R.id.llStep).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llVar).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvVar1).text = varStr
                    }

                    // The receipt time on the phone clock, shown and uploaded as the same string.
                    val time = TimeUtils.millis2String(System.currentTimeMillis())

                    this@BloodSugarActivity.runOnUiThread {
                        findViewById<TextView>(R.id.tvMeasuringTime).text = "最后一次测量时间:$time"
                    }

                    // Same mapping from the four buttons to codes 1 to 4 as in initBle, with 1
                    // when nothing else is checked.
                    val measureType = if (!findViewById<RadioButton>(R.id.rbTimeType1).isChecked) {
                        if (findViewById<RadioButton>(R.id.rbTimeType2).isChecked) {
                            2
                        } else if (findViewById<RadioButton>(R.id.rbTimeType3).isChecked) {
                            3
                        } else {
                            if (findViewById<RadioButton>(R.id.rbTimeType4).isChecked) {
                                4
                            } else {
                                1
                            }
                        }
                    } else {
                        1
                    }

                    // Same upload and result handling as the first client's.
                    RetrofitHelper.service(ApCheckApiService::class.java)
                        .addXueTangData(varStr, time, measureType, 2)
                        .enqueue(object : Callback<GsonAddDataResult> {
                            override fun onFailure(call: Call<GsonAddDataResult>, t: Throwable) {
                                TipsUtil.showFailure()
                            }

                            override fun onResponse(call: Call<GsonAddDataResult>, response: Response<GsonAddDataResult>) {
                                try {
                                    if (RetrofitHelper.isSuccess(response)) {
                                        ToastUtils.showShort("上传成功")
                                        val url = response.body()!!.url
                                        if (!url.isNullOrEmpty()) {
                                            DialogUtils.showWeb(
                                                this@BloodSugarActivity,
                                                url,
                                            )
                                        }
                                    }
                                } catch (e: Exception) {
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                }
                            }
                        })
                }
            }
        }
        // Connects only after the listener above is assigned.
        client2?.connect(mac)
    }

    override fun onResume() {
        super.onResume()
        // keepScreen on each resume pairs with releaseScreen at the end of onDestroy.
        keepScreen()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scan and a rescan still pending stop with the screen
        bleScanning?.scanLeDeviceStop()
        // Must follow the stop, otherwise a queued rescan could start scanning again on a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null)
        // Both clients are closed. Whichever one was never made is null and skipped.
        client?.close(true)
        client2?.close(true)
        releaseScreen()
    }
}
