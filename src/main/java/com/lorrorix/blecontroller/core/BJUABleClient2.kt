/*
 * Drives a BLE link to one device that sends data on a fixed service and notify characteristic,
 * and turns matching frames into calls on an IBleBJUAGetData listener. Every state change goes
 * through bleChangeState, which reports it to the listener and then routes it by order and state
 * code in changeState. Some handlers post a follow-up state, so one event can lead to a chain of
 * them. discoveredServices turns on notifications and posts the discovered-services response, and
 * the handler for that response posts a connect finish. The listener must be set with
 * setiBleGetData before any state change or frame arrives.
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
import com.lorrorix.blecontroller.state.BleTimer
import com.lorrorix.blecontroller.util.BleStateUtil
import java.util.UUID

// 服务： 00001000-0000-1000-8000-00805f9b34fb
//特征： 00001002-0000-1000-8000-00805f9b34fb
class BJUABleClient2(context: Context) : BleBase(context) {
    companion object {
        /**
         * Both UUIDs are looked up in discoveredServices; they are var, so callers can replace
         * them before discovery runs.
         */
        var UUID_SERVICE: UUID = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb")
        var UUID_NOTIFY: UUID = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb")

    }

    fun isConnected():Boolean{
        return isConnect
    }

    /**
     * Read in both transform and bleChangeState; reading it before setiBleGetData throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var iBleGetData: IBleBJUAGetData
    fun setiBleGetData(iBleGetData: IBleBJUAGetData) {
        this.iBleGetData = iBleGetData
    }

    override var bleinfo: BLEINFO? = null


    /**
     * After the base close, every timer in bleTimers is reset, and mac and id are cleared while
     * the BLEINFO object itself is kept.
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
     * 将硬件返回的字节数组进行解码
     * @return 返回包长
     */
    override fun transform(
        characteristic: BluetoothGattCharacteristic,
        buffer: ByteArray,
        mDataLen: Int
    ): Int {
        try {
            // Only frames whose fifth byte is 0x51 are forwarded. Bytes 12 to 16 go out one per
            // argument and the sixth argument is always 0. Bytes 18 (high) and 17 (low) form a
            // 16-bit value that is scaled down; for example, byte2Int results of 1 and 0 give 256
            // / 16.81 / 10 ≈ 1.52.
            if (buffer[4].toInt() == 0x51) {
                iBleGetData.onReceive(
                    byte2Int(buffer[12]),
                    byte2Int(buffer[13]),
                    byte2Int(buffer[14]),
                    byte2Int(buffer[15]),
                    byte2Int(buffer[16]),
                    0,
                    (byte2Int(buffer[18]) * 256 + byte2Int(buffer[17])) / 16.810 / 10.0
                )
            }

        } catch (e: Exception) {
            // An unset iBleGetData ends up here (a frame shorter than 19 bytes does not, as buffer
            // is the whole 1024-byte receive buffer); mDataLen is still returned.
            XLog.w(e)
        }

        // The whole received length is returned whether or not the frame matched.
        return mDataLen
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        val value = characteristic.value
        // Each notification is logged at error level after the base class has handled it.
        XLog.e("onCharacteristicChanged" + formatByte(value))
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {

    }

    override fun bleChangeState(state: BleState) {

        // The listener call is handed to mPoolCallBack while routing continues in this mPool task,
        // so a handler that posts a follow-up state re-enters bleChangeState as a new task instead
        // of recursing.
        mPool.execute {
            mPoolCallBack.execute {
                iBleGetData.onConnectStateChange(state)

            }

            this.changeState(state)

        }
    }

    private fun changeState(state: BleState) {
        //打印状态
        XLog.i(BleStateUtil.getState(state))
        //分为不同命令分流
        when (state.order) {
            BleStateCodeOrder.CS_BLE_CONNECT -> changeStateConnect(state)
            BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES-> changeStateDiscoveredServices(state)
            else -> XLog.e("没有处理的命令")
        }
    }

    private fun changeStateDiscoveredServices(state: BleState) {
        when (state.state) {
            //取消
            BleStateCodeState.CANCEL -> {

            }
            //错误
            BleStateCodeState.ERROR -> {

            }
            //失败
            BleStateCodeState.FAILURE -> {

            }
            //完成
            BleStateCodeState.FINISH -> {

            }
            //ing
            BleStateCodeState.ING -> {

            }
            //异常
            BleStateCodeState.OUTAGES -> {

            }
            //响应
            BleStateCodeState.RESPONSE -> {

                // Discovery has answered, so its timer is stopped and the connection is declared
                // finished; changeStateConnect does nothing on FINISH, so that state mainly
                // reaches the listener.
                mDiscoverServiceBleTimer.reset()
                bleChangeState(BleState(BleStateCodeOrder.CS_BLE_CONNECT,BleStateCodeState.FINISH))
            }
            //超时
            BleStateCodeState.TIME_OUT -> {
                bleChangeState(BleState.newConnectError())
            }
            else -> XLog.e("没有处理的状态")
        }
    }

    private fun changeStateConnect(state: BleState) {
        when (state.state) {
            //取消
            BleStateCodeState.CANCEL -> {

            }
            //错误
            BleStateCodeState.ERROR -> {
                // ERROR closes the link fully, while FAILURE, OUTAGES and TIME_OUT below are first
                // turned into a connect error state.
                close(true)
            }
            //失败
            BleStateCodeState.FAILURE -> {
                bleChangeState(BleState.newConnectError())
            }
            //完成
            BleStateCodeState.FINISH -> {

            }
            //ing
            BleStateCodeState.ING -> {

            }
            //异常
            BleStateCodeState.OUTAGES -> {
                bleChangeState(BleState.newConnectError())
            }
            //响应
            BleStateCodeState.RESPONSE -> {
                // The connect timer is stopped and a fresh BLEINFO is filled from the device;
                // mBluetoothDevice must be non-null here or the !! throws.
                mConnectBleTimer.reset()
                bleinfo = BLEINFO()
                bleinfo!!.mac = mBluetoothDevice!!.address
                bleinfo!!.id = mBluetoothDevice!!.name
                isConnect = true
            }
            //超时
            BleStateCodeState.TIME_OUT -> {
                bleChangeState(BleState.newConnectError())
            }
            else -> XLog.e("没有处理的状态")
        }
    }

    /**
     * Built during construction from the base-class timers, after the base initialisers have run;
     * close resets each entry.
     */
    private val bleTimers: Array<BleTimer> = arrayOf(
        mConnectBleTimer,
        mDiscoverServiceBleTimer
    )

    @Throws(InterruptedException::class)
    override fun discoveredServices(gatt: BluetoothGatt) {

        // Works on the stored mBluetoothGatt, not the gatt argument, and does nothing if that
        // field is null.
        if (mBluetoothGatt == null) {
            return
        }
        //查找主服务
        mBluetoothGattService = mBluetoothGatt?.getService(UUID_SERVICE)
        //没有查找到主服务
        if (mBluetoothGattService == null) {
            XLog.e("mBluetoothGattService == null")
            return
        }
        //设置 NOTIFICATION
        var characteristic =
            mBluetoothGattService?.getCharacteristic(UUID_NOTIFY)
        var descriptor =
            characteristic?.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR)
        if (descriptor != null) {
            // The descriptor value is set and written before local notification is turned on; if
            // setValue returns false, discovery stops with no state posted.
            if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                XLog.e("descriptor.setValue == 失敗")
                return
            }
            mBluetoothGatt?.writeDescriptor(descriptor)
            val enableNotifySuccess: Boolean? =
                mBluetoothGatt?.setCharacteristicNotification(characteristic, true)
            // setCharacteristicNotification only turns on local delivery of changes; the
            // descriptor write above is what asks the device to send them.
            if (!enableNotifySuccess!!) {
                XLog.e("NOTIFY使能失败")
                return
            }
            // Blocks the calling thread for 500 ms before reporting the response, which is why
            // InterruptedException is declared.
            Thread.sleep(500)
            bleChangeState(
                BleState(
                    BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES,
                    BleStateCodeState.RESPONSE
                )
            )

        }else{
            // A missing characteristic or descriptor also ends here without posting a state.
            XLog.e("NOTIFY使能失败")
            return
        }
    }


}
