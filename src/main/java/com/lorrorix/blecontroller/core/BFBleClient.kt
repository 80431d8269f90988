/*
 * Runs a Bluetooth LE link to a body-fat scale on top of BleBase. After service discovery it turns
 * on indication or notification for three characteristics, keeps two writable ones, and reports
 * discovery back into its state machine. Every state change goes through bleChangeState, which
 * hands the state to the IBleBFGetData listener and sends it by order to a handler. Incoming
 * frames reach transform, which matches header bytes to send acknowledgments, build a registration
 * command from scanRecord, start data sync, or decode a weight and fat reading. currentWork,
 * isReady and the sync timer are shared between these paths, and setiBleGetData must come before
 * any state change because iBleGetData is lateinit.
 */
package com.lorrorix.blecontroller.core

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.SystemClock
import com.elvishew.xlog.XLog
import com.lorrorix.blecontroller.BLEINFO
import com.lorrorix.blecontroller.lnterface.IBleBFGetData
import com.lorrorix.blecontroller.state.BleState
import com.lorrorix.blecontroller.state.BleStateCodeOrder
import com.lorrorix.blecontroller.state.BleStateCodeState
import com.lorrorix.blecontroller.state.BleTimer
import com.lorrorix.blecontroller.util.BleStateUtil
import java.util.UUID

//蓝牙接口 体脂版
class BFBleClient(context: Context,  val hasRegister: Boolean,val scanRecord: ByteArray  ) : BleBase(context) {
    /**
     * Built anew on a connect RESPONSE; close clears its mac and id but keeps the object.
     */
    override var bleinfo: BLEINFO? = null



    /**
     * These are vars in the companion object, so reassigning one changes it for every instance.
     */
    companion object {
        // The "ls" scale's layout is known nowhere in the project: these values sit beside the
        // body-scale SDK's (service fff0, notify fff4, write fff1).
        var UUID_SERVICE : UUID =UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        /**
         * Looked up into characteristicACKW, which carries every three-byte acknowledgment sent
         * from transform.
         */
        var UUID_ACK_WRITE  : UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        /**
         * Third characteristic subscribed in discoveredServices, with the notification value.
         */
        var UUID_ACK_RECEIVE : UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb")
        var UUID_WR : UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
        /**
         * Looked up into characteristicWN, which gets the registration command and the empty sync
         * and discovery writes.
         */
        var UUID_WN : UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        /**
         * Second characteristic subscribed, with the notification value.
         */
        var UUID_NOTIFY : UUID= UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb")
        /**
         * First characteristic subscribed, and the only one given the indication value.
         */
        var UUID_NOTIFY_2 : UUID = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb")
    }
     /**
      * Both stay null until discoveredServices finishes all three subscriptions, so a send before
      * then is handed null.
      */
     var characteristicACKW: BluetoothGattCharacteristic? = null
     var characteristicWN: BluetoothGattCharacteristic? = null
    /**
     * Read from the callback pool on every state change; reading it before setiBleGetData throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var iBleGetData: IBleBFGetData
    //当前正在执行的命令
     var currentWork: BleStateCodeOrder? = null



    fun setiBleGetData(iBleGetData: IBleBFGetData) {
        this.iBleGetData = iBleGetData
    }

    fun isConnected() : Boolean {
        return  isConnect
    }

    /**
     * 简单超时定时
     */
    //region --------------------------------- 定时器 ---------------------------------


    //同步数据超时定时
    private val bleTimer同步数据: BleTimer = BleTimer(1500, 3, this, BleStateCodeOrder.CS_TZ体脂_TBSJ同步数据)

    /**
     * Gathers the BleBase connect and discovery timers with the sync timer so close can reset all
     * of them together.
     */
    private val bleTimers = arrayOf(mConnectBleTimer, mDiscoverServiceBleTimer, bleTimer同步数据)

    //endregion
    var isReady  =false

    override fun close(isReal: Boolean) {
        super.close(isReal)
        for (timer in bleTimers) {
            timer.reset()
        }
        bleinfo?.mac = null
        bleinfo?.id = null
    }

    /**
     * Branches are tested in order and the first match wins. Any exception, such as an index past
     * the end of a short buffer, is logged and swallowed, and mDataLen is returned unchanged in
     * every case.
     */
    override fun transform(characteristic: BluetoothGattCharacteristic, buffer: ByteArray, mDataLen: Int): Int {
        XLog.d("characteristic = [" + characteristic + "], buffer = [" + buffer + "], mDataLen = [" + mDataLen + "")
        try {


            // Same bytes the client sends as its own acknowledgment. While sync is the current
            // work this counts as its response; otherwise it starts a sync only if registration
            // armed isReady.
            if (buffer[0].toInt() == 0x00
                && buffer[1].toInt() == 0x01
                && buffer[2].toInt() == 0x01) {
                if (currentWork == BleStateCodeOrder.CS_TZ体脂_TBSJ同步数据) {
                    changeState(BleState(BleStateCodeOrder.CS_TZ体脂_TBSJ同步数据, BleStateCodeState.RESPONSE))
                    //回应
                } else {
                   if(isReady) {
                       ble同步数据()
                       isReady = false
                   }
                }

            } else if (buffer[1].toInt() == 0x03  && buffer.size == 5) {
                var ack = byteArrayOf(0x00, 0x01, 0x01)
                Thread.sleep(50*2)
                send(ack, characteristicACKW)
            } else  if (buffer[2].toInt() == 0x00  && buffer[3].toInt() == 0x07  ) {

                // Reached for frames with 00 07 at indexes 2 and 3: acknowledge first, then
                // register.
                var ack = byteArrayOf(0x00, 0x01, 0x01)
                Thread.sleep(50*2)
                send(ack, characteristicACKW)


                XLog.d("scanRecord" +formatByte(scanRecord))

                //与广播数据异或的密钥
                var encryptionKey = byteArrayOf(0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte())
                // Five fixed leading bytes, then six bytes each formed by XOR of encryptionKey[i]
                // with scanRecord[23 + i], then two 0x01 bytes, 13 in all. If scanRecord has fewer
                // than 29 bytes, indexing throws, the outer catch logs it and only the
                // acknowledgment has gone out.
                var registerCommand = byteArrayOf(
                    (0x10).toByte(),
                    (0x0b).toByte(),
                    (0x00).toByte(),
                    (0x08).toByte(),
                    (0x01).toByte(),
                    (encryptionKey[0].toInt() xor scanRecord[23].toInt()).toByte(),
                    (encryptionKey[1].toInt() xor scanRecord[24].toInt()).toByte(),
                    (encryptionKey[2].toInt() xor scanRecord[25].toInt()).toByte(),
                    (encryptionKey[3].toInt() xor scanRecord[26].toInt()).toByte(),
                    (encryptionKey[4].toInt() xor scanRecord[27].toInt()).toByte(),
                    (encryptionKey[5].toInt() xor scanRecord[28].toInt()).toByte(),
                    (0x01).toByte(),
                    (0x01).toByte()
                )

                // Spaces the registration write 100 ms after the acknowledgment write on the other
                // characteristic.
                Thread.sleep(50*2)
                send(registerCommand, characteristicWN)
                isReady = true
            } else if(buffer[0].toInt() == 0x10
                && buffer[1].toInt() == 0x10 ) {
                // Each value is high byte × 256 + low byte; if byte2Int yields 0..255, bytes 0x01
                // 0xF4 give 1 × 256 + 244 = 500. The frame needs at least 18 bytes, or the outer
                // catch drops it before any acknowledgment.
                var kg = byte2Int(buffer[10]) * 256 + byte2Int(buffer[11])
                var fat = byte2Int(buffer[16]) * 256 + byte2Int(buffer[17])
                XLog.i("收到数据:体重"+kg +fat.toString() + "" )

                var ack = byteArrayOf(0x00, 0x01, 0x01)
                SystemClock.sleep(50)

                send(ack, characteristicACKW)


                // Guarded on its own so a failing listener is logged apart from parse errors; the
                // acknowledgment has already been sent.
                try {
                    iBleGetData.onReceive(kg ,fat)
                } catch (e: Exception) {
                    XLog.w("",e)
                }
            }

        } catch (e: Exception) {
            XLog.w(e)
        }
        return mDataLen
    }




    /**
     * Empty override, so read callbacks do nothing in this client.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {

    }

    /**
     * Runs the base handling first, then logs the new value.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        super.onCharacteristicChanged(gatt, characteristic)
        var data =characteristic.value
        XLog.e("onCharacteristicChanged"+formatByte(data))
    }

    /**
     * 状态改变，通知回调并处理该状态
     * @param state
     */
    override fun bleChangeState(state: BleState) {
        // The listener runs on mPoolCallBack while changeState continues on mPool, so the two are
        // not ordered relative to each other.
        mPool.execute {
            mPoolCallBack.execute {
                iBleGetData.onConnectStateChange(state)
            }
            changeState(state)
        }
    }


    //根据状态设置
    private fun changeState(state: BleState) {
        XLog.i(BleStateUtil.getState(state))
        // Only ING states move currentWork; RESPONSE, TIME_OUT and others leave it as it was.
        if (state.state == BleStateCodeState.ING) {
            this.currentWork = state.order
        }
        // Orders other than these three are only logged.
        when (state.order) {
            BleStateCodeOrder.CS_BLE_CONNECT -> //连接
                changeStateConnect(state)
            BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES -> //服务找到了注册成功
                changeStateDiscoveredServices(state)
            BleStateCodeOrder.CS_TZ体脂_TBSJ同步数据 -> changeState数据同步(state) //同步数据
            else -> XLog.e("没有处理的命令")
        }

    }



    /**
     * A sync TIME_OUT resends while stepping() is false; once it is true the order becomes
     * FAILURE, which is reported as a connect error.
     */
    private fun changeState数据同步(state: BleState) {
        when (state.state) {
            BleStateCodeState.ING -> {
            }
            BleStateCodeState.FINISH -> {
            }
            BleStateCodeState.RESPONSE -> bleTimer同步数据.reset()
            BleStateCodeState.TIME_OUT -> if (bleTimer同步数据.stepping()) {
                changeState(BleState(BleStateCodeOrder.CS_TZ体脂_TBSJ同步数据, BleStateCodeState.FAILURE))
            } else {
                ble同步数据()
            }
            BleStateCodeState.FAILURE -> //连接失败
                bleChangeState(BleState.newConnectError())
            BleStateCodeState.ERROR -> {
            }
            BleStateCodeState.OUTAGES -> {
            }
            BleStateCodeState.CANCEL -> {
            }
        }
    }

    /**
     * On RESPONSE the discovery timer stops. A device already registered finishes the connection
     * at once; otherwise an empty write goes to characteristicWN and the frames that follow are
     * handled in transform. A discovery TIME_OUT becomes a connect error.
     */
    private fun changeStateDiscoveredServices(state: BleState) {
        when (state.state) {
            BleStateCodeState.ING -> {
            }
            BleStateCodeState.FINISH -> {
            }
            BleStateCodeState.RESPONSE -> {
                mDiscoverServiceBleTimer.reset()
                if (hasRegister) {
                    // 已注册则直接完成连接
                    bleChangeState(BleState(BleStateCodeOrder.CS_BLE_CONNECT, BleStateCodeState.FINISH))
                } else {
                    send(byteArrayOf(), characteristicWN)
                }
            }
            BleStateCodeState.TIME_OUT -> //连接失败
                bleChangeState(BleState.newConnectError())
            BleStateCodeState.FAILURE -> {
            }
            BleStateCodeState.ERROR -> {
            }
            BleStateCodeState.OUTAGES -> {
            }
            BleStateCodeState.CANCEL -> {
            }
            else -> XLog.e("没有处理的状态")
        }
    }

    //连接硬件
    private fun changeStateConnect(state: BleState) {
        when (state.state) {
            BleStateCodeState.ING -> {
            }
            BleStateCodeState.FINISH -> {
            }
            BleStateCodeState.RESPONSE -> {
                //通道连接
                mConnectBleTimer.reset()
                bleinfo = BLEINFO()
                bleinfo!!.mac = mBluetoothDevice!!.address
                bleinfo!!.id = mBluetoothDevice!!.name
                isConnect = true
            }
            BleStateCodeState.TIME_OUT -> //连接失败
                bleChangeState(BleState.newConnectError())
            BleStateCodeState.FAILURE -> //连接失败
                bleChangeState(BleState.newConnectError())
            BleStateCodeState.ERROR -> {
                close(true)
            }
            BleStateCodeState.OUTAGES ->
                bleChangeState(BleState.newConnectError())
            BleStateCodeState.CANCEL -> {
            }
            else -> XLog.e("没有处理的状态")
        }
    }

    //发现服务就会打开通道
    @Throws(InterruptedException::class)
    override fun discoveredServices(gatt: BluetoothGatt) {
        // Each subscription step returns early on failure, leaving characteristicWN and
        // characteristicACKW null and reporting no RESPONSE.
        if(mBluetoothGatt == null) {
            return
        }
        mBluetoothGattService = mBluetoothGatt?.getService(UUID_SERVICE)
        if(mBluetoothGattService == null) {
            XLog.e("mBluetoothGattService == null")
            return
        }
        var characteristic: BluetoothGattCharacteristic? = mBluetoothGattService?.getCharacteristic(UUID_NOTIFY_2)
        var descriptor = characteristic?.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR)
        if (descriptor != null) {
            if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                XLog.e("descriptor.setValue == 失敗")
                return
            }
        } else {
            XLog.e("")
            return
        }
        mBluetoothGatt?.writeDescriptor(descriptor)
        // The !! throws NullPointerException if mBluetoothGatt became null after the check at the
        // top.
        if (!mBluetoothGatt?.setCharacteristicNotification(characteristic, true)!!) {
            XLog.e("")
            return
        }
        // Gives the previous descriptor write time to finish, since Android's GATT client runs one
        // operation at a time.
        Thread.sleep(200)
        characteristic = mBluetoothGattService?.getCharacteristic(UUID_NOTIFY)
        descriptor = characteristic?.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR)
        if (descriptor != null) {
            if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                XLog.e("descriptor.setValue == 失敗")
                return
            }
        } else {
            XLog.e("")
            return
        }
        mBluetoothGatt?.writeDescriptor(descriptor)
        if (!mBluetoothGatt?.setCharacteristicNotification(characteristic, true)!!) {
            XLog.e("")
            return
        }
        Thread.sleep(200)
        characteristic = mBluetoothGattService?.getCharacteristic(UUID_ACK_RECEIVE)
        descriptor = characteristic?.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR)
        if (descriptor != null) {
            if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                XLog.e("descriptor.setValue == 失敗")
                return
            }
        } else {
            XLog.e("")
            return
        }
        mBluetoothGatt?.writeDescriptor(descriptor)
        if (!mBluetoothGatt?.setCharacteristicNotification(characteristic, true)!!) {
            XLog.e("")
            return
        }
        // Looked up only after all three subscriptions succeed.
        characteristicWN =mBluetoothGattService?.getCharacteristic(UUID_WN)
        characteristicACKW= mBluetoothGattService?.getCharacteristic(UUID_ACK_WRITE)
        // Handled in changeStateDiscoveredServices, which goes on to finish the connection or
        // start registration.
        bleChangeState(BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES, BleStateCodeState.RESPONSE)
    }

    //region --------------------------------- 硬件命令 ---------------------------------
    //data同步
    private fun ble同步数据() {
        // Starts the timer before the write so a lost response still produces a TIME_OUT and a
        // retry.
        bleTimer同步数据.timeingBegins()
        send(byteArrayOf(),  characteristicWN)
    }

}
