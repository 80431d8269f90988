/*
 * Reads a raw BLE scan record into the service UUIDs and the local name it advertises. Each
 * structure is a length byte that counts the type byte plus the data, then the type, then the
 * data. Multi-byte values are little-endian, which is why the buffer is set to that order.
 */
package com.norveto.ppscale.util;

import com.norveto.ppscale.business.ble.connect2.BleServiceInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleUtil {

    /**
     * Walks the advertisement's AD structures (length, type, data): the 16- and 128-bit service
     * UUID lists and the shortened or complete local name. Null for a null record.
     */
    public static BleServiceInfo parseAdertisedData(byte[] scanRecord) {
        if (scanRecord == null) return null;
        List<UUID> uuids = new ArrayList<>();
        String name = null;
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            // A zero length marks the padding after the last structure, and a length running past
            // the end stops the walk instead of reading out of bounds.
            if (length == 0 || length > buffer.remaining()) break;
            int type = buffer.get() & 0xFF;
            length -= 1;
            switch (type) {
                case 0x02:
                case 0x03:
                    for (; length >= 2; length -= 2) {
                        // Puts the 16-bit UUID into the Bluetooth base UUID: the bytes F0 FF read
                        // as 0xFFF0 and give 0000fff0-0000-1000-8000-00805f9b34fb.
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort() & 0xFFFF)));
                    }
                    break;
                case 0x06:
                case 0x07:
                    for (; length >= 16; length -= 16) {
                        // The 128-bit UUID is sent least significant half first, so the first long
                        // read is the low half.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                    }
                    break;
                case 0x08:
                case 0x09:
                    byte[] nameBytes = new byte[length];
                    buffer.get(nameBytes);
                    // Decoded with the platform default charset; if there is a later name
                    // structure, it replaces this one.
                    name = new String(nameBytes).trim();
                    length = 0;
                    break;
            }
            // Skips whatever the case left unread: all the data of an unhandled type, or an odd
            // trailing byte of a UUID list.
            buffer.position(buffer.position() + length);
        }
        return new BleServiceInfo(uuids, name);
    }
}
