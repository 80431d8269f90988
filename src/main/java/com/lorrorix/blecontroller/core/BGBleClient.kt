/*
 * Connects to a BLE device, enables notifications on a fixed service's notify characteristic, and
 * decodes each incoming frame into readings for an IBleBGGetData listener. Each state change goes
 * through bleChangeState, which queues work on mPool: the listener is told the state, and
 * changeState routes it by order to the connect or discovered-services handler. Those handlers may
 * call bleChangeState again, so one event can start a chain of states. setiBleGetData must be
 * called before any frame or state arrives, because the listener is lateinit. close resets both
 * timers and clears the stored address and name.
 */
package com.lorrorix.blecontroller.core

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import com.elvishew.xlog.XLog
import com.lorrorix.blecontroller.BLEINFO
import com.lorrorix.blecontroller.lnterface.IBleBGGetData
import com.lorrorix.blecontroller.state.BleState
import com.lorrorix.blecontroller.state.BleStateCodeOrder
import com.lorrorix.blecontroller.state.BleStateCodeState
import com.lorrorix.blecontroller.state.BleTimer
import com.lorrorix.blecontroller.util.BleStateUtil
import java.util.UUID
import kotlin.math.pow

class BGBleClient(context: Context) : BleBase(context) {
    override var bleinfo: BLEINFO? = null

    companion object {
        /**
         * Both are 16-bit UUIDs expanded on the standard Bluetooth base UUID: fff0 is the service
         * and fff4 its notify characteristic.
         */
        var UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        var UUID_NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb")

    }

    /**
     * Reading this before setiBleGetData throws UninitializedPropertyAccessException. In
     * transform, that exception is caught and logged.
     */
    internal lateinit var iBleGetData: IBleBGGetData

    val isConnected: Boolean
        get() = isConnect

    /**
     * Holds the base class's connect and discovery timers, so that close can reset each of them.
     */
    private val bleTimers = arrayOf<BleTimer>(mConnectBleTimer, mDiscoverServiceBleTimer)

    fun setiBleGetData(iBleGetData: IBleBGGetData) {
        this.iBleGetData = iBleGetData
    }


    /**
     * Clears mac and id but keeps the BLEINFO object. A later connect RESPONSE replaces it with a
     * new one.
     */
    override fun close(isReal: Boolean) {
        super.close(isReal)

        for (bleTimer: BleTimer in bleTimers) {
            bleTimer.reset()

        }

        bleinfo?.mac = null
        bleinfo?.id = null

    }

    /**
     * Frames must start 0x06 0x41. buffer is the whole 1024-byte receive buffer, so bytes up to 11
     * of a shorter frame are read from earlier data instead of throwing. mDataLen is returned
     * whatever the header, so every buffer counts as consumed.
     */
    override fun transform(characteristic: BluetoothGattCharacteristic, buffer: ByteArray, mDataLen: Int): Int {
        try {
            // Both header bytes are below 0x80, so comparing the signed toInt() values is correct.
            if (buffer[0].toInt() == 0x06 && buffer[1].toInt() == 0x41) {
                // Byte 10 and the low nibble of byte 11 hold the mantissa, the high nibble of byte 11 the exponent
                val variable =
                    byte2Int(buffer[10]) + (byte2Int(((buffer[11].toInt() and 0x0F).toByte()))) * 256
                XLog.d("variable:" + variable)
                val exponent = (byte2Int(((buffer[11].toInt() and 0xF0).toByte()))) / 16
                XLog.d("variable:" + exponent)
                // The exponent nibble is signed: 8 to 15 stand for -8 to -1. Example: byte 10 =
                // 0x34, byte 11 = 0xD2 gives mantissa 52 + 2*256 = 564 and exponent -3, so
                // result = 564 * 10^-3 * 1000 = 564.0.
                val pow = 10.0.pow((if (exponent < 8) exponent else exponent - 16).toDouble())
                // Multiplying by 1000 scales the decoded number. With exponent 0 and mantissa 5,
                // result is 5000.0.
                val result = variable * pow * 1000
                XLog.d("variable:" + variable)

                // Bytes 3 and 4 form a little-endian 16-bit value. Example: 0x10, 0x01 gives 16 +
                // 1*256 = 272. Bytes 5 to 9 are passed one each, followed by the decoded result.
                iBleGetData.onReceive(byte2Int(buffer[3]) + byte2Int(buffer[4]) * 256, byte2Int(buffer[5]), byte2Int(buffer[6]), byte2Int(buffer[7]), byte2Int(buffer[8]), byte2Int(buffer[9]), result)


            }
        } catch (e: java.lang.Exception) {
            // Every exception here, including one thrown by the listener, is logged and swallowed,
            // so a bad frame never stops the receive path.
            XLog.w(e)
        }
        return mDataLen
    }

    /**
     * Only logs the raw value after the base handling runs.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        super.onCharacteristicChanged(gatt, characteristic)

        val data = characteristic.value
        XLog.e("onCharacteristicChanged" + formatByte(data))

    }

    /**
     * The empty body skips the base implementation, so characteristic reads are ignored.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
    }


    /**
     * The listener call is handed to mPoolCallBack rather than made inline. The state handling
     * then continues in the mPool task.
     */
    public override fun bleChangeState(state: BleState) {
        val runnable: Runnable = Runnable {
            mPoolCallBack.execute {
                iBleGetData.onConnectStateChange(state)
            }

            changeState(state)
        }
        mPool.execute(runnable)

    }

    private fun changeState(state: BleState) {
        XLog.i(BleStateUtil.getState(state))

        // Only the connect and discovered-services orders are handled. Any other order is just
        // logged.
        when (state.order) {
            BleStateCodeOrder.CS_BLE_CONNECT -> changeStateConnect(state)

            BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES -> changeStateDiscoveredServices(state)

            else -> XLog.e("没有处理的命令")
        }
    }


    private fun changeStateDiscoveredServices(state: BleState) {
        when (state.state) {
            BleStateCodeState.FAILURE, BleStateCodeState.CANCEL -> {
            }

            BleStateCodeState.ERROR -> {
            }

            BleStateCodeState.FINISH -> {
            }

            // A discovery timeout is turned into a connect error by another pass through
            // bleChangeState.
            BleStateCodeState.TIME_OUT -> {
                bleChangeState(BleState.newConnectError())

            }

            BleStateCodeState.ING -> {
            }

            // Stops the discovery timer, then reports connect FINISH. The listener sees FINISH,
            // but changeStateConnect does nothing further for it.
            BleStateCodeState.RESPONSE -> {
                mDiscoverServiceBleTimer.reset()
                bleChangeState(BleState(BleStateCodeOrder.CS_BLE_CONNECT, BleStateCodeState.FINISH))
            }

            BleStateCodeState.OUTAGES -> {
            }

            else -> XLog.e("没有处理的状态")
        }
    }


    private fun changeStateConnect(state: BleState) {
        when (state.state) {
            // FAILURE, TIME_OUT and OUTAGES all report a connect error. ERROR closes the
            // connection with close(true).
            BleStateCodeState.FAILURE -> {
                bleChangeState(BleState.newConnectError())

            }

            BleStateCodeState.ERROR -> {
                close(true)
            }

            BleStateCodeState.FINISH -> {
            }

            BleStateCodeState.RESPONSE -> {
                // Connected: remember the device's address and name
                mConnectBleTimer.reset()
                // A new BLEINFO is created on every successful connect.
                bleinfo = BLEINFO()
                bleinfo!!.mac = mBluetoothDevice!!.address
                bleinfo!!.id = mBluetoothDevice!!.name

                // In this class, isConnect is set only here, and it backs isConnected.
                isConnect = true
            }

            BleStateCodeState.CANCEL -> {
            }

            BleStateCodeState.TIME_OUT -> {
                bleChangeState(BleState.newConnectError())

            }

            BleStateCodeState.OUTAGES -> {
                bleChangeState(BleState.newConnectError())
            }

            BleStateCodeState.ING -> {
            }

            else -> XLog.e("没有处理的状态")
        }
    }


    /**
     * Enables notifications on the notify characteristic and then reports the services as discovered.
     */
    override fun discoveredServices(gatt: BluetoothGatt) {
        // On this return and on each later early return, no discovered-services state is reported.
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
        if (descriptor != null) {
            // setValue only stores the value locally. writeDescriptor sends it to the device, and
            // setCharacteristicNotification makes Android deliver the notifications to
            // onCharacteristicChanged.
            val isEnabled = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            if (!isEnabled) {
                XLog.e("descriptor.setValue == 失敗")
                return
            }
            mBluetoothGatt?.writeDescriptor(descriptor)
            val isNotify = mBluetoothGatt?.setCharacteristicNotification(characteristic, true)!!
            if (!isNotify) {
                XLog.e("NOTIFY使能失败")
                return
            }
            // writeDescriptor is asynchronous. The thread blocks for 500 ms and then reports
            // RESPONSE, without waiting for the write to complete.
            Thread.sleep(500)
            bleChangeState(BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES, BleStateCodeState.RESPONSE)
        } else {
            XLog.e("NOTIFY使能失败")
            return
        }
    }

}
