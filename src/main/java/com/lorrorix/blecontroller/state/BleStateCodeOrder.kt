/*
 * The operations that a BleState can report on.
 */
package com.lorrorix.blecontroller.state

enum class BleStateCodeOrder {
    CS_BLE_SEARCH,
    CS_BLE_CONNECT,
    CS_BLE_DISCOVERED_SERVICES,
    CS_TZ体脂_TBSJ同步数据
}
