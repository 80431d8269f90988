package com.norveto.ppscale.vo

import com.norveto.ppscale.business.device.PPUnitType

/**
 * Fat-free mass from the standing foot-to-foot bioimpedance regression
 * FFM = 13.055 + 0.204 W + 0.394 H²/Z − 0.136 age + 8.125 sex (W kg, H cm, Z Ω, male = 1);
 * body fat % = (W − FFM) / W × 100.
 */
class PPBodyFatModel(weight: Double, impedance: Int, user: PPUserModel, device: PPDeviceModel, unit: PPUnitType) {
    private val fatFreeMass = 13.055 + 0.204 * weight + 0.394 * user.height * user.height / impedance -
            0.136 * user.age + if (user.sex == PPUserGender.PPUserGenderMale) 8.125 else 0.0

    val ppBodyfatPercentage: Double = (weight - fatFreeMass) / weight * 100
}
