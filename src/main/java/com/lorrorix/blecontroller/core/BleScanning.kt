/*
 * Runs a repeating Bluetooth LE scan loop and reports found devices and scan state changes to the
 * IBleScan listener. The platform ScanCallback passes every single or batched result into the
 * legacy LeScanCallback, which calls iBleScan.onScan, so both scanner APIs report through one
 * path. scanLeDeviceStart replaces any earlier timeout, optionally arms a one-shot timeout and
 * starts a loop that stops and restarts the scanner every 15 seconds. scanLeDeviceStop and the
 * timeout both end in crazyScanStop, which nulls crazyScanTimer so a loop pass still running
 * returns before it restarts the scan.
 */
package com.lorrorix.blecontroller.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import com.elvishew.xlog.XLog
import com.lorrorix.blecontroller.lnterface.IBleScan
import com.lorrorix.blecontroller.state.BleState
import com.lorrorix.blecontroller.state.BleStateCodeOrder
import com.lorrorix.blecontroller.state.BleStateCodeState
import java.util.Timer
import java.util.TimerTask

class BleScanning(
    val context: Context,
    private val mBluetoothAdapter: BluetoothAdapter?,
    private val iBleScan: IBleScan?
) {
    private var scanTimer: Timer? = null
    /**
     * Repeating scan-loop timer. Null means the loop has been stopped, and the loop body checks
     * this after its sleep.
     */
    private var crazyScanTimer: Timer? = null
    private var mLEScanner: BluetoothLeScanner? = null
    private var mLeScanCallback: BluetoothAdapter.LeScanCallback? = null
    private var mScanCallback: ScanCallback? = null

    init {
        initCallBack()
    }

    private fun initCallBack() {
        mLeScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
            iBleScan?.onScan(device, rssi, this@BleScanning, scanRecord)
        }
        mScanCallback = object : ScanCallback() {
            override fun onScanResult(
                callbackType: Int,
                result: ScanResult
            ) {
                super.onScanResult(callbackType, result)
                // Unpacks the result into the legacy callback's arguments so results from the
                // newer API reach iBleScan.onScan the same way.
                mLeScanCallback?.onLeScan(result.device, result.rssi, result.scanRecord!!.bytes)
            }

            override fun onBatchScanResults(results: List<ScanResult>) {
                super.onBatchScanResults(results)
                for (result in results) {
                    mLeScanCallback?.onLeScan(result.device, result.rssi, result.scanRecord!!.bytes)
                }
            }

            // Failure is only reported here. The loop's next pass still calls startScan again.
            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                iBleScan?.onScanStateChange(
                    BleState(BleStateCodeOrder.CS_BLE_SEARCH, BleStateCodeState.FAILURE),
                    this@BleScanning
                )
            }
        }
    }

    fun scanLeDeviceStop() {
        scanTimer?.cancel()
        crazyScanStop()
    }

    fun scanLeDeviceStart(bleScanTimeOut: Int) {
        // Cancels the previous timeout so a second start does not leave an older timeout firing
        // partway through the new scan.
        scanTimer?.cancel()
        scanTimer = Timer()
        // A timeout of zero or less arms no timeout, so the loop runs until scanLeDeviceStop. With
        // 10000, FINISH is reported after 10 s and the loop is stopped.
        if (bleScanTimeOut > 0) {
            scanTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    iBleScan?.onScanStateChange(
                        BleState(BleStateCodeOrder.CS_BLE_SEARCH, BleStateCodeState.FINISH),
                        this@BleScanning
                    )
                    crazyScanStop()
                }
            }, bleScanTimeOut.toLong())
        }
        crazyScanStart()
    }

    private fun crazyScanStart() {
        XLog.e("BleManager.crazyScanStart()")
        crazyScanTimer?.cancel()
        XLog.e("crazyScanStart " + Build.VERSION_CODES.LOLLIPOP)
        mLEScanner = mBluetoothAdapter?.bluetoothLeScanner
        ArrayList<ScanFilter>().add(ScanFilter.Builder().build())
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build()
        // The first pass runs 1000 ms after start, then every 15000 ms, so at 1 s, 16 s, 31 s and
        // so on.
        crazyScanTimer = Timer()
        //loop
        crazyScanTimer!!.schedule(
            object : TimerTask() {
                override fun run() {
                    if (mLEScanner == null) {
                        return
                    }
                    try {
                        // Stops any scan still running from the previous pass, then waits one
                        // second before scanning again.
                        mLEScanner!!.stopScan(mScanCallback)
                        Thread.sleep(1000)
                        // Set to null when scanning was stopped during the sleep, so the scan is
                        // not restarted after a stop.
                        if (crazyScanTimer == null) {
                            return
                        }
                        var found = false
                        val bluetoothManager = context
                            .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                        val devices =
                            bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
                        // Devices already connected over GATT are passed to onScan with rssi 0 and
                        // no scan record. The scan restarts only when found ends false, which
                        // includes an empty device list.
                        for (dev in devices) {
                            found = iBleScan?.onScan(dev, 0, this@BleScanning)!!
                        }
                        if (!found) {
                            mLEScanner!!.startScan(null, scanSettings, mScanCallback)
                        }
                    } catch (e: Exception) {
                        // Catching here keeps an exception from ending the Timer thread, so later
                        // passes still run.
                        XLog.e("scanner exception", e)
                    }
                }
            }, 1000, 15000
        )
    }

    private fun crazyScanStop() {
        XLog.e("BleManager.crazyScanStop()")
        crazyScanTimer?.cancel()
        crazyScanTimer = null
        // When the newer scanner was obtained, it is stopped and the method returns. Otherwise the
        // legacy adapter stopLeScan is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mLEScanner != null) {
                try {
                    mLEScanner!!.stopScan(mScanCallback)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }
        }
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback)
        }
    }
}
