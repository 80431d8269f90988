package com.norveto.ppscale.vo

class PPBodyEnum {
    enum class PPBodyfatErrorType(val bodyGrade: Int) {
        PPBodyfatErrorTypeNone(0),
        PPBodyfatErrorTypeImpedance(-1),
        /**
         * Shares -1 with PPBodyfatErrorTypeImpedance, so bodyGrade alone cannot tell these two
         * apart; compare the enum constants instead.
         */
        PPBodyfatErrorTypeAge(-1),
        PPBodyfatErrorTypeWeight(-2),
        PPBodyfatErrorTypeHeight(-3)
    }

    //体型（瘦胖等）
    enum class PPBodyGrade(val bodyGrade: Int) {
        PPBodyGradeThin(0), //偏瘦
        PPBodyGradeLThinMuscle(1),// 偏瘦肌肉
        PPBodyGradeMuscular(2),//肌肉发达
        PPBodyGradeLackofexercise(3) //运动不足
    }

    //肥胖评级
    enum class PPBodyFatGrade(val bodyGrade: Int) {
        PPBodyGradeFatOne(0),// 第一等级  身材完美
        PPBodyGradeLFatTwo(1),// 第二等级 偏瘦 偏瘦型肥胖
        PPBodyGradeFatThree(2),//第三等级  偏胖  偏胖型肥胖
        /**
         * The fourth level carries -1, not 3, so sorting by bodyGrade puts it below the first
         * level.
         */
        PPBodyGradeFatFour(-1) //第四等级  偏胖型肥胖
    }

    //健康评估结果
    enum class PPBodyHealthAssessment(val bodyGrade: Int) {
        PPBodyAssessment1(0),// 第一等级
        PPBodyAssessment2(1),// 第二等级
        PPBodyAssessment3(2),// 第三等级
        PPBodyAssessment4(3),// 第四等级
        PPBodyAssessment5(4),// 第五等级
        PPBodyAssessmentError(-1)
    }

    enum class PPBodyDetailType(val type: Int) {
        /**
         * Codes 0 to 3 match the PPBodyGrade values.
         */
        PPBodyTypeThin(0),//偏瘦
        PPBodyTypeLThinMuscle(1),//偏瘦肌肉
        PPBodyTypeMuscular(2),//肌肉发达
        PPBodyTypeLackofexercise(3),//运动不足
        PPBodyTypeStandard(4),//标准
        PPBodyTypeStandardMuscle(5),//标准肌肉
        PPBodyTypeObesFat(6),//浮肿肥胖
        PPBodyTypeLFatMuscle(7),//偏胖，肌肉型肥胖
        PPBodyTypeMuscleFat(8)//肌肉型肥胖
    }
}
