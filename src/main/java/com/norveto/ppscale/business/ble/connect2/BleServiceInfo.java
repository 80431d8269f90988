/*
 * Pairs a list of UUIDs with a name. The list reference is stored as given, and only the name can
 * be read back.
 */
package com.norveto.ppscale.business.ble.connect2;

import java.util.List;
import java.util.UUID;

public class BleServiceInfo {
    private List<UUID> uuids;
    private String name;

    public BleServiceInfo(List<UUID> uuids, String name) {
        this.uuids = uuids;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
