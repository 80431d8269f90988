/*
 * Holds what is known about one scale: its MAC address and name from the scan, plus its kind and
 * capabilities as PPScaleDefine values that start unknown.
 */
package com.norveto.ppscale.vo

class PPDeviceModel @JvmOverloads constructor(
    val deviceMac: String?,
    var deviceName: String?,
    var batteryPower: Int = -1
) {
    /**
     * Sum of PPDeviceFuncType bits; weight plus BMDJ gives 0x11. It stays 0 until set.
     */
    @JvmField var deviceFuncType = 0
    @JvmField var deviceUnitType = 0
    @JvmField var deviceConnectAbled = false
    @JvmField var deviceType = PPScaleDefine.PPDeviceType.PPDeviceTypeUnknow
    @JvmField var deviceProtocolType: PPScaleDefine.PPDeviceProtocolType? = null
    @JvmField var deviceCalcuteType = PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeUnknow
    @JvmField var deviceAccuracyType = PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypeUnknow
    @JvmField var devicePowerType = PPScaleDefine.PPDevicePowerType.PPDevicePowerTypeUnknow
    @JvmField var deviceConnectType = PPScaleDefine.PPDeviceConnectType.PPDeviceConnectTypeUnknow

    fun setDeviceFuncType(deviceFuncType: Int) {
        this.deviceFuncType = deviceFuncType
    }
}
