/*
 * Stand-in for Android-BluetoothKit (com.inuker.bluetooth.library), which is not served: only the
 * members this project calls, doing the work over Android's Bluetooth LE API.
 */
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A search as a series of LE scan tasks, each of its own length in ms.
 */
public class SearchRequest {
    public final List<Integer> tasks = new ArrayList<>();

    public static class Builder {
        private final SearchRequest request = new SearchRequest();

        public Builder searchBluetoothLeDevice(int durationMs) {
            request.tasks.add(durationMs);
            return this;
        }

        public Builder searchBluetoothLeDevice(int durationMs, int times) {
            for (int i = 0; i < times; i++) {
                request.tasks.add(durationMs);
            }
            return this;
        }

        public SearchRequest build() {
            return request;
        }
    }
}
