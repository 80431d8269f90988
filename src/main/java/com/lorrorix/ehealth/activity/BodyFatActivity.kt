/*
 * Connects to a Bluetooth body-fat scale, shows each new weight and body-fat reading, and uploads
 * it to the server. onCreate starts a BLE scan and, at the same time, fetches the user's profile
 * into a Realm RConifg record. The scan callback chooses BFBleNewClient or BFBleClient by device
 * name and passes the device to initBleNew or initBle. Each client reports connection state and
 * readings through IBleBFGetData; readings go through calculationOfBodyFat, which needs the stored
 * height, birth date and sex, and are then posted with addTiZhiData. The shared data field drops
 * repeated readings from either client, and onDestroy stops the scan, any pending rescan and both
 * clients.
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
import com.lorrorix.blecontroller.core.BFBleClient
import com.lorrorix.blecontroller.core.BFBleNewClient
import com.lorrorix.blecontroller.core.BLEUtil
import com.lorrorix.blecontroller.core.BleScanning
import com.lorrorix.blecontroller.lnterface.IBleBFGetData
import com.lorrorix.blecontroller.lnterface.IBleScan
import com.lorrorix.blecontroller.state.BleState
import com.lorrorix.blecontroller.state.BleStateCodeOrder
import com.lorrorix.blecontroller.state.BleStateCodeState
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.OperatingStepsFragment
import com.lorrorix.ehealth.realm.RConifg
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiMyInfo
import com.lorrorix.ehealth.retrofit.entity.GsonAddDataResult
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.DialogUtils
import com.lorrorix.ehealth.utils.TipsUtil
import com.norveto.ppscale.business.device.PPUnitType
import com.norveto.ppscale.vo.PPBodyFatModel
import com.norveto.ppscale.vo.PPDeviceModel
import com.norveto.ppscale.vo.PPUserGender
import com.norveto.ppscale.vo.PPUserModel
import io.realm.Realm
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_body_fat.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 体脂
 */
class BodyFatActivity : BaseActivity() {
    /**
     * The screen-keeping turned on here is undone only in onDestroy, not when the activity pauses.
     */
    override fun onResume() {
        super.onResume()
        keepScreen()
    }

    /**
     * Holds the last reading: weight in hundredths of a kilogram, as the display divides it by
     * 100, and the raw impedance the scale reports.
     */
    data class Data(val weight: Int, val impedance: Int)

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BodyFatActivity::class.java))
        }
    }

    /**
     * Kept in a field so onDestroy can stop the scan and initBle's ERROR branch can restart it.
     */
    var bleScanning: BleScanning? = null
    /**
     * Set by initBle and closed in onDestroy.
     */
    var client: BFBleClient? = null
    /**
     * Set by initBleNew and closed in onDestroy.
     */
    var clientNew: BFBleNewClient? = null
    /**
     * Shared by both clients' onReceive; a notification with the same weight and impedance as this
     * one is ignored, so one reading is shown and uploaded only once.
     */
    var data: Data? = null
    /**
     * A connection starts only while this is false; initBle's ERROR branch sets it back to false
     * before scanning again.
     */
    var isConnect = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_body_fat)

        initToolbar("体脂")
        // Built once here and shown again on every tap of llStep.
        val operatingSteps = OperatingStepsFragment.newInstance(
            """1. 轻触体脂秤至秤亮屏，APP显示“连接成功，等待检测”。
2. 光脚站在体脂秤上3秒后测量完成。
3. 显示屏上显示检测结果，同时APP显示“上传成功”与数值，离开体脂秤。"""
        )
        // The tag joins the fragment and activity class names, so every tap uses the same tag.
        llStep.setOnClickListener {
            operatingSteps.show(
                supportFragmentManager,
                OperatingStepsFragment::class.java.simpleName + javaClass.simpleName
            )
        }
        flManually.setOnClickListener {
            BodyFatManualActivity.start(this, null)
        }
        flHistoricalData.setOnClickListener {
            BodyFatHistoricalDataActivity.start(this)
        }

        // Scanning and connecting happen only when initBLE reports success; otherwise the profile
        // is still fetched, but no readings ever arrive.
        if (BLEUtil.initBLE(this) == BLEUtil.BLEError.初始化成功) {
            val bluetoothManager: BluetoothManager =
                getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bleScanning = BleScanning(this, bluetoothManager.adapter, object : IBleScan {


                override fun onScan(
                    device: BluetoothDevice,
                    rssi: Int,
                    scanning: BleScanning,
                    scanRecord: ByteArray
                ): Boolean {
                    // Scales named "Health Scale" (any case) go to BFBleNewClient with hasRegister
                    // always true. Names starting with "ls" go to BFBleClient. Any other device
                    // gets false.
                    if (device.name?.equals("Health Scale", true) == true) {
                        scanning.scanLeDeviceStop()
                        // The scan is stopped before the connection is attempted, and the
                        // connection starts only while isConnect is false.
                        if (!isConnect) initBleNew(device.address, device.name, true, scanRecord)
                        return true
                    }
                    if (device.name?.toLowerCase(Locale.getDefault())?.startsWith("ls") == true) {
                        var hasRegister = false
                        try {
                            // hasRegister is true only when byte 22 of the scan record equals 1. A
                            // shorter record throws here, is logged, and leaves hasRegister false.
                            if (scanRecord[22].toInt() == 1) hasRegister = true
                        } catch (e: Exception) {
                            XLog.w("scan old device", e)
                        }
                        scanning.scanLeDeviceStop()
                        if (!isConnect) initBle(device.address, device.name, hasRegister, scanRecord)
                        return true
                    }

                    return false
                }

                override fun onScanStateChange(bleState: BleState, scanning: BleScanning) {
                    runOnUiThread {
                        when (bleState.order) {
                            BleStateCodeOrder.CS_BLE_SEARCH -> {
                                when (bleState.state) {
                                    BleStateCodeState.ING -> {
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
        // The profile fetch runs alongside the scan; a network failure shows a tip and closes the
        // screen.
        RetrofitHelper.service(ApiMineService::class.java).getMyInfo().enqueue(object :
            Callback<ApiMyInfo> {
            override fun onFailure(call: Call<ApiMyInfo>?, t: Throwable?) {
                TipsUtil.showFailure()
                finish()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiMyInfo>?, response: Response<ApiMyInfo>?) {
                try {
                    // A null response or body throws here, as does a missing infoJson or birth
                    // below; all of these land in the catch, which shows a toast and finishes the
                    // activity.
                    val info: ApiMyInfo = response!!.body()!!
                    if (info.type) {
                        // Updates the first RConifg row, creating one when none exists, then
                        // closes the Realm instance opened by getDefaultInstance.
                        Realm.getDefaultInstance().apply {
                            executeTransaction {
                                val conifg = it.where(RConifg::class.java).findFirst()
                                    ?: it.createObject(RConifg::class.java)
                                conifg.birth = info.infoJson!!.birth!!
                                conifg.height = info.infoJson!!.height
                                // A missing sex defaults to 1, which calculationOfBodyFat treats
                                // as male.
                                conifg.sex = info.infoJson?.sex ?: 1
                            }
                            close()
                        }
                    } else {
                        // When type is false, only the server message is shown and the activity
                        // stays open.
                        ToastUtils.showShort("${info.msg}")
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    finish()
                }
            }

        })
    }

    /**
     * Creates the client for devices whose names start with "ls", wires its data and state
     * callbacks, and then connects; its ERROR state sends control back to the scan.
     */
    private fun initBle(mac: String, name: String, hasRegister: Boolean, scanRecord: ByteArray) {
        client = BFBleClient(this, hasRegister, scanRecord)
        client?.setiBleGetData(
            object : IBleBFGetData {
                override fun onReceive(weight: Int, impedance: Int) {
                    // Both fields must match the last reading to skip it; a new weight with the
                    // same impedance still counts as a new reading.
                    if (data?.weight == weight && data?.impedance == impedance) return
                    data = Data(weight, impedance)
                    XLog.e("sora weight = [${weight}], impedance = [${impedance}]")
                    runOnUiThread {
                        llStep.visibility = View.GONE
                        llVar.visibility = View.VISIBLE
                        // Weight is in hundredths of a kilogram: 6543 becomes 65.43 and shows as
                        // "65.43".
                        tvVar1.text = String.format("%1.2f", (weight * 1.0F / 100))
                        val bodyFat =
                            calculationOfBodyFat(mac, impedance, weight * 1.0F / 100)
                        tvVar2.text = String.format("%1.2f", bodyFat)
                        val time = TimeUtils.millis2String(System.currentTimeMillis())
                        tvMeasuringTime.text = "最后一次测量时间:$time"

                        // Uploads the weight as the displayed two-decimal text, the body fat as
                        // the full Double string, the current time and the constant 1.
                        RetrofitHelper.service(ApCheckApiService::class.java)
                            .addTiZhiData(
                                tvVar1.text.toString(),
                                bodyFat.toString(),
                                time,
                                1
                            )
                            .enqueue(object : Callback<GsonAddDataResult> {
                                override fun onResponse(
                                    call: Call<GsonAddDataResult>,
                                    response: Response<GsonAddDataResult>
                                ) {
                                    // The status texts switch to complete on any HTTP response,
                                    // before the success check.
                                    tvState.text = "测量完成"
                                    tvConnectionStatus.text = "测量完成"
                                    tv_connection_subscribe.text = "测量完成"
                                    try {
                                        if (RetrofitHelper.isSuccess(response)) {
                                            ToastUtils.showShort("上传成功")
                                            // A non-empty url in a successful response opens it in
                                            // a web dialog.
                                            val url = response.body()?.url
                                            if (url != null && url.isNotEmpty()) {
                                                DialogUtils.showWeb(this@BodyFatActivity, url)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        XLog.w("", e)
                                        ToastUtils.showShort("发生错误,请稍后再试")
                                    }
                                }

                                override fun onFailure(
                                    call: Call<GsonAddDataResult>,
                                    t: Throwable
                                ) {
                                    // On failure only a tip is shown; data stays set, so the same
                                    // reading from the scale is not uploaded again.
                                    TipsUtil.showFailure()
                                }
                            })
                    }
                }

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
                                        // The device name is trimmed before it is shown after the
                                        // success prefix.
                                        tvConnectionStatus.text = "连接成功:" + name.trim()
                                        tv_connection_subscribe.text = "请保持手机与设备不要断开！"
                                    }
                                    BleStateCodeState.FAILURE -> {
                                    }
                                    // Resets isConnect and schedules a new scan through handler,
                                    // so the next matching onScan can connect again; onDestroy
                                    // removes the pending post.
                                    BleStateCodeState.ERROR -> {
                                        tvState.text = "连接失败"
                                        isConnect = false
                                        tvConnectionStatus.text = "连接失败,3秒后重试"
                                        handler.postDelayed({
                                            bleScanning?.scanLeDeviceStart(0)
                                        }, 300)
                                    }
                                }
                            }
                        }
                    }
                }
            })
        // The callbacks are attached before connect is called.
        client?.connect(mac)
    }

    /**
     * Handles "Health Scale" devices the same way as initBle, with two differences: readings use
     * the library body-fat percentage (isNew true), and the ERROR state does not trigger a rescan.
     */
    private fun initBleNew(mac: String, name: String, hasRegister: Boolean, scanRecord: ByteArray) {
        clientNew = BFBleNewClient(this, hasRegister, scanRecord)
        clientNew?.setiBleGetData(
            object : IBleBFGetData {
                override fun onReceive(weight: Int, impedance: Int) {
                    if (data?.weight == weight && data?.impedance == impedance) return
                    data = Data(weight, impedance)
                    XLog.e("sora weight = [${weight}], impedance = [${impedance}]")
                    runOnUiThread {
                        llStep.visibility = View.GONE
                        llVar.visibility = View.VISIBLE
                        tvVar1.text = String.format("%1.2f", (weight * 1.0F / 100))
                        val bodyFat =
                            calculationOfBodyFat(mac, impedance, weight * 1.0F / 100, true)
                        tvVar2.text = String.format("%1.2f", bodyFat)
                        val time = TimeUtils.millis2String(System.currentTimeMillis())
                        tvMeasuringTime.text = "最后一次测量时间:$time"

                        RetrofitHelper.service(ApCheckApiService::class.java)
                            .addTiZhiData(
                                tvVar1.text.toString(),
                                bodyFat.toString(),
                                time,
                                1
                            )
                            .enqueue(object : Callback<GsonAddDataResult> {
                                override fun onResponse(
                                    call: Call<GsonAddDataResult>,
                                    response: Response<GsonAddDataResult>
                                ) {
                                    tvState.text = "测量完成"
                                    tvConnectionStatus.text = "测量完成"
                                    tv_connection_subscribe.text = "测量完成"
                                    try {
                                        if (RetrofitHelper.isSuccess(response)) {
                                            ToastUtils.showShort("上传成功")
                                            val url = response.body()?.url
                                            if (url != null && url.isNotEmpty()) {
                                                DialogUtils.showWeb(this@BodyFatActivity, url)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        XLog.w("", e)
                                        ToastUtils.showShort("发生错误,请稍后再试")
                                    }
                                }

                                override fun onFailure(
                                    call: Call<GsonAddDataResult>,
                                    t: Throwable
                                ) {
                                    TipsUtil.showFailure()
                                }
                            })
                    }
                }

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
                                        tvConnectionStatus.text = "连接成功:" + name.trim()
                                        tv_connection_subscribe.text = "请保持手机与设备不要断开！"
                                    }
                                    BleStateCodeState.FAILURE -> {
                                    }
                                    BleStateCodeState.ERROR -> {
                                    }
                                }
                            }
                        }
                    }
                }
            })
        clientNew?.connect(mac)
    }

    /**
     * 计算体脂
     */
    private fun calculationOfBodyFat(
        mac: String,
        impedance: Int,
        weight: Float,
        isNew: Boolean = false
    ): Double {
        // Height, birth and sex here are the fields that the getMyInfo response writes into
        // RConifg; a reading that arrives before that write may see stale or empty values.
        val conifg = RConifg.clone()
        // A height of zero returns 0.0 before the birth date is parsed.
        if (conifg.height == 0) return 0.0
        // Height is stored in centimetres and converted to metres for the formula: 170 becomes
        // 1.70.
        val height = conifg.height * 1.0F / 100
        val birth = conifg.birth
        // The birth string must be in yyyy-MM-dd form for getAge to receive a usable date.
        val date = TimeUtils.string2Date(birth, SimpleDateFormat("yyyy-MM-dd"))
        val age = getAge(date)

        XLog.d(
            "impedance = [${impedance}], weight = [${weight}], height = [${height}]," +
                    "age = [${age}]"
        )
        // A zero impedance or a zero age gives 0.0, which keeps both out of the divisions in the
        // formula.
        return if (impedance != 0 && age != 0) {
            // The library user model takes the height in centimetres, unlike the local formula,
            // which uses metres.
            val ppUserModel: PPUserModel = PPUserModel.Builder()
                .setSex(if (conifg.sex == 1) PPUserGender.PPUserGenderMale else PPUserGender.PPUserGenderFemale)
                .setHeight(conifg.height)
                .setAge(age).build()
            // The device model is always named "Health Scale", whichever client produced the
            // reading.
            val ppDeviceModel = PPDeviceModel(mac, "Health Scale")
            val model =
                PPBodyFatModel(weight.toDouble(), impedance, ppUserModel, ppDeviceModel, PPUnitType.Unit_KG)
            XLog.e("sora test : ${model}")
            // With isNew false, the local formula uses height in metres, weight in kilograms, the
            // raw impedance and age in whole years.
            if (isNew)
                model.ppBodyfatPercentage
            else
                60.3 - (486583 *  height *  height / weight / impedance)  + (9.146 * weight / height / height / impedance) - (251.193 * height / weight / age) + (1625303.0 / impedance / impedance) - (0.0139 * impedance) + (0.059875 * age)
        } else {
            0.0
        }
    }

    /**
     * Counts full years between birthDay and now, subtracting one when this year's birthday is
     * still ahead.
     */
    fun getAge(birthDay: Date): Int {
        val cal = Calendar.getInstance()
        if (cal.before(birthDay)) return 0
        val yearNow = cal.get(Calendar.YEAR)
        val monthNow = cal.get(Calendar.MONTH)
        val dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH)

        // The same Calendar is reused: the current fields are read first, then it is moved to the
        // birth date.
        cal.time = birthDay

        val yearBirth = cal.get(Calendar.YEAR)
        val monthBirth = cal.get(Calendar.MONTH)
        val dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH)

        // Starts from the year difference, which the month and day checks below reduce by one when
        // needed.
        var age = yearNow - yearBirth

        // Example: a year difference of 30, the same month, today on day 10 and a birthday on day
        // 20 gives 29; an earlier current month also gives 29, and a later one keeps 30.
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) age--
            } else age--
        }

        return age
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scan and a rescan still pending stop with the screen
        bleScanning?.scanLeDeviceStop()
        // Removes a rescan still waiting from initBle's ERROR branch, so it does not run after the
        // screen is gone.
        handler.removeCallbacksAndMessages(null)
        client?.close(true)

        clientNew?.close(true)
        releaseScreen()
    }
}
