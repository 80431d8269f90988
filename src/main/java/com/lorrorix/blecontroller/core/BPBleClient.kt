/*
 * Reads a Bluetooth LE blood-pressure monitor on top of BleBase. discoveredServices turns on
 * notifications for one fixed characteristic. transform picks out the systolic, diastolic and
 * heart-rate bytes by packet length and passes them to the IBleBPGetData listener. Connection
 * progress travels as BleState events through bleChangeState: each event goes to the listener,
 * then to a handler for the connect phase or the discovered-services phase. A discovery RESPONSE
 * becomes a connect FINISH, and failures and timeouts become BleState.newConnectError().
 * setiBleGetData must be called before any state or packet arrives, because the listener is
 * lateinit.
 */
package com.lorrorix.blecontroller.core

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context

import com.elvishew.xlog.XLog
import com.lorrorix.blecontroller.BLEINFO
import com.lorrorix.blecontroller.lnterface.IBleBPGetData
import com.lorrorix.blecontroller.state.BleState
import com.lorrorix.blecontroller.state.BleStateCodeOrder
import com.lorrorix.blecontroller.state.BleStateCodeState
import com.lorrorix.blecontroller.state.BleTimer
import com.lorrorix.blecontroller.util.BleStateUtil

import java.util.UUID

class BPBleClient(context: Context) : BleBase(context) {

    companion object {
        /**
         * 血压计的Service
         */
        var UUID_SERVICE: UUID = UUID
            .fromString("0000fff0-0000-1000-8000-00805f9b34fb")

        /**
         * 接受数据
         */
        var UUID_NOTIFY: UUID = UUID
            .fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Call this before connecting: reading the lateinit iBleGetData before it is set throws
     * UninitializedPropertyAccessException.
     */
    fun setiBleGetData(iBleGetData: IBleBPGetData) {
        this.iBleGetData = iBleGetData
    }

    /**
     * 接口函数
     */
    internal lateinit var iBleGetData: IBleBPGetData

    fun isConnected(): Boolean {
        return isConnect
    }

    override var bleinfo : BLEINFO? = null

    /**
     * close resets both timers together, while each phase's RESPONSE handler resets only its own
     * timer.
     */
    private val bleTimers: Array<BleTimer> =
        arrayOf(mConnectBleTimer, mDiscoverServiceBleTimer)

    /**
     * Clears mac and id on the existing BLEINFO but keeps the object; the next connect RESPONSE
     * replaces it with a new one.
     */
    override fun close(isReal: Boolean) {
        super.close(isReal)
        bleTimers.forEach {
            it.reset()
        }
        bleinfo?.mac = null
        bleinfo?.id = null
    }

    /**
     * Holds the last reported 8-byte reading; transform compares new readings against it and its
     * time to drop repeats.
     */
    data class Data (
        val highPressure: Int,//高压
        val lowPressur: Int,//低压
        val heartRate: Int,//心率
        val time: Long
    )

    var lastData: Data? = null

    /**
     * 数据转换
     */
    override fun transform(
        characteristic: BluetoothGattCharacteristic,
        buffer: ByteArray,
        mDataLen: Int
    ): Int {
        // Only lengths 21, 16 and 8 are decoded and any other length is ignored; every path
        // returns mDataLen unchanged. In all three layouts, bytes 3, 4 and 5 hold systolic,
        // diastolic and heart rate.
        when (mDataLen) {
            //软件做过判断值是否正确，一般会传两次
            in arrayOf(21, 16) -> {
                try {
                    val highPressure = byte2Int(buffer[3])//高压
                    val lowPressur = byte2Int(buffer[4])//低压
                    val heartRate = byte2Int(buffer[5])//心率
                    iBleGetData.onReceive(highPressure, lowPressur, heartRate)
                    XLog.d("高压:$highPressure" + ",低压:$lowPressur" + ",心率:$heartRate")
                } catch (e: Exception) {
                    XLog.w(e)
                }

            }
            8 -> {
                try {
                    val highPressure = byte2Int(buffer[3])//高压
                    val lowPressur = byte2Int(buffer[4])//低压
                    val heartRate = byte2Int(buffer[5])//心率
                    XLog.d("高压:$highPressure" + ",低压:$lowPressur" + ",心率:$heartRate")
                    // An identical reading within 5000 ms of the last reported one is dropped
                    // without updating lastData. So the window runs from the last report, not the last
                    // packet. Reported at 1000 ms, the same values at 5500 ms are dropped, and at
                    // 7000 ms they are reported again.
                    lastData?.apply {
                        // Inside apply lastData is known to be non-null, so the !! accesses below
                        // cannot fail on null.
                        val time = System.currentTimeMillis()
                        // 5秒内重复传来的相同数据不再上报
                        if (time - lastData!!.time <= 5000
                            && lastData!!.highPressure == highPressure
                            && lastData!!.lowPressur == lowPressur
                            && lastData!!.heartRate == heartRate
                        ) return mDataLen
                    }
                    // Storing the current time here starts a new 5000 ms window from this report.
                    lastData = Data(highPressure, lowPressur, heartRate, System.currentTimeMillis())
                    iBleGetData.onReceive(highPressure, lowPressur, heartRate)
                } catch (e: Exception) {
                    XLog.w(e)
                }
            }
        }
        return mDataLen
    }


    /**
     * 是数据返回
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        val buffer = characteristic.value
        // Logs the raw bytes at error level after the base class has handled the change.
        XLog.e("onCharacteristicChanged${formatByte(buffer)}")
    }

    /**
     * 处理蓝牙状态的改变
     */
    override fun bleChangeState(state: BleState) {
        // The listener notification is handed to mPoolCallBack before changeState runs on mPool.
        // Nested bleChangeState calls queue new tasks instead of recursing on the current stack.
        mPool.execute {
            mPoolCallBack.execute {
                iBleGetData.onConnectStateChange(state)
            }
            changeState(state)
        }
    }

    /**
     * 改变状态
     */
    private fun changeState(state: BleState) {
        XLog.i(BleStateUtil.getState(state))
        // States with any other order are only logged.
        when (state.order) {
            BleStateCodeOrder.CS_BLE_CONNECT -> changeStateConnect(state)
            BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES -> changeStateDiscoveredServices(state)
            else -> XLog.e("没有处理的命令")
        }
    }

    /**
     * 停止发现状态
     */
    private fun changeStateDiscoveredServices(state: BleState) {
        @Suppress("UNUSED_EXPRESSION")
        when (state.state) {
            BleStateCodeState.CANCEL -> {
                //手机发出disconnect后会回显为128 并且 断开
            }
            BleStateCodeState.ERROR -> {
                //手机自身问题 断开链接后会回显为133 开始关闭后会回显为257
            }
            BleStateCodeState.FAILURE -> {
                //程序发出 选择服务
            }
            BleStateCodeState.FINISH -> {
                //发现 停止后
            }
            BleStateCodeState.ING -> {
                //发现 开始后
            }
            BleStateCodeState.OUTAGES -> {
                //手机自身关闭
            }
            BleStateCodeState.RESPONSE -> {
                //发现 完成后
                mDiscoverServiceBleTimer.reset()
                bleChangeState(BleState(BleStateCodeOrder.CS_BLE_CONNECT, BleStateCodeState.FINISH))
            }
            BleStateCodeState.TIME_OUT -> {
                // A discovery timeout is sent on as a connect error instead of being handled here.
                bleChangeState(BleState.newConnectError())
            }
            else -> {
                XLog.e("没有处理的状态")
            }
        }
    }

    /**
     * 停止链接
     */
    private fun changeStateConnect(state: BleState) {
        @Suppress("UNUSED_EXPRESSION")
        when (state.state) {
            BleStateCodeState.CANCEL -> {
                //手机发出disconnect后会回显为128 并且 断开
            }
            // Of all the connect states, only ERROR calls close(true).
            BleStateCodeState.ERROR -> {
                //手机自身问题 断开链接后会回显为133 开始关闭后会回显为257
                close(true)
            }
            BleStateCodeState.FAILURE -> {
                //程序发出 开始链接
                bleChangeState(BleState.newConnectError())
            }
            BleStateCodeState.FINISH -> {
                //disconnect 停止链接
            }
            BleStateCodeState.ING -> {
                //connect 开始链接
            }
            BleStateCodeState.OUTAGES -> {
                //手机自身关闭
                bleChangeState(BleState.newConnectError())
            }
            // mBluetoothDevice must already be set, or the !! throws. isConnect becomes true here,
            // at the connect RESPONSE, before discovery finishes.
            BleStateCodeState.RESPONSE -> {
                //断开等待链接
                mConnectBleTimer.reset()
                bleinfo = BLEINFO()
                bleinfo!!.mac = mBluetoothDevice!!.address
                bleinfo!!.id = mBluetoothDevice!!.name
                isConnect = true
            }
            BleStateCodeState.TIME_OUT -> {
                bleChangeState(BleState.newConnectError())
            }
            else -> {
                XLog.e("没有处理的状态")
            }
        }
    }

    /**
     * Read results are ignored in this client.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
    }

    /**
     * 发现服务后开启数据通知
     */
    @Throws(InterruptedException::class)
    override fun discoveredServices(gatt: BluetoothGatt) {
        // Works from the mBluetoothGatt field; the gatt parameter is not used.
        if (mBluetoothGatt == null) {
            return
        }
        mBluetoothGattService = mBluetoothGatt?.getService(UUID_SERVICE)
        if (mBluetoothGattService == null) {
            XLog.e("mBluetoothGattService == null")
            return
        }

        val characteristic =
            mBluetoothGattService?.getCharacteristic(UUID_NOTIFY)//UUID_NOTIFY为接收数据的UUID
        val descriptor = characteristic
            ?.getDescriptor(BleBase.UUID_NOTIFICATION_DESCRIPTOR)
        if (descriptor != null) {
            // The descriptor value is set before it is written; if setting it fails, nothing is
            // written and no state is reported.
            if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                XLog.e("descriptor.setValue == 失敗")
                return
            }
            mBluetoothGatt?.writeDescriptor(descriptor)

            // The descriptor write is requested first and local notification is enabled after it;
            // if enabling fails, discovery stops without a RESPONSE.
            if (!mBluetoothGatt?.setCharacteristicNotification(characteristic, true)!!) {
                XLog.e("NOTIFY使能失败")
                return
            }
            // Blocks the calling thread for 500 ms before reporting success; an interrupt here
            // propagates as the declared InterruptedException.
            Thread.sleep(500)
            bleChangeState(BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES, BleStateCodeState.RESPONSE)
            return
        }
        // Reached when the characteristic or its notification descriptor is missing; no state
        // change is sent from this path.
        XLog.e("NOTIFY使能失败")
    }

}
