/*
 * Holds the address and name of the device that is currently connected.
 */
package com.lorrorix.blecontroller

class BLEINFO {
    var mac: String? = null
    var id: String? = null
}
