/*
 * Connects to a BLE device, enables notifications on one fixed characteristic once services are
 * discovered, and decodes notification frames into values handed to the IBleBJTCGetData callback.
 * Every state change goes through bleChangeState, which runs on mPool, posts the state to the
 * callback on mPoolCallBack and then dispatches it in changeState by order and state code. Some
 * handlers raise further states, so a discovered-services RESPONSE becomes a connect FINISH, and
 * timeouts and failures become connect errors. setiBleGetData must be called before any state
 * change or frame arrives, because the callback field is lateinit.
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

class BGTCBleClient2(context: Context) : BleBase(context) {


    /**
     * Both UUIDs are var, so they can be reassigned before discoveredServices runs to target
     * another service or characteristic.
     */
    companion object {
        //服务UUID
        var UUID_SERVICE = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb")


        //NOTIFY特征
        var UUID_NOTIFY = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb")
    }

    override var bleinfo: BLEINFO? = null

    /**
     * This class sets isConnect only to true, in the connect RESPONSE handler.
     */
    fun isConnected(): Boolean {
        return isConnect
    }


    /**
     * Reading this before setiBleGetData throws UninitializedPropertyAccessException, which
     * transform catches and logs.
     */
    internal lateinit var iBleGetData: IBleBJTCGetData

    /**
     * 定时器列表
     */
    private val bleTimers = arrayOf(
        mConnectBleTimer,//连接超时
        mDiscoverServiceBleTimer,//连接后获取服务超时
    )


    /**
     * 设置回调
     * @param iBleGetData IBleBJTCGetData
     */
    fun setiBleGetData(iBleGetData: IBleBJTCGetData) {
        this.iBleGetData = iBleGetData
    }


    /**
     * After the base close, both timers are reset so a pending connect or discovery timeout cannot
     * report a stale state. The BLEINFO object is kept, with only its mac and id nulled.
     */
    override fun close(isReal: Boolean) {
        super.close(isReal)
        bleTimers.forEach { bleTimer ->
            bleTimer.reset()
        }
        bleinfo?.let {
            it.mac=null
            it.id=null
        }
    }


    /**
     * Bytes 12 to 16 are passed as five values, then a fixed 0, then a little-endian 16-bit value
     * from byte 17 (low) and byte 18 (high) divided by 38.66. For example, if byte2Int gives 16
     * and 2, the value is (2*256+16)/38.66 = 528/38.66 ≈ 13.66.
     */
    override fun transform(
        characteristic: BluetoothGattCharacteristic,
        buffer: ByteArray,
        mDataLen: Int,
    ): Int {
        try {
            //X|XXXX|X,X,X,X,X,X,XXXX
            when (buffer[4]) {
                // Frame type byte 0x61 is the only one decoded; every other type is ignored. A
                // frame shorter than 19 bytes does not throw: the rest comes from earlier data.
                0x61.toByte() -> {
                    iBleGetData.onReceive(
                        byte2Int(buffer[12]),
                        byte2Int(buffer[13]),
                        byte2Int(buffer[14]),

                        byte2Int(buffer[15]),
                        byte2Int(buffer[16]),
                        0,
                        (byte2Int(buffer[18]) * 256 + byte2Int(buffer[17])) / 38.66
                    )

                }
                else -> {
                }
            }
        } catch (e: Exception) {
            // A decoding exception is only logged. mDataLen is still returned, so the whole buffer
            // counts as consumed whether or not it was decoded.
            XLog.w(e)
        }
        return mDataLen
    }


    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // The base handling runs first, then the raw bytes are logged at error level.
        super.onCharacteristicChanged(gatt, characteristic)
        val value = characteristic.value
        XLog.e("onCharacteristicChanged" + formatByte(value))
    }

    /**
     * The callback task is queued before changeState runs. States raised by a handler are queued
     * as new mPool tasks instead of running inline.
     */
    override fun bleChangeState(state: BleState) {
        mPool.execute {
            mPoolCallBack.execute {
                iBleGetData.onConnectStateChange(state)
            }
            this.changeState(state)
        }
    }

    /**
     * 统一处理state
     * 包含定时器
     */
    private fun changeState(state: BleState) {
        XLog.i(BleStateUtil.getState(state))
        // Only the connect and discovered-services orders are handled, and any other order is only
        // logged.
        when (state.order) {
            BleStateCodeOrder.CS_BLE_CONNECT ->
                changeStateConnect(state)
            BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES ->
                changeStateDiscoveredServices(state)
            else -> {
                XLog.e("没有处理的命令")
            }

        }
    }
    /**
     * 发现服务
     */
    private fun changeStateDiscoveredServices(state: BleState) {
        when (state.state) {
            BleStateCodeState.RESPONSE -> {
                mDiscoverServiceBleTimer.reset()
                // This FINISH is ignored by changeStateConnect but still reaches the callback as
                // the signal that notifications are set up.
                bleChangeState(BleState(BleStateCodeOrder.CS_BLE_CONNECT,BleStateCodeState.FINISH))
            }
            BleStateCodeState.TIME_OUT -> {
                bleChangeState(BleState.newConnectError())
            }
            BleStateCodeState.FINISH -> {
            }
            BleStateCodeState.FAILURE -> {
            }
            BleStateCodeState.OUTAGES -> {
            }
            BleStateCodeState.ING -> {
            }
            BleStateCodeState.CANCEL -> {
            }
            BleStateCodeState.ERROR -> {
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
                // A new BLEINFO is built on each connect RESPONSE, holding the device address as
                // mac and its name as id.
                bleinfo = BLEINFO()
                bleinfo!!.mac = mBluetoothDevice!!.address
                bleinfo!!.id = mBluetoothDevice!!.name

                isConnect = true
            }

            BleStateCodeState.TIME_OUT ->{
                bleChangeState(BleState.newConnectError())
            }

            BleStateCodeState.FINISH->{

            }
            BleStateCodeState.FAILURE -> {
                // Failure and outage are both turned into a connect error and dispatched again.
                bleChangeState(BleState.newConnectError())

            }
            BleStateCodeState.OUTAGES -> {
                bleChangeState(BleState.newConnectError())
            }
            BleStateCodeState.ING->{}

            BleStateCodeState.ERROR->{
                // close(true) resets both timers and clears bleinfo's mac and id.
                close(true)
            }

            BleStateCodeState.CANCEL->{}
            else -> {
                XLog.e("没有处理的状态")
            }
        }
    }


    /**
     * 发现服务
     * @param gatt BluetoothGatt
     */
    override fun discoveredServices(gatt: BluetoothGatt) {
        // The mBluetoothGatt field is used here, not the gatt parameter.
        if (mBluetoothGatt == null) {
            return
        }
        mBluetoothGattService = mBluetoothGatt?.getService(UUID_SERVICE)
        if (mBluetoothGattService == null) {
            XLog.e("mBluetoothGattService == null")
            return
        }
        val bluetoothGattCharacteristic =
            mBluetoothGattService?.getCharacteristic(UUID_NOTIFY)
        val descriptor =
            bluetoothGattCharacteristic?.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR)

        if (descriptor != null) {
            // The descriptor write turns on notifications at the device, and
            // setCharacteristicNotification routes them to onCharacteristicChanged. Every early
            // return reports no state, so no RESPONSE resets mDiscoverServiceBleTimer.
            if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                XLog.e("descriptor.setValue == 失敗")
                return
            }
            mBluetoothGatt?.writeDescriptor(descriptor)
            if (!mBluetoothGatt?.setCharacteristicNotification(
                    bluetoothGattCharacteristic,
                    true
                )!!
            ) {
                XLog.e("NOTIFY使能失败")
                return
            }
        } else {
            XLog.e("NOTIFY使能失败")
            return
        }

        // This blocks the calling thread for 500 ms before the RESPONSE is reported.
        Thread.sleep(500)
        bleChangeState(
            BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES,
            BleStateCodeState.RESPONSE
        )
    }


    /**
     * Read results are ignored, and data arrives only through notifications.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {

    }


}
