package com.norveto.ppscale.vo

class PPDeviceModel @JvmOverloads constructor(
    val deviceMac: String?,
    var deviceName: String?,
    var batteryPower: Int = -1
) {
    @JvmField var deviceFuncType = 0
    @JvmField var deviceUnitType = 0
    @JvmField var deviceConnectAbled = false

    fun setDeviceFuncType(deviceFuncType: Int) {
        this.deviceFuncType = deviceFuncType
    }
}
