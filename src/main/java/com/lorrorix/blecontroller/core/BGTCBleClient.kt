/*
 * Implements a Bluetooth LE client that, once services are discovered, enables notifications on
 * one characteristic, decodes packets beginning 0x06 0x61 into a timestamp and a scaled reading,
 * and hands each reading to the iBleGetData listener. Every state change goes through
 * bleChangeState. It runs on mPool, forwards the state to the listener through mPoolCallBack, then
 * dispatches on order and state. A discovery response is turned into a connect FINISH, and
 * timeouts and failures are turned into a connect error. setiBleGetData must be called before any
 * state change or packet arrives, because the listener is lateinit.
 */
package com.lorrorix.blecontroller.core

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context

import com.elvishew.xlog.XLog
import com.lorrorix.blecontroller.BLEINFO
import com.lorrorix.blecontroller.lnterface.IBleBJTCGetData
import com.lorrorix.blecontroller.state.BleState
import com.lorrorix.blecontroller.state.BleStateCodeOrder
import com.lorrorix.blecontroller.state.BleStateCodeState
import com.lorrorix.blecontroller.util.BleStateUtil

import java.util.UUID
import kotlin.math.pow

class BGTCBleClient(context: Context) : BleBase(context) {
    companion object {
        /**
         * Both UUIDs are 16-bit values on the Bluetooth base UUID. They are var, so any
         * reassignment must happen before discoveredServices looks them up.
         */
        var UUID_SERVICE: UUID = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb")

        var UUID_NOTIFY: UUID = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb")
    }
    override var bleinfo: BLEINFO? = null
    /**
     * Read-only view of isConnect, which changeStateConnect sets to true on a connect RESPONSE.
     */
    val isConnected: Boolean
        get() = this.isConnect

    internal lateinit var iBleGetData: IBleBJTCGetData
    fun setiBleGetData(iBleGetData: IBleBJTCGetData) {
        this.iBleGetData = iBleGetData
    }


    /**
     * 定时器数组,用于进行资源的重置使用
     */
    private val bleTimers = arrayOf(
        mConnectBleTimer,
        mDiscoverServiceBleTimer
    )


    /**
     * Resets both timers and clears mac and id, but keeps the bleinfo object itself, so bleinfo is
     * not null after a close.
     */
    override fun close(isReal: Boolean) {
        super.close(isReal) //关闭连接
        for (timer in bleTimers) { //复位Timer
            timer.reset()
        }
        bleinfo?.mac = null
        bleinfo?.id = null
    }

    override fun transform(
        characteristic: BluetoothGattCharacteristic,
        buffer: ByteArray, mDataLen: Int
    ): Int {
        try {

            // Only packets that start with 0x06 0x61 are decoded. buffer is the whole 1024-byte
            // receive buffer, so bytes up to 11 of a shorter packet are read from earlier data.
            if (buffer[0] == 0x06.toByte() && buffer[1] == 0x61.toByte()) {
              // The mantissa is byte 10 plus the low nibble of byte 11 times 256, so byte 10 = 114
              // with low nibble 1 gives 370.
              var variable: Int =
                    byte2Int(buffer[10]) +
                            byte2Int((buffer[11].toInt() and 0x0F).toByte()) * 256

                XLog.d("variable:$variable")

              // Masks off the low nibble and divides by 16, leaving the high nibble of byte 11 as
              // the exponent code.
              var exponent: Int = byte2Int((buffer[11].toInt() and 0x0F.inv()).toByte()) / 16

                XLog.d("variable:$exponent")

               // Scales the mantissa by 10^exponent, the nibble read as signed (8 to 15 are -8 to
               // -1), and then by 1000, so a mantissa of 370 with exponent 14 gives
               // 370 * 10^-2 * 1000 = 3700.0.
               var result:Double= variable * 10.0.pow(if (exponent < 8) exponent else exponent - 16) * 1000
                XLog.d("variable:$variable")

                // The year is little-endian, with the low byte at index 3 and the high byte at
                // index 4. Month through second are one byte each at indexes 5 to 9.
                iBleGetData.onReceive(
                    year = byte2Int(buffer[3]) +
                      byte2Int(buffer[4]) * 256,
                    month= byte2Int(buffer[5]),
                    day= byte2Int(buffer[6]),
                    hour=byte2Int(buffer[7]),
                    minute = byte2Int(buffer[8]),
                    secound= byte2Int(buffer[9]),
                    variable= result

                )

            }
        } catch (e: Exception) {
            // Any exception, including an unset listener, is logged and swallowed, so the method
            // still returns normally.
            XLog.w(e)
        }
        // Returns mDataLen unchanged, whether or not the packet was decoded.
        return mDataLen
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // The base handling runs first, and only then is the raw value logged in hex.
        super.onCharacteristicChanged(gatt, characteristic)
        val value = characteristic.value
        XLog.e("onCharacteristicChanged" + formatByte(value))
    }

    override fun bleChangeState(state: BleState) {
        // The listener callback is posted to a second executor, so it is not ordered against the
        // changeState dispatch that follows.
        mPool.execute(Runnable {
            mPoolCallBack.execute(Runnable {
                iBleGetData.onConnectStateChange(state)
            })
            changeState(state)
        })
    }

    private fun changeState(state: BleState) {
        XLog.i(BleStateUtil.getState(state))
        when (state.order) {
            BleStateCodeOrder.CS_BLE_CONNECT -> changeStateConnect(state)
            BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES -> changeStateDiscoveredServices(state)

            else -> {
                XLog.e("没有处理的命令")
            }
        }
    }

    private fun changeStateDiscoveredServices(state: BleState) {
        when (state.state) {
            BleStateCodeState.RESPONSE -> {
                mDiscoverServiceBleTimer.reset()
                // Marks discovery as complete by emitting a connect FINISH. changeStateConnect
                // ignores that state, so only the listener reacts to it.
                bleChangeState(BleState(BleStateCodeOrder.CS_BLE_CONNECT, BleStateCodeState.FINISH))
            }
            BleStateCodeState.TIME_OUT -> {
                bleChangeState(BleState.newConnectError())
            }
            BleStateCodeState.ING -> {

            }
            BleStateCodeState.FINISH -> {

            }
            BleStateCodeState.ERROR -> {

            }

            BleStateCodeState.FAILURE -> {

            }

            BleStateCodeState.OUTAGES -> {

            }

            BleStateCodeState.CANCEL -> {

            }
            else -> {
                XLog.e("没有处理的状态")
            }
        }
    }

    private fun changeStateConnect(state: BleState) {
        when (state.state) {
            BleStateCodeState.RESPONSE -> {
                mConnectBleTimer.reset()
                // Builds a fresh BLEINFO from the connected device. This throws if
                // mBluetoothDevice is null.
                bleinfo = BLEINFO()
                bleinfo!!.mac = mBluetoothDevice!!.address
                bleinfo!!.id = mBluetoothDevice!!.name
                isConnect = true
            }
            BleStateCodeState.TIME_OUT -> {
                bleChangeState(BleState.newConnectError())
            }
            BleStateCodeState.ERROR -> {
                // Only ERROR closes the connection. TIME_OUT, FAILURE and OUTAGES instead re-enter
                // bleChangeState with a connect error.
                close(true)
            }
            BleStateCodeState.ING -> {}
            BleStateCodeState.FINISH -> {}
            BleStateCodeState.FAILURE -> {
                bleChangeState(BleState.newConnectError())
            }
            BleStateCodeState.OUTAGES -> {
                bleChangeState(BleState.newConnectError())
            }
            BleStateCodeState.CANCEL -> {}
            else -> {
                XLog.e("没有处理的状态")
            }
        }
    }

    /**
     * 找到服务后开启通知,成功后上报服务发现响应
     */
    @Throws(InterruptedException::class)
    override fun discoveredServices(gatt: BluetoothGatt) {
        // Checks the mBluetoothGatt field rather than the gatt parameter.
        if (mBluetoothGatt == null) {
            return
        }
        mBluetoothGattService = mBluetoothGatt?.getService(UUID_SERVICE)
        if (mBluetoothGattService == null) {
            XLog.e("mBluetoothGattService == null")
            return
        }
        val characteristic = mBluetoothGattService?.getCharacteristic(UUID_NOTIFY)
        val descriptor = characteristic?.getDescriptor(BleBase.UUID_NOTIFICATION_DESCRIPTOR)
        if (descriptor != null) {
            if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                XLog.e("descriptor.setValue == 失敗")
                return
            }
            // The result of writeDescriptor is not checked. setCharacteristicNotification then
            // enables local delivery of notifications for this characteristic.
            mBluetoothGatt?.writeDescriptor(descriptor)
            val notifyEnabled = mBluetoothGatt?.setCharacteristicNotification(characteristic, true)
            if (!notifyEnabled!!) {
                XLog.e("NOTIFY使能失败")
                return
            }
            // Blocks the calling thread for 500 ms before reporting. An interrupt propagates as
            // the declared InterruptedException.
            Thread.sleep(500L)
            // Reports the discovery RESPONSE, which resets the discovery timer and leads to the
            // connect FINISH.
            bleChangeState(BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES, BleStateCodeState.RESPONSE)
            return
        }
        // Reached when the characteristic or its descriptor is missing, in which case no state
        // change is reported.
        XLog.e("NOTIFY使能失败")
    }

}
