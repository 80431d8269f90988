/*
 * Splits a raw scan record into typed items through the library's Beacon. It then reports whether
 * the flags item's first byte is 0x06 and returns the bytes of the manufacturer item. When either
 * item is missing, the defaults of BeaconResult stand: unmatched and an empty array.
 */
package com.norveto.ppscale.business.analysis;

import com.inuker.bluetooth.library.beacon.Beacon;
import com.inuker.bluetooth.library.beacon.BeaconItem;

public class BeaconParser {
    private static int MANUFACTURER_TYPE = 0xFF;
    private static int FLAGS_TYPE = 0x01;

    public static BeaconResult parseBeacon(byte[] scanRecord) {
        Beacon beacon = new Beacon(scanRecord);
        BeaconResult resultBean = new BeaconResult();
        for (BeaconItem item : beacon.mItems) {
            if (item.type == FLAGS_TYPE) {
                if (item.bytes != null && item.bytes.length > 0) {
                    // If several flags items appear, the last one with any bytes decides
                    // isMatched.
                    resultBean.isMatched = item.bytes[0] == 0x06;
                }
            }
            if (item.type == MANUFACTURER_TYPE) {
                // With more than one manufacturer item the last one wins, and a null bytes array
                // is stored as null.
                resultBean.data = item.bytes;
            }
        }

        return resultBean;
    }

    public static class BeaconResult {
        public boolean isMatched = false;
        public byte[] data = new byte[0];
    }
}
