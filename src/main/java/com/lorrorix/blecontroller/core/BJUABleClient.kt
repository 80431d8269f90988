/*
 * Talks to a device over BLE as a BleBase subclass. Once connected, it turns on notifications for
 * characteristic fff4 of service fff0. It then decodes each notified frame into a timestamped
 * reading for the IBleBJUAGetData listener. Every state change goes through bleChangeState: the
 * listener gets it on mPoolCallBack and changeState gets it on mPool. A services response becomes
 * a connect FINISH, and a failed or timed-out connect becomes an ERROR that closes the link.
 * setiBleGetData must be called before connecting.
 */
package com.lorrorix.blecontroller.core

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import com.elvishew.xlog.XLog
import com.lorrorix.blecontroller.BLEINFO
import com.lorrorix.blecontroller.lnterface.IBleBJUAGetData
import com.lorrorix.blecontroller.state.BleState
import com.lorrorix.blecontroller.state.BleStateCodeOrder
import com.lorrorix.blecontroller.state.BleStateCodeState
import com.lorrorix.blecontroller.util.BleStateUtil
import java.util.UUID
import kotlin.math.pow

class BJUABleClient(context: Context) : BleBase(context) {
    companion object {
        var UUID_SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        var UUID_NOTIFY: UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb")
    }

    override var bleinfo: BLEINFO? = null

    /**
     * lateinit: a state change that arrives before setiBleGetData throws on mPool. In transform,
     * the same throw is caught and logged.
     */
    internal lateinit var iBleGetData: IBleBJUAGetData
    fun setiBleGetData(iBleGetData: IBleBJUAGetData) {
        this.iBleGetData = iBleGetData
    }

    /**
     * Built at construction from the timers BleBase owns, so close can stop both together.
     */
    private val bleTimers = arrayOf(mConnectBleTimer, mDiscoverServiceBleTimer)

    /**
     * Stops both timers after BleBase's own close. Only the fields of bleinfo are cleared; the
     * object itself is kept until the next connect replaces it.
     */
    override fun close(isReal: Boolean) {
        super.close(isReal)
        for (timer in bleTimers) {
            timer.reset()
        }
        bleinfo?.mac = null
        bleinfo?.id = null
    }

    /**
     * Only frames starting 06 51 are decoded; all others are ignored. A frame shorter than 12
     * bytes throws, and the throw is caught and logged. The return value is always mDataLen.
     */
    override fun transform(characteristic: BluetoothGattCharacteristic, buffer: ByteArray, mDataLen: Int): Int {
        try {
            if (buffer[0].toInt() == 0x06 && buffer[1].toInt() == 0x51) {
                // SFLOAT in bytes 10-11 (mol/L), ×1000 gives mmol/L
                val variable = byte2Int(buffer[10]) + (buffer[11].toInt() and 0x0F) * 256
                // The high nibble is a 4-bit signed exponent. Example: byte 10 read as 46 and byte
                // 11 = 0xC0 give exponent 12 → 12 − 16 = −4, so 46 × 10⁻⁴ × 1000 = 4.6.
                val exponent = (buffer[11].toInt() and 0xF0) / 16
                val result = variable * 10.0.pow(if (exponent < 8) exponent else exponent - 16) * 1000
                // Year is bytes 3–4, little-endian. Month, day, hour, minute and second are bytes
                // 5–9 in that order.
                iBleGetData.onReceive(
                    byte2Int(buffer[3]) + byte2Int(buffer[4]) * 256,
                    byte2Int(buffer[5]),
                    byte2Int(buffer[6]),
                    byte2Int(buffer[7]),
                    byte2Int(buffer[8]),
                    byte2Int(buffer[9]),
                    result
                )
            }
        } catch (e: Exception) {
            XLog.w(e)
        }
        return mDataLen
    }

    /**
     * Left empty: readings come only from notifications, so read results are dropped.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
    }

    /**
     * The listener and changeState run on different executors, so the order in which they see a
     * state is not fixed.
     */
    override fun bleChangeState(state: BleState) {
        mPool.execute {
            mPoolCallBack.execute {
                iBleGetData.onConnectStateChange(state)
            }
            changeState(state)
        }
    }

    /**
     * Only connect and discovered-services states are handled. Any other order is logged as
     * unhandled.
     */
    private fun changeState(state: BleState) {
        XLog.i(BleStateUtil.getState(state))
        when (state.order) {
            BleStateCodeOrder.CS_BLE_CONNECT -> changeStateConnect(state)
            BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES -> changeStateDiscoveredServices(state)
            else -> XLog.e("没有处理的命令")
        }
    }

    /**
     * RESPONSE re-enters bleChangeState with connect FINISH. That step only reaches the listener,
     * because changeStateConnect ignores FINISH. TIME_OUT goes through the connect error path and
     * ends in close(true).
     */
    private fun changeStateDiscoveredServices(state: BleState) {
        when (state.state) {
            BleStateCodeState.RESPONSE -> {
                mDiscoverServiceBleTimer.reset()
                bleChangeState(BleState(BleStateCodeOrder.CS_BLE_CONNECT, BleStateCodeState.FINISH))
            }
            BleStateCodeState.TIME_OUT -> bleChangeState(BleState.newConnectError())
            else -> {
            }
        }
    }

    /**
     * RESPONSE stores the device's address and name. It throws if mBluetoothDevice is null.
     * FAILURE, TIME_OUT and OUTAGES are turned into ERROR, so the listener hears two states before
     * close(true) runs.
     */
    private fun changeStateConnect(state: BleState) {
        when (state.state) {
            BleStateCodeState.RESPONSE -> {
                mConnectBleTimer.reset()
                bleinfo = BLEINFO()
                bleinfo!!.mac = mBluetoothDevice!!.address
                bleinfo!!.id = mBluetoothDevice!!.name
                isConnect = true
            }
            BleStateCodeState.FAILURE, BleStateCodeState.TIME_OUT, BleStateCodeState.OUTAGES ->
                bleChangeState(BleState.newConnectError())
            BleStateCodeState.ERROR -> close(true)
            else -> {
            }
        }
    }

    /**
     * Uses mBluetoothGatt, not the gatt argument; if mBluetoothGatt is null nothing happens. Every
     * failure only logs and returns, without reporting any state.
     */
    override fun discoveredServices(gatt: BluetoothGatt) {
        if (mBluetoothGatt == null) {
            return
        }
        mBluetoothGattService = mBluetoothGatt?.getService(UUID_SERVICE)
        if (mBluetoothGattService == null) {
            XLog.e("mBluetoothGattService == null")
            return
        }
        val characteristic = mBluetoothGattService?.getCharacteristic(UUID_NOTIFY)
        val descriptor = characteristic?.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR)
        if (descriptor == null || !descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            XLog.e("NOTIFY使能失败")
            return
        }
        // The descriptor write is queued first. The notification flag is then set locally on the
        // same characteristic.
        mBluetoothGatt?.writeDescriptor(descriptor)
        if (mBluetoothGatt?.setCharacteristicNotification(characteristic, true) != true) {
            XLog.e("NOTIFY使能失败")
            return
        }
        // Blocks the calling thread for half a second before services are reported as ready.
        Thread.sleep(500)
        bleChangeState(BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES, BleStateCodeState.RESPONSE)
    }
}
