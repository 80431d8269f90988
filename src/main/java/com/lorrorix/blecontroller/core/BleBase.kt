/*
 * Manages one Bluetooth Low Energy GATT connection on behalf of subclasses. connect opens the
 * link, and MyBluetoothGattCallback reports connection changes through bleChangeState and starts
 * service discovery. Once services are found, the subclass's discoveredServices runs on a fresh
 * thread. Outgoing bytes go through send to the write characteristic after a check against the
 * system's list of GATT-connected devices. Incoming notifications are copied, queued on a
 * single-thread executor, appended to a 1024-byte reassembly buffer and handed to the subclass's
 * transform. The isClose flag set by close separates a deliberate shutdown from a dropped link, so
 * only a dropped link is reported as an outage.
 */
package com.lorrorix.blecontroller.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.SystemClock

import com.elvishew.xlog.XLog
import com.lorrorix.blecontroller.BLEINFO
import com.lorrorix.blecontroller.state.BleState
import com.lorrorix.blecontroller.state.BleStateCodeOrder
import com.lorrorix.blecontroller.state.BleStateCodeState
import com.lorrorix.blecontroller.state.BleTimer

import java.lang.reflect.Method
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Subclasses supply discoveredServices, bleChangeState, transform and onCharacteristicRead. The
 * adapter is fetched in the init block, which runs after every property initializer above it, so
 * both timers are built before mBluetoothAdapter is set.
 */
abstract class BleBase protected constructor(mContext: Context) {
    companion object {
        val TAG = "BleBase"
        val UUID_NOTIFICATION_DESCRIPTOR: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    protected var mContext: Context = mContext
    protected var mBluetoothAdapter: BluetoothAdapter? = null
    protected var mBluetoothDevice: BluetoothDevice? = null
    protected var mBluetoothGatt: BluetoothGatt? = null
    protected var mBluetoothGattService: BluetoothGattService? = null
    protected var mBluetoothGattCharacteristicWrite: BluetoothGattCharacteristic? = null
    protected var mBluetoothGattCharacteristicRead: BluetoothGattCharacteristic? = null
    /**
     * Set to false by close; nothing in this class sets it to true, and connection checks go
     * through isConnected instead.
     */
    protected var isConnect = false
    protected lateinit var mGattCallback: MyBluetoothGattCallback

    //配对的地址
    protected lateinit var mDeviceAddress: String
    /**
     * Open so a subclass can override it; BLEINFO's contents are not used in this class.
     */
    protected  open var bleinfo: BLEINFO? = BLEINFO()

    //来自蓝牙的数据
    protected var mDataLen = 0
    /**
     * Reassembly buffer for notification bytes, written only on the mPoolDataHandling thread;
     * mDataLen counts its valid leading bytes and never exceeds its 1024-byte size after an
     * append.
     */
    protected var mBuffer = ByteArray(1024)

    //重复数据判断
    protected var mDuplicatesBuffer = ByteArray(1024)
    protected var mDuplicatesLength: Long = 0
    protected var mDuplicatesTime: Long = 0
    /**
     * True only after close(true); send and onConnectionStateChange then stop reporting OUTAGES
     * for a link that was closed on purpose.
     */
    protected var isClose = false

    protected var mPool: ExecutorService =
        Executors.newSingleThreadExecutor() //线程池
    /**
     * Single-threaded, so notification chunks are appended to mBuffer one at a time and in the
     * order they arrive.
     */
    protected var mPoolDataHandling: ExecutorService = Executors.newSingleThreadExecutor()
    protected var mPoolCallBack: ExecutorService = Executors.newSingleThreadExecutor()

    protected var mConnectBleTimer: BleTimer =
        BleTimer(6000, 5, this, BleStateCodeOrder.CS_BLE_CONNECT)

    protected var mDiscoverServiceBleTimer: BleTimer =
        BleTimer(6000, 5, this, BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES)

    /**
     * 连接指定地址的设备
     */
    fun connect(strServerAddress: String) {
        // Releases any previous GATT and clears isClose, so a later drop of this new link is
        // reported as an outage.
        close(false)
        // Stored before the adapter check because send reads mDeviceAddress; send throws if
        // connect was never called, since the field is lateinit.
        mDeviceAddress = strServerAddress
        // The adapter is null when the device has no Bluetooth; in that case, or when Bluetooth is
        // off, no timer starts and no state is reported.
        if (mBluetoothAdapter == null || !mBluetoothAdapter!!.isEnabled) {
            return
        }
        mConnectBleTimer.timeingBegins()
        mBluetoothDevice = mBluetoothAdapter!!.getRemoteDevice(mDeviceAddress)
        mGattCallback = MyBluetoothGattCallback()
        // autoConnect is false, so this is a direct connection attempt; the result arrives in
        // mGattCallback.onConnectionStateChange.
        mBluetoothGatt = mBluetoothDevice!!.connectGatt(mContext, false, mGattCallback)
    }

    /**
     * isReal true marks a deliberate shutdown; connect passes false only to tear down the previous
     * link.
     */
    open fun close(isReal: Boolean) {
        isClose = isReal
        isConnect = false
        if (mBluetoothGatt != null) {
            mBluetoothGatt!!.close()
            mBluetoothGatt!!.disconnect()
            mBluetoothGatt = null
        }
    }

    /**
     * XOR of the first len bytes, for example [0x01, 0x02, 0x04] gives 0x07; buffer[0] is read
     * even when len is 0, so an empty array throws.
     */
    private fun crc(buffer: ByteArray, len: Int): Byte {
        var crc = buffer[0]
        var i = 1
        while (i < len) {
            crc = (crc.toInt() xor buffer[i].toInt()).toByte()
            i++
        }
        return crc
    }

    protected fun byte2Int(b: Byte): Int {
        val value: Int = b.toInt()
        // Maps a signed byte to 0..255, for example -1 becomes 255 and 0x7F stays 127.
        return if (value < 0) 256 + value else value
    }

    //判断这次buffer是否和上一次重复
    private fun isDuplicates(buffer: ByteArray, length: Int): Boolean {
        // 如果长度和上次不一样
        if (length.toLong() != mDuplicatesLength) {
            return false
        } else {
            /* 循环查看内容是否一样，如果内容不一样直接返回false，并且记录此次内容 */for (i in buffer.indices) {
                if (buffer[i] != mDuplicatesBuffer[i]) {
                    System.arraycopy(buffer, 0, mDuplicatesBuffer, 0, buffer.size)
                    return false
                }
            }
            /* 重复判定只在3秒内有效 */
            if (System.currentTimeMillis() - mDuplicatesTime > 3 * 1000) {
                XLog.e("isDuplicates: 真心不对劲")
                return false
            } else {
                mDuplicatesTime = System.currentTimeMillis()
                mDuplicatesLength = length.toLong()
                return true
            }
        }
    }

    fun refreshDeviceCache(): Boolean {
        try {
            // refresh is not part of the public BluetoothGatt API, so it is looked up by
            // reflection; if it is missing, getMethod throws, the catch logs it and false is
            // returned.
            val refresh: Method? = BluetoothGatt::class.java.getMethod("refresh")
            if (refresh != null && mBluetoothGatt != null) {
                val success = refresh.invoke(mBluetoothGatt) as Boolean
                XLog.i("Refreshing result: $success")
                return success
            }
        } catch (e: Exception) {
            XLog.e("An exception occured while refreshing device", e)
        }
        return false
    }

    protected val deviceAddress: String?
        get() = if (mBluetoothDevice == null) {
            null
        } else mBluetoothDevice!!.address

    /**
     * Splits bytes into writes of at most 20 bytes, each preceded by a 50 ms sleep, which blocks
     * the calling thread. For 45 bytes, fullChunks is 2 (bytes 0..19 and 20..39) and nCount is 5
     * (bytes 40..44).
     */
    private fun sendLongPacket(bytes: ByteArray?) {
        if (bytes == null) {
            XLog.e("sendLongPacket: 数组是NULL")
            return
        } else if (bytes.isNotEmpty()) {
            var log = String.format("sendLongPacket：%d bytes [", bytes.size)
            for (i in bytes.indices) {
                log += String.format("%02X ", bytes[i])
            }
            XLog.i("$log]")
        }
        if (bytes.size <= 20) {
            send(bytes)
            return
        }
        val fullChunks = bytes.size / 20
        if (fullChunks > 0) {
            var nIndex = 0
            do {
                val chunk = ByteArray(20)
                System.arraycopy(bytes, nIndex * 20, chunk, 0, 20)
                SystemClock.sleep(50)
                send(chunk)
            } while (++nIndex < fullChunks)
        }
        val nCount = bytes.size % 20
        if (nCount > 0) {
            val chunk = ByteArray(nCount)
            System.arraycopy(bytes, bytes.size - nCount, chunk, 0, nCount)
            SystemClock.sleep(50)
            send(chunk)
        }
    }

    /**
     * Returns -1 when the stored address is not in the system's GATT-connected list. Otherwise it
     * returns 0, even when no characteristic or GATT is available and nothing was written.
     */
    protected fun send(buffer: ByteArray?, characteristic: BluetoothGattCharacteristic? = mBluetoothGattCharacteristicWrite): Int {
        if (!isConnected(mDeviceAddress)) {
            XLog.i("!IsConnected().")
            if (!isClose) {
                bleChangeState(BleState(BleStateCodeOrder.CS_BLE_CONNECT, BleStateCodeState.OUTAGES))
            }
            return -1
        }
        if (characteristic != null && mBluetoothGatt != null) {
            characteristic.value = buffer
            // Sleeps 50 ms on the caller's thread before every write, on top of the 50 ms sleeps
            // in sendLongPacket.
            Thread.sleep(50)
            mBluetoothGatt!!.writeCharacteristic(characteristic)
        } else {
            XLog.i("characteristic")
        }
        return 0
    }

    @Throws(InterruptedException::class)
    abstract fun discoveredServices(gatt: BluetoothGatt)
    abstract fun bleChangeState(state: BleState)
    /**
     * Convenience overload that wraps the order and state into a BleState.
     */
    fun bleChangeState(order: BleStateCodeOrder, state: BleStateCodeState) {
        bleChangeState(BleState(order, state))
    }

    open fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // The read result comes back through MyBluetoothGattCallback.onCharacteristicRead to the
        // abstract onCharacteristicRead.
        mBluetoothGatt!!.readCharacteristic(characteristic)
        // Copied on the callback thread, so the queued task works on this notification's bytes
        // rather than whatever value the characteristic holds when the task runs.
        val temp = ByteArray(characteristic.value.size)
        System.arraycopy(characteristic.value, 0, temp, 0, temp.size)
        mPoolDataHandling.execute(Runnable {
            if (temp.isEmpty()) {
                return@Runnable
            }
            val str = "从设备接收到：" + temp.size + " bytes [" + formatByte(temp) + "]"
            XLog.i(str)

            if (temp.size > 0) {
                // When the new chunk does not fit, all buffered bytes are discarded; a chunk that
                // alone exceeds 1024 bytes is dropped as well.
                if (mDataLen < 0 || mDataLen + temp.size > mBuffer.size) {
                    XLog.e("onCharacteristicChanged: 缓冲区已满，丢弃 $mDataLen bytes")
                    mDataLen = 0
                    if (temp.size > mBuffer.size) {
                        return@Runnable
                    }
                }
                // 把数据存入内存中
                System.arraycopy(temp, 0, mBuffer, mDataLen, temp.size)
                mDataLen += temp.size
                // 去验证存入的数据
                val length = transform(characteristic, mBuffer, mDataLen)
                // The buffer is emptied when transform reports all mDataLen bytes handled. A part
                // handled is dropped from the front; the rest is kept, and the next chunk is
                // appended after it.
                if (length == mDataLen) { // 数据已全部处理

                    // For example, with mDataLen 30, a return of 12 moves bytes 12..29 to 0..17
                    // and leaves mDataLen at 18. A return of 0, a negative value or more than
                    // mDataLen leaves the buffer unchanged until more data arrives.
                    mDataLen = 0
                } else if (length in 1 until mDataLen) {
                    System.arraycopy(mBuffer, length, mBuffer, 0, mDataLen - length)
                    mDataLen -= length
                }
            }

        })
    }

    // 验证是否为完整数据
    abstract fun transform(characteristic: BluetoothGattCharacteristic, mBuffer: ByteArray, mDataLen: Int): Int

    /**
     * Receives the result of the read issued in onCharacteristicChanged, along with any other
     * characteristic read.
     */
    abstract fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    )

    /**
     * Asks the system BluetoothManager for GATT-connected devices instead of using isConnect. The
     * address is compared case-insensitively, so "aa:bb:…" matches "AA:BB:…".
     */
    fun isConnected(mac: String): Boolean {
        val bluetoothManager =
        mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val connectedDevices: List<BluetoothDevice> =
            bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)


        for (device in connectedDevices) {
            if (device.address.lowercase() == mac.lowercase()) {
                return true
            }
        }
        return false
    }

    /**
     * For example, [0x0A, 0xFF] gives "{2}[0A FF]" and an empty array gives "{0}[]".
     */
    fun formatByte(bytes: ByteArray): String {
        var str: String = "{" + bytes.size + "}["
        for (i in bytes.indices) {
            str += String.format("%02X", bytes[i])
            if (i != bytes.size - 1) {
                str += " "
            }
        }
        str += "]"
        return str
    }

    /**
     * GATT 事件回调
     */
    inner class MyBluetoothGattCallback : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            XLog.i("onConnectionStateChange() called with gatt = [$gatt], status = [$status], newState = [$newState]")
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Reports RESPONSE for the connect step, then starts the discovery timer before
                // asking for services. The outcome arrives in onServicesDiscovered.
                bleChangeState(BleState(BleStateCodeOrder.CS_BLE_CONNECT, BleStateCodeState.RESPONSE))

                mDiscoverServiceBleTimer.timeingBegins()
                mBluetoothGatt!!.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Other states, such as connecting or disconnecting, are only logged.
                if (!isClose) bleChangeState(
                    BleState(
                        BleStateCodeOrder.CS_BLE_CONNECT,
                        BleStateCodeState.OUTAGES
                    )
                )
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                XLog.i("ACTION_GATT_SERVICES_DISCOVERED")
                for (bluetoothGattService in gatt.services) XLog.i("Found service: " + bluetoothGattService.uuid)
                // Runs on its own thread because discoveredServices may block or sleep, as its
                // InterruptedException declaration allows, and the GATT callback thread must stay
                // free to deliver further events.
                Thread {
                    try {
                        discoveredServices(gatt)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }.start()
            } else {
                // A failed discovery is only logged; no state change is reported through
                // bleChangeState.
                XLog.w("onServicesDiscovered received: $status")
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            val msg = characteristic.value
            XLog.w("onCharacteristicRead received: $status," + formatByte(msg))
            this@BleBase.onCharacteristicRead(gatt, characteristic, status)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            val msg = characteristic.value
            XLog.w("onCharacteristicChanged received: " + formatByte(msg))
            this@BleBase.onCharacteristicChanged(gatt, characteristic)
        }



        /**
         * 写入返回
         */
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            val msg = characteristic.value
            XLog.w("onCharacteristicWrite received: $status," + formatByte(msg))
            // Only logs what was written; no state is reported and no further write is triggered
            // from here.
            val temp = ByteArray(characteristic.value.size)
            System.arraycopy(characteristic.value, 0, temp, 0, temp.size)
            if (temp.size > 0) {
                var log = String.format("发送到设备：%d bytes [", temp.size)
                for (i in temp.indices) {
                    log += String.format("%02X ", temp[i])
                }
                XLog.i("$log]")
            }
        }

        /**
         * Callback reporting the result of a descriptor read operation.
         */
        override fun onDescriptorRead(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            super.onDescriptorRead(gatt, descriptor, status)
            XLog.e("MyBluetoothGattCallback.onDescriptorRead(gatt = [$gatt], descriptor = [$descriptor], status = [$status])")
        }

        /**
         * Callback indicating the result of a descriptor write operation.
         */
        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)
            val id = descriptor.uuid.toString()
            XLog.e("MyBluetoothGattCallback.onDescriptorWrite(UUID = [" + id + "], descriptor = [" + formatByte(descriptor.value) + "], status = [" + status + "])")
        }

        /**
         * Callback invoked when the reliable write transaction has been completed.
         */
        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
            super.onReliableWriteCompleted(gatt, status)
            XLog.e("MyBluetoothGattCallback.onReliableWriteCompleted(gatt = [$gatt], status = [$status])")
        }

        /**
         * Callback reporting the RSSI for a remote device connection.
         * This callback is triggered in response to the
         * [BluetoothGatt.readRemoteRssi] function.
         */
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            XLog.e("MyBluetoothGattCallback.onReadRemoteRssi(gatt = [" + gatt + "], rssi = [" + rssi + "], status = [" + status + "])")
        }

        /**
         * Callback invoked when the MTU for a given connection changes.
         */
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            XLog.e("MyBluetoothGattCallback.onMtuChanged(gatt = [$gatt], mtu = [$mtu], status = [$status])")
        }
    }

    /**
     * getSystemService is cast directly to BluetoothManager, while the adapter it returns may
     * still be null; connect checks for that.
     */
    init {
        mBluetoothAdapter =
            (mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
}
