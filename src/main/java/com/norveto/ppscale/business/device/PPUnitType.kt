/*
 * The units a command can ask a scale to show; kilograms is the only value.
 */
package com.norveto.ppscale.business.device

enum class PPUnitType {
    Unit_KG
}
