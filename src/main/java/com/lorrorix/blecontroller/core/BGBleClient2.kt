/*
 * Connects to a BLE device, enables notifications on one fixed characteristic and turns matching
 * frames into readings for an IBleBGGetData listener. Each state change goes through
 * bleChangeState, which reports it to the listener on mPoolCallBack and hands it on mPool to a
 * handler for its order. A discovery RESPONSE resets its timer and posts a connect FINISH. A
 * connect RESPONSE stores the device mac and name and sets isConnect. Connect failures, outages
 * and timeouts post a connect error, and a connect ERROR closes the client. setiBleGetData must be
 * called first, since iBleGetData is lateinit.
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

class BGBleClient2(context: Context): BleBase(context) {
    /**
     * Both BleBase timers are gathered once here so close can reset them together.
     */
    private val bleTimers: Array<BleTimer> = arrayOf(mConnectBleTimer, mDiscoverServiceBleTimer)
    override var bleinfo:BLEINFO? = null

    fun isConnected():Boolean{
        return isConnect
    }

    companion object {
        var UUID_SERVICE = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb")
        var UUID_NOTIFY = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb")
    }

    internal lateinit var iBleGetData : IBleBGGetData
    fun setiBleGetData(iBleGetData : IBleBGGetData){this.iBleGetData = iBleGetData}

    override fun close(isReal: Boolean) {
        super.close(isReal)

        for (bleTimer in bleTimers) {
            bleTimer.reset()
        }
        // Only the identifiers are cleared and the bleinfo object is kept; the next connect
        // RESPONSE replaces it with a new one.
        bleinfo?.mac = null
        bleinfo?.id = null
    }

    override fun transform(characteristic: BluetoothGattCharacteristic, buffer: ByteArray, mDataLen: Int): Int {
        try {
            // Only frames with 65 at index 4 are decoded. buffer is the whole 1024-byte receive
            // buffer, so indices 12 to 18 of a shorter frame hold earlier data instead of throwing.
            if (buffer[4] == 65.toByte()) {
                // The last value joins two bytes with index 18 as the high byte. For example, 1 at
                // index 18 and 44 at index 17 give (1 * 256 + 44) / 18.00 = 16.67. The sixth
                // argument is always 0.
                iBleGetData.onReceive(
                    byte2Int(buffer[12]),
                    byte2Int(buffer[13]),
                    byte2Int(buffer[14]),
                    byte2Int(buffer[15]),
                    byte2Int(buffer[16]),
                    0,
                    (byte2Int(buffer[18]) * 256 + byte2Int(buffer[17])) / 18.00
                )
            }
        }catch (e:Exception){
            // Any exception is logged and the caller still gets mDataLen. This includes an unset
            // listener or a listener that throws.
            XLog.w(e)
        }

        return mDataLen
    }
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        super.onCharacteristicChanged(gatt, characteristic)
        val value = characteristic.value

        // The raw notification is only logged here, at error level; decoding happens in transform.
        XLog.e("onCharacteristicChanged"+formatByte(value))
    }

    override fun bleChangeState(state: BleState) {

        // The listener hears each state before changeState runs. A state posted by a handler
        // becomes a new mPool task rather than a nested call.
        mPool.execute {

            mPoolCallBack.execute {
                iBleGetData.onConnectStateChange(state)
            }
            changeState(state)
        }
    }

    private fun changeState(state: BleState) {
        XLog.i(BleStateUtil.getState(state))

        when(state.order){
            BleStateCodeOrder.CS_BLE_CONNECT -> changeStateConnect(state)
            BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES -> changeStateDiscoveredServices(state)
            else -> XLog.e("没有处理的命令")
        }
    }

    private fun changeStateDiscoveredServices(state: BleState) {
        when(state.state){
            BleStateCodeState.RESPONSE -> {
                mDiscoverServiceBleTimer.reset()
                // changeStateConnect ignores FINISH, so this posted state mainly tells the
                // listener that setup is complete.
                bleChangeState(
                    BleState(
                        BleStateCodeOrder.CS_BLE_CONNECT,
                        BleStateCodeState.FINISH
                    )
                )
            }
            BleStateCodeState.CANCEL -> {}
            BleStateCodeState.ERROR -> {}
            BleStateCodeState.FAILURE -> {}
            BleStateCodeState.ING -> {}
            BleStateCodeState.TIME_OUT -> bleChangeState(BleState.newConnectError())
            BleStateCodeState.FINISH -> {}
            BleStateCodeState.OUTAGES -> {}
            else -> XLog.e("没有处理的状态")
        }
    }

    private fun changeStateConnect(state: BleState) {
        when(state.state){
            BleStateCodeState.ING -> {}
            BleStateCodeState.RESPONSE -> {
                mConnectBleTimer.reset()
                // mBluetoothDevice must be non-null here, or the !! throws inside the pool task.
                bleinfo = BLEINFO()
                bleinfo!!.mac = mBluetoothDevice!!.address
                bleinfo!!.id = mBluetoothDevice!!.name
                isConnect = true

            }
            BleStateCodeState.FAILURE -> bleChangeState(BleState.newConnectError())
            BleStateCodeState.CANCEL -> {}
            BleStateCodeState.OUTAGES -> bleChangeState(BleState.newConnectError())
            BleStateCodeState.FINISH -> {}
            BleStateCodeState.TIME_OUT -> bleChangeState(BleState.newConnectError())
            // ERROR is the only connect state in this handler that closes the client.
            BleStateCodeState.ERROR -> close(true)
            else -> XLog.e("没有处理的状态")
        }
    }

    override fun discoveredServices(gatt: BluetoothGatt) {
        if (mBluetoothGatt == null) return
        // Each failed step below returns early and posts nothing, and no step resets
        // mDiscoverServiceBleTimer. Only the final RESPONSE reports success.
        mBluetoothGattService = mBluetoothGatt?.getService(UUID_SERVICE)
        if (mBluetoothGattService == null) return XLog.e("mBluetoothGattService == null")

        val notify = mBluetoothGattService?.getCharacteristic(UUID_NOTIFY)
        val descriptor = notify?.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR)

        if (descriptor == null) { return XLog.e("NOTIFY使能失败")}

        val isValueSet = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)

        if ( !isValueSet ){ return XLog.e("descriptor.setValue == 失敗") }

        // The client configuration descriptor is written first, then notifications are enabled
        // locally for the same characteristic.
        mBluetoothGatt?.writeDescriptor(descriptor)

        val isNotify  = mBluetoothGatt?.setCharacteristicNotification(notify,true)
        if (!isNotify!!){ XLog.e("NOTIFY使能失败");return}
        // The calling thread is blocked for 500 ms before success is reported.
        Thread.sleep(500)

        bleChangeState(BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES,BleStateCodeState.RESPONSE)

    }

    /**
     * The empty body makes characteristic reads do nothing in this client.
     */
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {

    }
}
