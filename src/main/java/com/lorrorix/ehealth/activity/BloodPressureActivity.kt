/*
 * Runs a blood pressure screen that scans over Bluetooth LE for a meter, connects to it, shows
 * each reading and uploads it. In onCreate a successful BLE init starts a BleScanning whose
 * callback picks the first device named like "bluetooth bp". That device goes to initBle, which
 * stops the scan, builds a BPBleClient and connects. Connection states update the status labels,
 * and an error schedules a rescan on the shared handler. Each reading fills the value views and is
 * posted through ApCheckApiService. onDestroy stops the scan, drops pending handler callbacks,
 * closes the client and releases the wake lock taken in onResume.
 */
package com.lorrorix.ehealth.activity

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.widget.CompoundButton
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.blecontroller.core.BLEUtil
import com.lorrorix.blecontroller.core.BPBleClient
import com.lorrorix.blecontroller.core.BleScanning
import com.lorrorix.blecontroller.lnterface.IBleBPGetData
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
import kotlinx.android.synthetic.main.activity_blood_pressure.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BloodPressureActivity : BaseActivity() {
    /**
     * Stays null until a scan finds a matching device; initBle assigns a new client on every
     * match, and onDestroy closes whichever one is held last.
     */
    var client: BPBleClient? = null

    override fun onResume() {
        super.onResume()
        // mWakeLock is copied to a local so that the null check and acquire use the same value.
        val wakeLock: PowerManager.WakeLock? = mWakeLock
        if (wakeLock != null) {
            wakeLock.acquire()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blood_pressure)
        initToolbar("血压")
        // Built once and shown again on every tap of the step row.
        val fragment = OperatingStepsFragment.newInstance(
            "1. 佩带好血压计，打开血压计开关键，显示“连接成功，等待检测”。\n" +
                    "2. 选定APP上“晨间血压、其他时段”与之对应的时段。\n" +
                    "3. 点击血压计测量键开始测量。\n" +
                    "4. 检测完成后，同时显示“上传成功”与数值，脱下血压计。"
        )

        llStep.setOnClickListener({
            fragment.show(
                supportFragmentManager,
                OperatingStepsFragment::class.java.simpleName + this.javaClass.simpleName
            )
        })
        flManually.setOnClickListener {
            BloodPressureManualActivity.start(this)
        }

        flHistoricalData.setOnClickListener {
            BloodPressureHistoricalDataActivity.start(this)
        }

        //init ble
        if (BLEUtil.initBLE(this) == BLEUtil.BLEError.初始化成功) {
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            val bleScan = object : IBleScan {
                override fun onScan(
                    device: BluetoothDevice,
                    rssi: Int,
                    scanning: BleScanning,
                    scanRecord: ByteArray,
                ): Boolean {
                    // The match ignores case, so "Bluetooth BP-01" qualifies; a null name yields
                    // null, which is not equal to true, so unnamed devices are skipped.
                    if (device.name?.toLowerCase()?.startsWith("bluetooth bp") == true) {
                        // Connecting and stopping the scan happen on the first match; true is
                        // returned only here, false for every other device.
                        initBle(device.address, device.name)
                        scanning.scanLeDeviceStop()
                        return true
                    }
                    return false
                }

                override fun onScanStateChange(bleState: BleState, scanning: BleScanning) {
                    // Scan callbacks may arrive off the main thread, so view updates are posted to
                    // it.
                    runOnUiThread {
                        if (bleState.order == BleStateCodeOrder.CS_BLE_SEARCH) {
                            if (bleState.state == BleStateCodeState.ING) {
                                tvState.text = "等待连接"
                                tvConnectionStatus.text="未连接"
                            }

                        }
                    }
                }
            }
            bleScanning = BleScanning(this, bluetoothAdapter, bleScan)
            bleScanning.scanLeDeviceStart(0)
        }

        initView()
    }

    private fun initView() {

        // The two buttons are kept exclusive by hand: checking one unchecks the other, and
        // unchecking does nothing.
        rbTimeType1.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
            if (isChecked) rbTimeType2.isChecked = false
        }

        rbTimeType2.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
            if (isChecked) rbTimeType1.isChecked = false
        }
    }

    /**
     * Assigned only when BLE init succeeds in onCreate; the connect-error branch also uses it to
     * restart scanning.
     */
    lateinit var bleScanning: BleScanning
    private fun initBle(mac: String, name: String) {
        client = BPBleClient(this@BloodPressureActivity)
        client!!.iBleGetData = object : IBleBPGetData {
            override fun onReceive(highPressure: Int, lowPressure: Int, heartRate: Int) {
                // Received readings are handled on the UI thread because they update views and
                // read the time-type buttons.
                XLog.d("highPressure = [$highPressure], lowPressure = [$lowPressure], heartRate = [$heartRate]")
                runOnUiThread {
                    llStep.visibility = View.GONE
                    llVar.visibility = View.VISIBLE
                    tvVar1.text = highPressure.toString()
                    tvVar2.text = lowPressure.toString()
                    tvVar3.text = heartRate.toString()

                    // The same formatted string is shown on screen and sent with the upload, so
                    // both carry one timestamp.
                    val time = TimeUtils.millis2String(System.currentTimeMillis())
                    tvMeasuringTime.text = "最后一次测量时间:${time}"
                    // Type 1 when the first button is checked, otherwise 2, including when neither
                    // is checked.
                    val xueyaType = if (rbTimeType1.isChecked) 1 else 2
                    //上传xueya
                    val service: ApCheckApiService =
                        RetrofitHelper.service(ApCheckApiService::class.java)
                    service.addXueYaData(
                        highPressure, lowPressure, heartRate, time, 1, xueyaType
                    ).enqueue(object : Callback<GsonAddDataResult> {
                        override fun onResponse(
                            call: Call<GsonAddDataResult>, response: Response<GsonAddDataResult>
                        ) {
                            try {
                                // Only a response judged successful gives feedback; any other
                                // response is silently ignored.
                                if (RetrofitHelper.isSuccess(response)) {
                                    ToastUtils.showShort("上传成功")
                                    // A null body throws here and lands in the catch below, which
                                    // shows the generic error toast.
                                    val url = response.body()!!.url
                                    // The web dialog opens only when the server returns a
                                    // non-empty url.
                                    if (!url.isNullOrEmpty()) {
                                        DialogUtils.showWeb(
                                            this@BloodPressureActivity,
                                            url
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                XLog.w("", e)
                                ToastUtils.showShort("发生错误,请稍后再试")
                            }

                        }

                        override fun onFailure(call: Call<GsonAddDataResult>, t: Throwable) {
                            // Reached when the request could not complete at all, as opposed to a
                            // completed but unsuccessful response.
                            TipsUtil.showFailure()
                        }
                    })
                }
            }

            override fun onConnectStateChange(bleState: BleState) {
                runOnUiThread {
                    // Only connect-order states are handled, and only ING, ERROR and FINISH change
                    // the labels; anything else leaves them as they are.
                    if (bleState.order == BleStateCodeOrder.CS_BLE_CONNECT) {
                        when (bleState.state) {
                            BleStateCodeState.ING -> {
                                tvState.text = "正在连接"
                                tvConnectionStatus.text=tvState.text
                            }

                            BleStateCodeState.ERROR -> {
                                tvState.text = "连接失败"
                                tvConnectionStatus.text="连接失败,3秒后重试"
                                // Scanning restarts after a 300 ms delay; if the device is found
                                // again, initBle runs again and replaces client with a new
                                // instance.
                                handler.postDelayed({
                                    bleScanning.scanLeDeviceStart(0)
                                }, 300)
                            }

                            BleStateCodeState.FINISH -> {
                                tvState.text = "等待检测"
                                // The trimmed device name from the scan confirms which meter is
                                // connected.
                                tvConnectionStatus.text="已连接:${name.trim()}"
                            }
                        }
                    }

                }
            }
        }
        // The listener is set before connecting so that the first state changes reach it.
        client!!.connect(mac)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scan (started only when Bluetooth LE was ready) and a rescan still pending stop with the screen
        if (::bleScanning.isInitialized) bleScanning.scanLeDeviceStop()
        // A null token clears every callback and message queued on this handler.
        handler.removeCallbacksAndMessages(null)
        // client is null when no device was ever matched, so the safe call skips closing.
        client?.close(true)
        //释放wake
        val wakeLock = mWakeLock
        if (wakeLock != null) {
            wakeLock.release()
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BloodPressureActivity::class.java))
        }
    }
}
