package com.norveto.ppscale.vo

/**
 * Why a command to the scale was not sent.
 */
enum class PPScaleSendState {
    PP_DEVICE_NO_CONNECT,
    PP_DEVICE_ERROR
}
