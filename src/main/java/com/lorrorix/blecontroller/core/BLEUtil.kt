/*
 * Checks the Android version, then the BLE hardware feature, then the adapter state, and returns
 * the first problem found as a BLEError. If Bluetooth is off, it tries to switch it on.
 */
package com.lorrorix.blecontroller.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object BLEUtil {

    /**
     * Result codes of initBLE; only 初始化成功 means BLE is ready to use.
     */
    enum class BLEError {
        初始化成功,
        硬件不支持,
        蓝牙未开,
        系统版本不支持
    }

    /**
     * 初始化蓝牙，返回初始化结果
     */
    fun initBLE(context: Context): BLEError {
        val mBluetoothAdapter: BluetoothAdapter?
//判断是否是四点三以上 ，如果不是不支持ble
        if (Build.VERSION.SDK_INT < 18) {
            println("系统版本不支持")
            return BLEError.系统版本不支持
        }
//判断手机是否不支持蓝牙4.0
        if (!context.packageManager
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        ) {
            println("硬件不支持")
            return BLEError.硬件不支持
        }
//  获得蓝牙管理器
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter
        //判断是否开启蓝牙，未开启时尝试自动打开
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled) {
            println("蓝牙未开")
            // enable() only starts switching the adapter on, so success is returned only when
            // the adapter is already on once it returns.
            if (mBluetoothAdapter?.enable() == true && mBluetoothAdapter.isEnabled) {
                println("自动打开蓝牙成功")
                return BLEError.初始化成功
            }
            return BLEError.蓝牙未开
        }

        return BLEError.初始化成功
    }
}
