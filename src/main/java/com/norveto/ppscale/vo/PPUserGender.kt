/*
 * The sex used by the body-fat formula, where male adds 8.125 kg of fat-free mass.
 */
package com.norveto.ppscale.vo

enum class PPUserGender {
    PPUserGenderMale,
    PPUserGenderFemale
}
