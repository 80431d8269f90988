/*
 * Runs a BLE body scale connection on top of BleBase. State changes enter through bleChangeState
 * and are sent by order to handlers for each phase, which move setup forward or turn failures into
 * connect errors. discoveredServices turns on notifications and finds the write characteristics.
 * transform then reads each incoming frame and does one of four things: acknowledges it, sends a
 * registration command built from the scan record, starts a data sync, or decodes weight and
 * impedance for the listener. isReady and currentWork carry state from one frame to the next, and
 * iBleGetData must be set before connecting because both the state path and the measurement path
 * call it.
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
import kotlin.experimental.xor

/**
 * hasRegister decides whether a discovery response finishes the connect at once or first writes to
 * characteristicWN. scanRecord is indexed up to byte 28 when the registration command is built.
 */
class BFBleNewClient(context: Context, val hasRegister: Boolean, val scanRecord: ByteArray) : BleBase(context) {
    override var bleinfo: BLEINFO? = null
    /**
     * Set to true once the registration command has been sent. The next 00 01 01 frame that
     * arrives outside a sync consumes it to start the sync.
     */
    var isReady = false
    private val bleTimer同步数据 = BleTimer(1500, 3, this, BleStateCodeOrder.CS_TZ体脂_TBSJ同步数据)
    /**
     * close resets every timer in this array, so a timer added to the class must also be listed
     * here to be cleared on disconnect.
     */
    private val bleTimers = arrayOf(this.mConnectBleTimer, this.mDiscoverServiceBleTimer, bleTimer同步数据)

    internal lateinit var iBleGetData: IBleBFGetData

    fun isConnected(): Boolean {
        return isConnect
    }

    /**
     * Resets all timers and clears mac and id, but keeps the bleinfo object itself.
     */
    override fun close(isReal: Boolean) {
        super.close(isReal)
        for (timer in bleTimers) {
            timer.reset()
        }
        bleinfo?.mac = null
        bleinfo?.id = null
    }

    fun setiBleGetData(iBleGetData: IBleBFGetData) {
        this.iBleGetData = iBleGetData
    }

    /**
     * The branches are tested in order and only the first match runs. An index that is out of
     * range in any branch is caught and logged by the outer catch. The method always returns
     * mDataLen unchanged.
     */
    override fun transform(characteristic: BluetoothGattCharacteristic, buffer: ByteArray, mDataLen: Int): Int {
        val weight = formatByte(buffer.take(11).toByteArray())
        val weightHex = String.format("", buffer[4])
        val impedanceHex = String.format("", buffer[3])
        XLog.e("mika , weight :" + weight + " , " + weightHex + impedanceHex)
        try {
            if (buffer[0].toInt() == 0 && buffer[1] == 0x01.toByte() && buffer[2] == 0x01.toByte()) {
                // This resets the sync timer only while currentWork is the sync order. Since
                // currentWork changes only on ING states, later 00 01 01 frames keep landing here
                // until another ING state arrives.
                if (currentWork == BleStateCodeOrder.CS_TZ体脂_TBSJ同步数据) {
                    changeState(BleState(BleStateCodeOrder.CS_TZ体脂_TBSJ同步数据, BleStateCodeState.RESPONSE))
                } else if (isReady) {
                    // Sync starts before isReady is cleared, so a failing send leaves the flag
                    // set.
                    ble同步数据()
                    isReady = false
                }
            } else if (buffer[1] == 0x03.toByte() && buffer.size == 5) {
                val ack = byteArrayOf(0x00, 0x01, 0x01)
                Thread.sleep(100)
                send(ack, characteristicACKW)
            } else if (buffer[2] == 0x00.toByte() && buffer[3] == 0x07.toByte()) {
                val ack = byteArrayOf(0x00, 0x01, 0x01)
                Thread.sleep(100)
                send(ack, characteristicACKW)
                XLog.d("scanRecord" + formatByte(scanRecord))
                // Pairing key, XOR-ed with bytes 23..28 of the scan record
                val encryptionKey = arrayOf<Byte>(0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
                // The frame is 13 bytes long: five fixed bytes, then scan record bytes 23 to 28
                // combined by XOR with the key, then 01 01. A scan record shorter than 29 bytes
                // throws here, and the command is not sent.
                val registerCommand: ByteArray = byteArrayOf(0x10.toByte(), 0x0B.toByte(), 0x00.toByte(),
                    0x08.toByte(),
                    0x01.toByte(), (encryptionKey[0] xor scanRecord[23]).toByte(), (encryptionKey[1] xor scanRecord[24]).toByte(),
                    (encryptionKey[2] xor scanRecord[25]).toByte(),
                    (encryptionKey[3] xor scanRecord[26]).toByte(),
                    (encryptionKey[4] xor scanRecord[27]).toByte(),
                    (encryptionKey[5] xor scanRecord[28]).toByte(),
                    0x01.toByte(), 0x01.toByte())
                Thread.sleep(100)
                send(registerCommand, characteristicWN)
                isReady = true
            } else if (buffer[0] == 0xcf.toByte() && buffer[9] == 0x00.toByte()) {
                // Weight is byte 4 as the high byte and byte 3 as the low byte. For example, bytes
                // 3 and 4 of 0x10 and 0x02 give 2*256+16 = 528. Impedance is three bytes, low byte
                // first: bytes 5 to 7 of 0x34, 0x12, 0x00 give 52+18*256 = 4660.
                val mWeight =
                    byte2Int(buffer[4]) * 256 + byte2Int(buffer[3])
                val mImpedance =
                    byte2Int(buffer[5]) + byte2Int(buffer[6]) * 256 + byte2Int(buffer[7]) * 256 * 256
                XLog.e("收到数据:体重" + mWeight.toString() + "" + mImpedance)
                val ack = byteArrayOf(0x00, 0x01, 0x01)
                SystemClock.sleep(50)
                send(ack, characteristicACKW)
                // A listener failure, including iBleGetData not yet being set, is logged here so
                // the acknowledgement already sent still stands.
                try {
                    iBleGetData.onReceive(mWeight, mImpedance)
                } catch (e: Exception) {
                    XLog.w("", e)
                }
            }
        } catch (e: Exception) {
            XLog.w(e)
        }
        return mDataLen
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        super.onCharacteristicChanged(gatt, characteristic)
        val value = characteristic.value
        XLog.e("onCharacteristicChanged" + formatByte(value))
    }

    override fun bleChangeState(state: BleState) {
        // The listener callback is queued on mPoolCallBack before changeState runs, but because it
        // runs on another executor the listener can see the state after the handler has acted on
        // it.
        mPool.execute {
            mPoolCallBack.execute { iBleGetData.onConnectStateChange(state) }
            changeState(state)
        }
    }

    private fun changeState(state: BleState) {
        XLog.i(BleStateUtil.getState(state))
        // Only ING states change currentWork. RESPONSE, TIME_OUT and the other states leave the
        // last work in place.
        if (state.state == BleStateCodeState.ING) {
            currentWork = state.order
        }
        when (state.order) {
            BleStateCodeOrder.CS_BLE_CONNECT -> changeStateConnect(state)
            BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES -> changeStateDiscoveredServices(state)
            BleStateCodeOrder.CS_TZ体脂_TBSJ同步数据 -> changeState数据同步(state)
            else -> XLog.e("没有处理的命令")
        }
    }

    private fun changeState数据同步(state: BleState) {
        when (state.state) {
            BleStateCodeState.ING -> Unit
            BleStateCodeState.TIME_OUT -> Unit
            // A sync response only stops the sync timer. Every other state is ignored.
            BleStateCodeState.RESPONSE -> bleTimer同步数据.reset()
            BleStateCodeState.FINISH -> Unit
            BleStateCodeState.FAILURE -> Unit
            BleStateCodeState.ERROR -> Unit
            BleStateCodeState.OUTAGES -> Unit
            BleStateCodeState.CANCEL -> Unit
            else -> Unit
        }
    }

    var characteristicACKW: BluetoothGattCharacteristic? = null
    var characteristicWN: BluetoothGattCharacteristic? = null

    var currentWork: BleStateCodeOrder? = null // 当前正在做什么

    private fun changeStateDiscoveredServices(state: BleState) {
        when (state.state) {
            BleStateCodeState.ING -> Unit
            // A discovery timeout is sent back through bleChangeState as a connect error, so
            // changeStateConnect handles it.
            BleStateCodeState.TIME_OUT -> bleChangeState(BleState.newConnectError())
            BleStateCodeState.RESPONSE -> {
                mDiscoverServiceBleTimer.reset()
                if (hasRegister) {
                    bleChangeState(BleState(BleStateCodeOrder.CS_BLE_CONNECT, BleStateCodeState.FINISH))
                } else {
                    // Without registration, the connect is not finished here, and setup continues
                    // only through frames handled in transform.
                    send(byteArrayOf(), characteristicWN)
                }
            }
            BleStateCodeState.FINISH -> Unit
            BleStateCodeState.FAILURE -> Unit
            BleStateCodeState.ERROR -> Unit
            BleStateCodeState.OUTAGES -> Unit
            BleStateCodeState.CANCEL -> Unit
            else -> XLog.e("没有处理的状态")
        }
    }

    private fun changeStateConnect(state: BleState) {
        when (state.state) {
            BleStateCodeState.ING -> Unit
            BleStateCodeState.TIME_OUT -> bleChangeState(BleState.newConnectError())
            BleStateCodeState.RESPONSE -> {
                mConnectBleTimer.reset()
                bleinfo = BLEINFO()
                // The !! operators throw if mBluetoothDevice is null when the connect response
                // arrives.
                bleinfo!!.mac = mBluetoothDevice!!.address
                bleinfo!!.id = mBluetoothDevice!!.name
                isConnect = true
            }
            BleStateCodeState.FINISH -> Unit
            BleStateCodeState.FAILURE -> bleChangeState(BleState.newConnectError())
            // An ERROR closes for real, while TIME_OUT, FAILURE and OUTAGES are turned into a
            // connect error that passes through this handler again.
            BleStateCodeState.ERROR -> close(true)
            BleStateCodeState.OUTAGES -> bleChangeState(BleState.newConnectError())
            BleStateCodeState.CANCEL -> Unit
            else -> XLog.e("没有处理的状态")
        }
    }

    @Throws(InterruptedException::class)
    override fun discoveredServices(gatt: BluetoothGatt) {
        // The gatt parameter is not used; mBluetoothGatt is read instead. The early returns report
        // no state, so the discovery timer is left to expire.
        if (mBluetoothGatt == null) {
            return
        }
        mBluetoothGattService = mBluetoothGatt?.getService(UUID_SERVICE)
        if (mBluetoothGattService == null) {
            XLog.e("mBluetoothGattService == null")
            return
        }
        val characteristic = mBluetoothGattService?.getCharacteristic(UUID_NOTIFY)
        var descriptor = characteristic?.getDescriptor(BleBase.UUID_NOTIFICATION_DESCRIPTOR)
        descriptor?.run {
                if (setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    mBluetoothGatt?.writeDescriptor(this)
                    // Only a gatt that explicitly refuses notifications stops the setup
                    if (mBluetoothGatt?.setCharacteristicNotification(characteristic, true) != false) {
                        Thread.sleep(200)
                        // UUID_WN and UUID_ACK_WRITE hold the same UUID, so both fields look up
                        // the same characteristic.
                        characteristicWN = mBluetoothGattService?.getCharacteristic(UUID_WN)
                        characteristicACKW = if (mBluetoothGattService != null) mBluetoothGattService!!.getCharacteristic(
                            UUID_ACK_WRITE) else null
                        bleChangeState(BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES, BleStateCodeState.RESPONSE)
                    }
                } else XLog.e("mika descriptor.setValue == 失敗")
            }
    }


    /**
     * The sync timer is started before the write, so a send that throws still leaves the timer
     * running.
     */
    private fun ble同步数据() {
        bleTimer同步数据.timeingBegins()
        send(byteArrayOf(), characteristicWN)
    }

    /**
     * Reads are ignored, and data arrives only through notifications.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {}

    companion object {
        // The body-scale SDK's GATT layout (com.norveto.ppscale GattServiceDispatcher): service
        // fff0, notify fff4, write fff1.
        var UUID_SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        /**
         * These are mutable companion fields shared by every instance. Three of them hold fff1 and
         * three hold fff4, so changing one does not change the others with the same value.
         */
        var UUID_ACK_WRITE: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        var UUID_ACK_RECEIVE: UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb")
        var UUID_WR: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        var UUID_WN: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        var UUID_NOTIFY: UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb")
        var UUID_NOTIFY_2: UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb")
    }
}
