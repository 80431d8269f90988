/*
 * Stand-in for Android-BluetoothKit (com.inuker.bluetooth.library), which is not served: only the
 * members this project calls, doing the work over Android's Bluetooth LE API.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LE search, connect with service discovery, notify and read, and the connection and Bluetooth
 * switch listeners. Every callback comes on the main thread. Response codes: 0 success, -1 failure.
 */
public class BluetoothClient {
    public static final int STATUS_CONNECTED = 0x10;
    public static final int STATUS_DISCONNECTED = 0x21;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothStateListener> stateListeners = new ArrayList<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new ConcurrentHashMap<>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private Search search;

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    for (BluetoothStateListener l : new ArrayList<>(stateListeners)) {
                        l.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                    }
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean openBluetooth() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.enable();
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Scans for LE devices for the request's whole length (its tasks one after another), then
     * reports onSearchStopped. A running search is canceled first.
     */
    public void search(SearchRequest request, SearchResponse response) {
        stopSearch();
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            onMain(response::onSearchCanceled);
            return;
        }
        int duration = 0;
        // Every task's length is added to one LE scan, whereas the library runs a classic
        // discovery for classic tasks.
        for (int task : request.tasks) duration += task;
        search = new Search(scanner, response);
        onMain(response::onSearchStarted);
        scanner.startScan(search);
        handler.postDelayed(search, duration);
    }

    public void stopSearch() {
        Search s = search;
        if (s != null) {
            s.end();
            onMain(s.response::onSearchCanceled);
        }
    }

    private class Search extends ScanCallback implements Runnable {
        final BluetoothLeScanner scanner;
        final SearchResponse response;

        Search(BluetoothLeScanner scanner, SearchResponse response) {
            this.scanner = scanner;
            this.response = response;
        }

        void end() {
            search = null;
            handler.removeCallbacks(this);
            scanner.stopScan(this);
        }

        /** The search's length has passed. */
        @Override
        public void run() {
            if (search != this) return;
            end();
            onMain(response::onSearchStopped);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            SearchResult found = new SearchResult(result.getDevice(), result.getRssi(), record);
            onMain(() -> {
                if (search == this) response.onDeviceFounded(found);
            });
        }
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        statusListeners.computeIfAbsent(mac, m -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) list.remove(listener);
    }

    /**
     * BluetoothProfile's states: 2 connected, 1 connecting, 0 disconnected.
     */
    public int getConnectStatus(String mac) {
        Connection c = connections.get(mac);
        return c == null ? BluetoothProfile.STATE_DISCONNECTED : c.state;
    }

    /**
     * Connects over GATT and discovers the services, each with its retries and timeout; the
     * response gets 0 and the profile, or -1.
     */
    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Connection old = connections.get(mac);
        if (old != null && old.state != BluetoothProfile.STATE_DISCONNECTED) {
            if (old.state == BluetoothProfile.STATE_CONNECTED && old.response == null) {
                onMain(() -> response.onResponse(0, old.profile()));
            }
            return;
        }
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) {
            onMain(() -> response.onResponse(-1, null));
            return;
        }
        Connection c = new Connection(adapter.getRemoteDevice(mac), options, response);
        connections.put(mac, c);
        c.connect();
    }

    /**
     * Drops the link and closes it; the status listeners hear of it at once, as a closed GATT
     * reports nothing more.
     */
    public void disconnect(String mac) {
        Connection c = connections.get(mac);
        if (c != null && c.state != BluetoothProfile.STATE_DISCONNECTED) onMain(c::close);
    }

    /**
     * Switches notifications of the characteristic on (and its client configuration descriptor);
     * each value then goes to the response's onNotify.
     */
    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Connection c = connections.get(mac);
        BluetoothGattCharacteristic ch = c == null ? null : c.find(service, character);
        if (ch == null || !c.gatt.setCharacteristicNotification(ch, true)) {
            onMain(() -> response.onResponse(-1));
            return;
        }
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CCCD);
        if (descriptor != null) {
            if (Build.VERSION.SDK_INT >= 33) {
                c.gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                c.gatt.writeDescriptor(descriptor);
            }
        }
        c.notifies.put(service + "/" + character, response);
        // Success is reported as soon as the descriptor write is started, without waiting for its
        // result, whereas the library answers only after the descriptor write completes.
        onMain(() -> response.onResponse(0));
    }

    public void read(String mac, UUID service, UUID character, BleReadResponse response) {
        Connection c = connections.get(mac);
        BluetoothGattCharacteristic ch = c == null ? null : c.find(service, character);
        if (ch != null) {
            c.reads.put(service + "/" + character, response);
            // Requests go straight to the GATT with no queue, whereas the library runs each
            // device's requests one at a time.
            if (c.gatt.readCharacteristic(ch)) return;
            c.reads.remove(service + "/" + character);
        }
        onMain(() -> response.onResponse(-1, null));
    }

    private class Connection extends BluetoothGattCallback {
        final BluetoothDevice device;
        final BleConnectOptions options;
        BleConnectResponse response;
        BluetoothGatt gatt;
        int state = BluetoothProfile.STATE_DISCONNECTED;
        int connectTries;
        int discoverTries;
        final Map<String, BleNotifyResponse> notifies = new ConcurrentHashMap<>();
        final Map<String, BleReadResponse> reads = new ConcurrentHashMap<>();
        final Runnable connectTimeout = () -> failed(true);
        final Runnable discoverTimeout = () -> failed(false);

        Connection(BluetoothDevice device, BleConnectOptions options, BleConnectResponse response) {
            this.device = device;
            this.options = options;
            this.response = response;
        }

        void connect() {
            connectTries++;
            state = BluetoothProfile.STATE_CONNECTING;
            handler.postDelayed(connectTimeout, options.connectTimeout);
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        void discover() {
            discoverTries++;
            handler.postDelayed(discoverTimeout, options.serviceDiscoverTimeout);
            if (!gatt.discoverServices()) failed(false);
        }

        /** A connect or discovery that failed or timed out is tried again while retries are left. */
        void failed(boolean connecting) {
            handler.removeCallbacks(connecting ? connectTimeout : discoverTimeout);
            if (response == null) return;
            if (connecting && connectTries <= options.connectRetry) {
                gatt.close();
                connect();
            } else if (!connecting && discoverTries <= options.serviceDiscoverRetry) {
                discover();
            } else {
                close();
            }
        }

        void close() {
            boolean wasConnected = state == BluetoothProfile.STATE_CONNECTED;
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(discoverTimeout);
            state = BluetoothProfile.STATE_DISCONNECTED;
            gatt.disconnect();
            gatt.close();
            if (wasConnected) status(STATUS_DISCONNECTED);
            BleConnectResponse r = response;
            response = null;
            if (r != null) r.onResponse(-1, null);
        }

        BluetoothGattCharacteristic find(UUID service, UUID character) {
            BluetoothGattService s = gatt == null ? null : gatt.getService(service);
            return s == null ? null : s.getCharacteristic(character);
        }

        BleGattProfile profile() {
            List<BleGattService> services = new ArrayList<>();
            for (BluetoothGattService s : gatt.getServices()) {
                List<BleGattCharacter> characters = new ArrayList<>();
                for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
                    characters.add(new BleGattCharacter(ch.getUuid()));
                }
                services.add(new BleGattService(s.getUuid(), characters));
            }
            return new BleGattProfile(services);
        }

        void status(int status) {
            List<BleConnectStatusListener> list = statusListeners.get(device.getAddress());
            if (list != null) {
                for (BleConnectStatusListener l : list) {
                    l.onConnectStatusChanged(device.getAddress(), status);
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            onMain(() -> {
                if (g != gatt || state == BluetoothProfile.STATE_DISCONNECTED) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    handler.removeCallbacks(connectTimeout);
                    state = BluetoothProfile.STATE_CONNECTED;
                    status(STATUS_CONNECTED);
                    discover();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean wasConnected = state == BluetoothProfile.STATE_CONNECTED;
                    if (response != null) {
                        failed(true);
                    } else {
                        state = BluetoothProfile.STATE_DISCONNECTED;
                        g.close();
                    }
                    if (wasConnected) status(STATUS_DISCONNECTED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            onMain(() -> {
                if (g != gatt || response == null) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failed(false);
                    return;
                }
                handler.removeCallbacks(discoverTimeout);
                BleConnectResponse r = response;
                response = null;
                r.onResponse(0, profile());
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            onCharacteristicChanged(g, ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            UUID service = ch.getService().getUuid();
            BleNotifyResponse r = notifies.get(service + "/" + ch.getUuid());
            byte[] copy = value == null ? new byte[0] : value.clone();
            if (r != null) onMain(() -> r.onNotify(service, ch.getUuid(), copy));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            onCharacteristicRead(g, ch, ch.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            BleReadResponse r = reads.remove(ch.getService().getUuid() + "/" + ch.getUuid());
            byte[] copy = value == null ? null : value.clone();
            if (r != null) onMain(() -> r.onResponse(status == BluetoothGatt.GATT_SUCCESS ? 0 : -1, copy));
        }
    }
}
