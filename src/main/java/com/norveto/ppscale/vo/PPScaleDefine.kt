/*
 * Nested enums that classify a scale. Most start with an Unknow value, which PPDeviceModel holds
 * until the scale is identified. The protocol type has no such value, so the model holds null for
 * it instead.
 */
package com.norveto.ppscale.vo

/**
 * A scale's kind and capabilities, as read from its advertisement. The func and unit types are
 * single bits, summed into PPDeviceModel.deviceFuncType / deviceUnitType.
 */
class PPScaleDefine {
    enum class PPDeviceType { PPDeviceTypeUnknow, PPDeviceTypeCF, PPDeviceTypeCE, PPDeviceTypeCA, PPDeviceTypeCB, PPDeviceTypeCC }

    enum class PPDeviceProtocolType { PPDeviceProtocolTypeV2, PPDeviceProtocolTypeV3 }

    enum class PPDeviceCalcuteType {
        PPDeviceCalcuteTypeUnknow, PPDeviceCalcuteTypeInScale, PPDeviceCalcuteTypeDirect,
        PPDeviceCalcuteTypeNeedNot, PPDeviceCalcuteTypeAlternate
    }

    enum class PPDeviceAccuracyType { PPDeviceAccuracyTypeUnknow, PPDeviceAccuracyTypePoint01, PPDeviceAccuracyTypePoint005 }

    enum class PPDevicePowerType { PPDevicePowerTypeUnknow, PPDevicePowerTypeBattery, PPDevicePowerTypeSolar }

    enum class PPDeviceConnectType { PPDeviceConnectTypeUnknow, PPDeviceConnectTypeDirect }

    /**
     * Each value is a distinct power of two, so a set of functions is one int, and a function is
     * tested with (flags & type) == type, as PPDeviceType.Scale.isBMDJScale does. Weight plus
     * history gives 0x05.
     */
    enum class PPDeviceFuncType(val type: Int) {
        PPDeviceFuncTypeWeight(0x01),
        PPDeviceFuncTypeHeartRate(0x02),
        PPDeviceFuncTypeHistory(0x04),
        PPDeviceFuncTypeSafe(0x08),
        PPDeviceFuncTypeBMDJ(0x10)
    }

    /**
     * Same bit scheme as the function flags: a scale offering kg and lb has unit flags 0x03.
     */
    enum class PPDeviceUnitType(val type: Int) {
        PPDeviceUnitTypeKG(0x01),
        PPDeviceUnitTypeLB(0x02),
        PPDeviceUnitTypeST(0x04),
        PPDeviceUnitTypeJin(0x08),
        PPDeviceUnitTypeSTLB(0x10)
    }
}
