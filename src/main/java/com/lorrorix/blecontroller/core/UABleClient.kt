/*
 * Parses a text report sent by a BLE device and runs the connection state machine for that device.
 * Incoming bytes reach transform. It waits until the buffered data ends with three CR LF pairs,
 * decodes the data as GBK, pulls labelled values out line by line and passes them to
 * iBleGetData.onReceive. State changes go through bleChangeState, which queues the listener call
 * and changeState on separate executors; changeState resets the timers and records the device's
 * address and name. discoveredServices turns on notifications and then reports discovery as
 * answered, which is re-sent as a finished connect.
 */
package com.lorrorix.blecontroller.core

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import com.elvishew.xlog.XLog
import com.lorrorix.blecontroller.BLEINFO
import com.lorrorix.blecontroller.lnterface.IBleGetData
import com.lorrorix.blecontroller.state.BleState
import com.lorrorix.blecontroller.state.BleStateCodeOrder
import com.lorrorix.blecontroller.state.BleStateCodeState
import com.lorrorix.blecontroller.state.BleTimer
import com.lorrorix.blecontroller.util.BleStateUtil
import java.nio.charset.Charset
import java.util.UUID
import java.util.regex.Pattern

class UABleClient(context: Context) : BleBase(context) {
    /**
     * This is lateinit, so setiBleGetData must run before any data or state change arrives, or the
     * first use throws UninitializedPropertyAccessException.
     */
    internal lateinit var iBleGetData: IBleGetData
    fun setiBleGetData(iBleGetData: IBleGetData) {
        this.iBleGetData = iBleGetData
    }
    fun isConnected():Boolean{
        // In this class, isConnect is set true only when changeStateConnect handles a connect
        // RESPONSE.
        return isConnect
    }
    /**
     * After the base close, both watched timers are reset and the stored mac and id are cleared,
     * so the next connection starts without stale values; the bleinfo object itself is kept.
     */
    override fun close(isReal: Boolean) {
        super.close(isReal)
        for (timer in bleTimers) {
            timer.reset()
        }
        bleinfo?.mac = null
        bleinfo?.id = null
    }
    //这几个时间是需要监听的
    private val bleTimers = arrayOf<BleTimer>(mConnectBleTimer, mDiscoverServiceBleTimer)

    /**
     * A new BLEINFO is created on each connect RESPONSE and filled from mBluetoothDevice.
     */
    override var bleinfo: BLEINFO? = null

    /**
     * 格式化数据
     */
    override fun transform(characteristic: BluetoothGattCharacteristic, buffer: ByteArray, mDataLen: Int): Int {
        // Only the first mDataLen bytes of buffer count as the current data.
        val data = ByteArray(mDataLen)
        System.arraycopy(buffer, 0, data, 0, mDataLen)
        // The report counts as complete only when the last six bytes are 13,10,13,10,13,10. This
        // needs at least six bytes. The method returns mDataLen when a report was parsed and 0
        // otherwise.
        if (data[mDataLen - 6] == 13.toByte() &&
                data[mDataLen - 5] == 10.toByte() &&
                data[mDataLen - 4] == 13.toByte() &&
                data[mDataLen - 3] == 10.toByte() &&
                data[mDataLen - 2] == 13.toByte() &&
                data[mDataLen - 1] == 10.toByte()) {
            XLog.i("检测到尾部了")
            var charsetName = "GBK"
            var charset = Charset.forName(charsetName)
            var dataStr = String(data, charset)
            XLog.i("使用${charsetName}编码转换过来:" + dataStr)

            // A field stays an empty string when its line is missing or its pattern fails, and
            // onReceive still gets called with it.
            var serialNumber:String = ""
            var date:String = ""
            var time:String = ""
            var batchNumber:String = ""
            var chol:String = ""
            var hdlc:String = ""
            var trig:String = ""
            var calcldl:String = ""
            var tchdl:String = ""
            // Splitting on \n alone leaves a trailing \r on each line; startsWith and find still
            // match because the patterns don't anchor at the line end.
            for (line in dataStr.split("\n")) {
                line.trim()
                if (line.startsWith(" 序列号 :  ")) {
                    var p = Pattern.compile(" 序列号 :  (\\d+)")
                    var m = p.matcher(line)
                    // The break after the first find makes this loop act as a single if.
                    while(m.find()){
                        serialNumber = m.group(1)
                        break
                    }
                }else if(line.startsWith(" 日  期 :  ")){
                    var p = Pattern.compile(" 日  期 :  (\\d+) (\\d+) (\\d+)")
                    var m = p.matcher(line)
                    while(m.find()){
                        // For example, captures 12, 34 and 56 produce " 12-34-56", which keeps a
                        // leading space.
                        date = String.format(" %s-%s-%s", m.group(1), m.group(2), m.group(3))
                        break
                    }
                }else if(line.startsWith(" 时  间 :  ")){
                    // (\w+) takes whatever word follows the minutes; any suffix other than AM or
                    // PM leaves the hour as written.
                    var p = Pattern.compile(" 时  间 :  (\\d+):(\\d+) (\\w+)")
                    var m = p.matcher(line)
                    while(m.find()){
                        var hour = "";
                        // Converts PM hours below 12 to 24-hour form, e.g. "03:25 PM" gives
                        // "15:25". "12:05 PM" stays "12:05" and "12:05 AM" gives "00:05".
                        if(m.group(3) == "PM" && m.group(1).toInt() < 12){
                            hour = (m.group(1).toInt()+12).toString()
                        }else if(m.group(3) == "AM" && m.group(1).toInt() == 12){
                            hour = "00"
                        }else{
                            hour = m.group(1)
                        }
                        time = hour+":"+m.group(2)
                        break
                    }
                }else if(line.startsWith(" 结  果 :  ")){

                }else if(line.startsWith(" 批  号 :  ")){
                    // In Java, '.' does not match \r, so the batch number stops before the
                    // trailing carriage return.
                    var p = Pattern.compile(" 批  号 :  (.+)")
                    var m = p.matcher(line)
                    while(m.find()){
                        batchNumber = m.group(1)
                        break
                    }
                }else if(line.startsWith(" CHOL   :  ")){
                    // This accepts integers or decimals, e.g. "5.12"; group 2 is the optional
                    // fraction and is not read separately.
                    var p = Pattern.compile(" CHOL   :  (\\d+(\\.\\d+)?)")
                    var m = p.matcher(line)
                    while(m.find()){
                        chol = m.group(1)
                        break
                    }
                }else if(line.startsWith(" HDLCHOL:  ")){
                    // This line is split instead of matched: the text after the first colon is
                    // trimmed and its first space-separated token is kept, e.g. "  1.30 x" gives
                    // "1.30".
                    var split = line.split(":")
                    var split1 = split.get(1).trim().split(" ")
                    XLog.d("split1.........."+split1.size)
                    hdlc = split1.get(0)
                    XLog.d("hdlc::::::::::::"+hdlc)
                }else if(line.startsWith(" TRIG   :  ")){
                    var p = Pattern.compile(" TRIG   :  (\\d+(\\.\\d+)?)")
                    var m = p.matcher(line)
                    while(m.find()){
                        trig = m.group(1)
                        break
                    }
                }else if(line.startsWith(" CALCLDL:  ")){
                    var p = Pattern.compile(" CALCLDL:  (\\d+(\\.\\d+)?)")
                    var m = p.matcher(line)
                    while(m.find()){
                        calcldl = m.group(1)
                        break
                    }
                }else if(line.startsWith(" TC/HDL :  ")){
                    var p = Pattern.compile(" TC/HDL :  (\\d+(\\.\\d+)?)")
                    var m = p.matcher(line)
                    while(m.find()){
                        tchdl = m.group(1)
                        break
                    }
                }
            }
            // The listener is called on whatever thread called transform, and only for complete
            // reports.
            iBleGetData.onReceive(serialNumber,date,time,batchNumber,chol,hdlc,trig,calcldl,tchdl)
            return mDataLen
        } else {
            XLog.i("没检测到尾部")
            return 0
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        super.onCharacteristicChanged(gatt, characteristic)
        val data: ByteArray? = characteristic.value
        // Only logs; data!! throws if the characteristic has no value.
        XLog.e("onCharacteristicChanged" + formatByte(data!!))
    }

    /**
     * Read results are ignored.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {

    }

    override fun bleChangeState(state: BleState) {
        // The listener call goes to mPoolCallBack while changeState runs on mPool, so the two may
        // run in either order.
        mPool.execute {
            mPoolCallBack.execute{
                iBleGetData.onConnectStateChange(state)
            }
            changeState(state)
        }
    }

    private fun changeState(state: BleState) {
        XLog.i(BleStateUtil.getState(state))
        // Only the connect and service-discovery orders are routed; any other order is just
        // logged.
        when (state.order) {
            BleStateCodeOrder.CS_BLE_CONNECT -> changeStateConnect(state)
            BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES -> changeStateDiscoveredServices(state)
            else -> XLog.e("没有处理的命令")
        }
    }

    private fun changeStateDiscoveredServices(state: BleState) {
        when (state.state) {
            BleStateCodeState.CANCEL -> {

            }
            BleStateCodeState.ERROR -> {

            }
            BleStateCodeState.FAILURE -> {

            }
            BleStateCodeState.FINISH -> {

            }
            BleStateCodeState.ING -> {

            }
            BleStateCodeState.OUTAGES -> {

            }
            // A discovery answer stops the discovery timer and is sent back through the queue as a
            // connect FINISH, which changeStateConnect takes no action on.
            BleStateCodeState.RESPONSE -> {
                mDiscoverServiceBleTimer.reset()
                bleChangeState(BleState(BleStateCodeOrder.CS_BLE_CONNECT, BleStateCodeState.FINISH))
            }
            BleStateCodeState.TIME_OUT -> {
                //连接成功但是发现超时
                bleChangeState(BleState.newConnectError())
            }
            else -> XLog.e("没有处理的状态")
        }
    }

    private fun changeStateConnect(state: BleState) {
        when (state.state) {
            BleStateCodeState.CANCEL -> {

            }
            BleStateCodeState.ERROR -> {
                // ERROR is the only state in this method that closes the connection directly.
                close(true)
            }
            BleStateCodeState.FAILURE -> {
                //连接失败了
                bleChangeState(BleState.newConnectError())
            }
            BleStateCodeState.FINISH -> {

            }
            BleStateCodeState.ING -> {

            }
            BleStateCodeState.OUTAGES -> {
                //意外断掉了
                bleChangeState(BleState.newConnectError())
            }
            BleStateCodeState.RESPONSE -> {
                // Getting the GATT stops the connect timer; mBluetoothDevice!! throws if no device
                // is set.
                mConnectBleTimer.reset()
                //获取到GATT了
                bleinfo = BLEINFO()
                bleinfo!!.mac = mBluetoothDevice!!.address
                bleinfo!!.id = mBluetoothDevice!!.name

                isConnect = true
            }
            BleStateCodeState.TIME_OUT -> {
                //连接超时
                bleChangeState(BleState.newConnectError())
            }
            else -> XLog.e("没有处理的状态")
        }
    }

    @Throws(InterruptedException::class)
    override fun discoveredServices(gatt: BluetoothGatt) {
        // This method uses the mBluetoothGatt field, not the gatt parameter.
        if (mBluetoothGatt == null) {
            return
        }
        mBluetoothGattService = mBluetoothGatt?.getService(UUID_SERVICE)
        if (mBluetoothGattService == null) {
            XLog.e("mBluetoothGattService == null")
            return
        }
        var success: Boolean
        val characteristicTXBUFFER: BluetoothGattCharacteristic? = mBluetoothGattService?.getCharacteristic(UUID_NOTIFY)
        val descriptor = characteristicTXBUFFER?.getDescriptor(BleBase.UUID_NOTIFICATION_DESCRIPTOR)
        if (descriptor != null) {
            // The descriptor write is started only if setValue succeeds; the result of
            // writeDescriptor is not checked.
            if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                mBluetoothGatt?.writeDescriptor(descriptor)
            } else {
                XLog.e("descriptor.setValue == 失敗")
                return
            }
            // Local notification delivery is enabled as well as the remote descriptor.
            success = mBluetoothGatt!!.setCharacteristicNotification(characteristicTXBUFFER, true)
            if (!success) {
                XLog.e("NOTIFY使能失败")
                return
            }
            // Blocks the calling thread for 500 ms before reporting; an interruption is thrown to
            // the caller.
            Thread.sleep(500)
            // This goes through the two-argument bleChangeState defined outside this class.
            bleChangeState(BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES, BleStateCodeState.RESPONSE)
        } else {
            XLog.e("NOTIFY使能失败")
        }
    }

    companion object {
        val TAG = UABleClient::class.java.simpleName
        /**
         * These are vars, so they can be replaced before discoveredServices looks up the service
         * and characteristic.
         */
        var UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        var UUID_NOTIFY = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb")
    }



}
