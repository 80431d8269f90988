/*
 * Holds the sex, height and age that PPBodyFatModel reads, filled in through a builder.
 */
package com.norveto.ppscale.vo

class PPUserModel {
    /**
     * If sex is left null, the body-fat formula treats the user as not male.
     */
    var sex: PPUserGender? = null
    var height = 0 // centimetres
    var age = 0

    /**
     * Every setter writes into one model and build returns that model, so using a Builder again
     * after build changes the model already returned.
     */
    class Builder {
        private val model = PPUserModel()

        fun setSex(sex: PPUserGender): Builder {
            model.sex = sex
            return this
        }

        fun setHeight(height: Int): Builder {
            model.height = height
            return this
        }

        fun setAge(age: Int): Builder {
            model.age = age
            return this
        }

        fun build(): PPUserModel = model
    }
}
