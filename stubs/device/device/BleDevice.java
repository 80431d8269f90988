package device;

import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the Bluetooth LE meters and scales the app measures with, played on Robolectric's
 * Bluetooth shadows (there is no radio on the JVM): the adapter on and Bluetooth LE present, an
 * advertisement under the device's name for the app's scan, a GATT connection with the device's
 * services and characteristics, the descriptor and characteristic writes the app makes, and
 * notifications carrying the device's frames. The device answers on its own thread, as a real one does.
 *
 * <p>Its kind follows from its name, as the app's screens pick their client by name:
 * "Bluetooth BP…" blood pressure monitor (service fff0, notify fff1); "BeneCheck GL…" meter
 * (Glucose-Measurement records with an SFLOAT value on fff0/fff4 and 1808/2a18); "BeneCheck TC…" and
 * "BeneCheck-…" meters (service 1000, notify 1002, the value in mg/dL); "CardioChek…" lipid panel
 * (GBK text on ffe0/ffe4 in 20-byte chunks); "LS…" body-fat scale (register and acknowledge exchange,
 * see {@link #LS_SERVICE}); "Health Scale" (the body-scale SDK's layout: fff0, notify fff4, write fff1,
 * 11-byte CF frames with an XOR check, also advertised in its manufacturer data).
 *
 * <p>Use, in a Robolectric test or example (frames are sent once the app has turned notifications on):
 * <pre>
 *   BleDevice meter = BleDevice.named("BeneCheck GL-1").on();  // Bluetooth on, advertising
 *   // open the screen: its scan finds the name, its client connects, the device answers
 *   waitUntil(meter::notifying);      // or meter.awaitNotifying()
 *   meter.glucose(5.6);               // the frame the client parses (also bloodPressure, cholesterol,
 *                                     // uricAcid, lipidPanel, weigh)
 *   meter.drop();                     // the link breaks; the device goes on advertising
 *   meter.off();                      // stops advertising and answering
 * </pre>
 * Any other device: {@code new BleDevice(name, address, advertisement).characteristic(service, uuid,
 * properties)…}, {@link #onWrite} to answer the app's writes, {@link #notify(UUID, byte[])} to send.
 */
public class BleDevice {
    public static final UUID CCCD = uuid16(0x2902);
    /** The "LS…" scale's GATT (the app's BFBleClient uses the same values; the maker's are not known). */
    public static final UUID LS_SERVICE = uuid16(0xfff0);
    public static final UUID LS_WN = uuid16(0xfff1);
    public static final UUID LS_ACK_WRITE = uuid16(0xfff2);
    public static final UUID LS_WR = uuid16(0xfff3);
    public static final UUID LS_NOTIFY = uuid16(0xfff4);
    public static final UUID LS_ACK_RECEIVE = uuid16(0xfff6);
    public static final UUID LS_NOTIFY_2 = uuid16(0xfff7);
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    private static final byte[] ACK = {0x00, 0x01, 0x01};
    private static int count;

    public final String name;
    public final String address;
    private final String kind;
    private byte[] advertisement;
    private final Map<UUID, Map<UUID, Integer>> gattLayout = new LinkedHashMap<>();
    private final List<UUID> dataChannels = new ArrayList<>();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "device");
        t.setDaemon(true);
        return t;
    });
    private final Set<UUID> enabled = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final List<Object[]> writes = new CopyOnWriteArrayList<>();
    private BiConsumer<UUID, byte[]> onWrite;
    private BluetoothDevice device;
    private ScanResult advertised;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile boolean on;
    /** "LS…" scales: registered with this phone, and the key that registers them (the address bytes). */
    private boolean registered;
    private final byte[] key;

    public BleDevice(String name, String address, byte[] advertisement) {
        this.name = name;
        this.address = address.toUpperCase(Locale.ROOT);
        this.advertisement = advertisement;
        String n = name.toLowerCase(Locale.ROOT);
        kind = n.startsWith("bluetooth bp") ? "bp" : n.startsWith("benecheck gl") ? "gl"
                : n.startsWith("benecheck tc") || n.startsWith("benecheck-") ? "tc"
                : n.startsWith("cardiochek") ? "cardiochek" : n.equals("health scale") ? "scale"
                : n.startsWith("ls") ? "ls" : "other";
        key = new byte[6];
        String[] parts = this.address.split(":");
        for (int i = 0; i < 6 && i < parts.length; i++) key[i] = (byte) Integer.parseInt(parts[i], 16);
    }

    /** A device of the kind its name tells, with its advertisement, services and characteristics. */
    public static BleDevice named(String name) {
        BleDevice d = new BleDevice(name, String.format(Locale.ROOT, "C0:FF:EE:00:%02X:%02X", ++count / 256, count % 256), null);
        switch (d.kind) {
            case "bp":
                d.characteristic(uuid16(0xfff0), uuid16(0xfff1), NOTIFY).data(uuid16(0xfff1));
                break;
            case "gl":
                d.characteristic(uuid16(0xfff0), uuid16(0xfff4), NOTIFY).data(uuid16(0xfff4));
                d.characteristic(uuid16(0x1808), uuid16(0x2a18), NOTIFY).data(uuid16(0x2a18));
                break;
            case "tc":
                d.characteristic(uuid16(0x1000), uuid16(0x1002), NOTIFY).data(uuid16(0x1002));
                break;
            case "cardiochek":
                d.characteristic(uuid16(0xffe0), uuid16(0xffe4), NOTIFY).data(uuid16(0xffe4));
                break;
            case "ls":
                d.characteristic(LS_SERVICE, LS_NOTIFY_2, BluetoothGattCharacteristic.PROPERTY_INDICATE)
                        .characteristic(LS_SERVICE, LS_NOTIFY, NOTIFY).characteristic(LS_SERVICE, LS_ACK_RECEIVE, NOTIFY)
                        .characteristic(LS_SERVICE, LS_WN, WRITE).characteristic(LS_SERVICE, LS_ACK_WRITE, WRITE)
                        .characteristic(LS_SERVICE, LS_WR, WRITE).data(LS_NOTIFY);
                break;
            case "scale":
                d.characteristic(uuid16(0xfff0), uuid16(0xfff4), NOTIFY).characteristic(uuid16(0xfff0), uuid16(0xfff1), WRITE)
                        .data(uuid16(0xfff4));
                break;
            default:
        }
        d.advertisement = d.record(d.kind.equals("scale") ? scaleFrame(0, 0) : null);
        return d;
    }

    public static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /** Adds a characteristic (a notifying or indicating one gets its 0x2902 descriptor). */
    public BleDevice characteristic(UUID service, UUID uuid, int properties) {
        gattLayout.computeIfAbsent(service, s -> new LinkedHashMap<>()).put(uuid, properties);
        return this;
    }

    /** The characteristics this device's readings are sent on (each one the app turned on). */
    public BleDevice data(UUID uuid) {
        dataChannels.add(uuid);
        return this;
    }

    /** Called on the device's thread with each characteristic the app writes and the bytes written. */
    public BleDevice onWrite(BiConsumer<UUID, byte[]> answer) {
        onWrite = answer;
        return this;
    }

    /** Bluetooth on, Bluetooth LE present, and the device advertising under its name. */
    public BleDevice on() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        on = true;
        advertise();
        radio.scheduleWithFixedDelay(this::watch, 200, 200, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Stops advertising and answering (a connection in progress is never answered). */
    public void off() {
        on = false;
        scanResults().remove(advertised);
    }

    /** The link breaks from the device's side: the app is told of the disconnection. */
    public void drop() {
        radio.execute(() -> {
            BluetoothGatt g = gatt;
            if (g == null) return;
            disconnected(g);
            app.onConnectionStateChange(g, 8 /* GATT_CONN_TIMEOUT */, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    /** Whether the app is connected and has turned on notifications of one of the data characteristics. */
    public boolean notifying() {
        if (gatt == null) return false;
        for (UUID d : dataChannels) if (enabled.contains(d)) return true;
        return false;
    }

    public void awaitNotifying() {
        long end = System.currentTimeMillis() + 15_000;
        while (!notifying()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException(name + ": the app never turned notifications on");
            SystemClock.sleep(20);
        }
    }

    /** The raw advertisement (scan record) the device sends now. */
    public byte[] advertisement() {
        return advertisement.clone();
    }

    /** How many GATT connections the app has opened to this device. */
    public int connections() {
        return device == null ? 0 : shadowOf(device).getBluetoothGatts().size();
    }

    /** The bytes the app wrote to this characteristic, oldest first. */
    public List<byte[]> writes(UUID characteristic) {
        List<byte[]> list = new ArrayList<>();
        for (Object[] w : writes) if (w[0].equals(characteristic)) list.add((byte[]) w[1]);
        return list;
    }

    // ---------------------------------------------------------------- readings

    /** Blood pressure monitor: 8-byte result frame, systolic, diastolic and pulse in bytes 3-5. */
    public void bloodPressure(int systolic, int diastolic, int pulse) {
        send(new byte[] {(byte) 0xFD, (byte) 0xFD, (byte) 0xFC, (byte) systolic, (byte) diastolic, (byte) pulse, 0x0D, 0x0A});
    }

    public void glucose(double mmolPerL) {
        meter(0x41, mmolPerL, mmolPerL * 18);
    }

    public void cholesterol(double mmolPerL) {
        meter(0x61, mmolPerL, mmolPerL * 38.66);
    }

    /** Uric acid; the "TC" meters send it in tenths of mg/dL. */
    public void uricAcid(double mmolPerL) {
        meter(0x51, mmolPerL, mmolPerL * 168.1);
    }

    /** CardioChek: the printed lipid panel, as GBK text in 20-byte notifications. */
    public void lipidPanel(String chol, String hdl, String trig, String ldl, String tcHdl) {
        Calendar c = Calendar.getInstance();
        int h = c.get(Calendar.HOUR);
        String text = String.format(Locale.ROOT, " 序列号 :  %06d\r\n 日  期 :  %d %02d %02d\r\n 时  间 :  %02d:%02d %s\r\n"
                        + " 结  果 :  \r\n 批  号 :  LOT%d\r\n CHOL   :  %s\r\n HDLCHOL:  %s mmol/L\r\n TRIG   :  %s\r\n"
                        + " CALCLDL:  %s\r\n TC/HDL :  %s\r\n\r\n\r\n", count, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), h == 0 ? 12 : h, c.get(Calendar.MINUTE), c.get(Calendar.AM_PM) == 0 ? "AM" : "PM",
                count, chol, hdl, trig, ldl, tcHdl);
        byte[] record = text.getBytes(Charset.forName("GBK"));
        for (int i = 0; i < record.length; i += 20) send(Arrays.copyOfRange(record, i, Math.min(record.length, i + 20)));
    }

    /** Body-fat scale: weight and the impedance it measured through the feet. */
    public void weigh(double kg, int impedance) {
        int w = (int) Math.round(kg * 100);
        if (kind.equals("ls")) {
            byte[] f = new byte[18];
            f[0] = 0x10;
            f[1] = 0x10;
            f[2] = 0x01;
            f[10] = (byte) (w >> 8);
            f[11] = (byte) w;
            f[16] = (byte) (impedance >> 8);
            f[17] = (byte) impedance;
            send(f);
        } else {
            byte[] f = scaleFrame(w, impedance);
            advertisement = record(f);
            if (on) advertise();
            send(f);
        }
    }

    /** Sends one notification of this characteristic (on the device's thread, in order). */
    public void notify(UUID characteristic, byte[] value) {
        radio.execute(() -> {
            BluetoothGatt g = gatt;
            if (g == null || !enabled.contains(characteristic)) return;
            for (BluetoothGattService s : g.getServices()) {
                BluetoothGattCharacteristic ch = s.getCharacteristic(characteristic);
                if (ch == null) continue;
                ch.setValue(value);
                app.onCharacteristicChanged(g, ch, value);
                return;
            }
        });
    }

    private void send(byte[] frame) {
        awaitNotifying();
        for (UUID d : dataChannels) if (enabled.contains(d)) notify(d, frame);
    }

    /** BeneCheck meters: GL sends a Glucose-Measurement record, TC a 19-byte frame with the type in byte 4. */
    private void meter(int type, double mmolPerL, double raw) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        if (kind.equals("gl")) {
            double molPerL = mmolPerL / 1000;
            int exponent = -8;
            while (Math.round(molPerL * Math.pow(10, -exponent)) > 2047) exponent++;
            int mantissa = (int) Math.round(molPerL * Math.pow(10, -exponent));
            send(new byte[] {0x06, (byte) type, 0x00, (byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                    (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                    (byte) c.get(Calendar.SECOND), (byte) mantissa, (byte) (((exponent & 0x0F) << 4) | (mantissa >> 8))});
        } else {
            int value = (int) Math.round(raw);
            byte[] f = new byte[19];
            f[0] = 0x55;
            f[4] = (byte) type;
            f[12] = (byte) (year - 2000);
            f[13] = (byte) (c.get(Calendar.MONTH) + 1);
            f[14] = (byte) c.get(Calendar.DAY_OF_MONTH);
            f[15] = (byte) c.get(Calendar.HOUR_OF_DAY);
            f[16] = (byte) c.get(Calendar.MINUTE);
            f[17] = (byte) value;
            f[18] = (byte) (value >> 8);
            send(f);
        }
    }

    /** "Health Scale": the body-scale SDK's 11-byte CF frame, weight (kg x 100) and impedance little-endian, XOR last. */
    static byte[] scaleFrame(int weight, int impedance) {
        byte[] f = {(byte) 0xCF, 0x00, 0x00, (byte) weight, (byte) (weight >> 8), (byte) impedance, (byte) (impedance >> 8),
                (byte) (impedance >> 16), 0x00, 0x00, 0x00};
        for (int i = 0; i < 10; i++) f[10] ^= f[i];
        return f;
    }

    /** Flags, manufacturer data (the scales' payload) and the complete local name. */
    private byte[] record(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] m;
        if (kind.equals("ls")) {
            // bytes 22 (registered) and 23-28 (key) of the whole record are what the app reads
            m = new byte[24];
            m[0] = (byte) 0xC0;
            m[17] = (byte) (registered ? 1 : 0);
            System.arraycopy(key, 0, m, 18, 6);
        } else if (payload != null) {
            // 20 bytes: company id, address, the 11-byte payload at 6-16, three closing bytes
            m = new byte[20];
            m[0] = (byte) 0xC0;
            System.arraycopy(key, 2, m, 2, 4);
            System.arraycopy(payload, 0, m, 6, 11);
            m[17] = 0x01;
            m[18] = 0x02;
            m[19] = 0x03;
        } else {
            m = null;
        }
        if (m != null) {
            out.write(m.length + 1);
            out.write(0xFF);
            out.write(m, 0, m.length);
        }
        byte[] n = name.getBytes(Charset.forName("UTF-8"));
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    private void advertise() {
        Set<ScanResult> results = scanResults();
        results.remove(advertised);
        advertised = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, SystemClock.elapsedRealtimeNanos());
        results.add(advertised);
    }

    private static Set<ScanResult> scanResults() {
        BluetoothLeScanner scanner = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        return ReflectionHelpers.getField(shadow, "scanResults");
    }

    // ---------------------------------------------------------------- the link

    /** The app called connectGatt: the device answers a moment later, if it is on. */
    private void connecting(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(callback));
        if (!on) return;
        for (Map.Entry<UUID, Map<UUID, Integer>> s : gattLayout.entrySet()) {
            BluetoothGattService service = new BluetoothGattService(s.getKey(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (Map.Entry<UUID, Integer> c : s.getValue().entrySet()) {
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c.getKey(), c.getValue(),
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                if ((c.getValue() & (NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                    shadow.allowCharacteristicNotification(ch);
                }
                service.addCharacteristic(ch);
            }
            shadow.addDiscoverableService(service);
        }
        radio.schedule(() -> {
            BluetoothGatt old = gatt;
            if (old != null) disconnected(old);
            enabled.clear();
            gatt = g;
            app = callback;
            shadowOf((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            callback.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }, 100, TimeUnit.MILLISECONDS);
    }

    /** The app closed its GATT: the link goes down with it. */
    private void watch() {
        BluetoothGatt g = gatt;
        if (g != null && shadowOf(g).isClosed()) disconnected(g);
    }

    private void disconnected(BluetoothGatt g) {
        if (gatt == g) gatt = null;
        enabled.clear();
        List<Object> connected = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        connected.removeIf(d -> device.equals(ReflectionHelpers.callInstanceMethod(d, "device")));
    }

    /** What the device does with a write from the app. */
    private void written(UUID uuid, byte[] value) {
        writes.add(new Object[] {uuid, value});
        if (kind.equals("ls") && uuid.equals(LS_WN)) {
            if (value.length == 0 && !registered) {
                notify(LS_NOTIFY, new byte[] {0x10, 0x05, 0x00, 0x07, 0x01}); // asks to be registered
            } else if (value.length == 0) {
                notify(LS_ACK_RECEIVE, ACK); // sync
            } else if (value.length == 13 && value[0] == 0x10 && value[1] == 0x0B
                    && Arrays.equals(Arrays.copyOfRange(value, 5, 11), key)) {
                registered = true;
                advertisement = record(null);
                if (on) advertise();
                notify(LS_ACK_RECEIVE, ACK);
            }
        }
        if (onWrite != null) onWrite.accept(uuid, value);
    }

    /** The app's GATT callback, seen by the device: it learns of the app's writes on the way. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback to;

        Link(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) radio.execute(() -> disconnected(g));
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            to.onCharacteristicRead(g, ch, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            to.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            UUID uuid = ch.getUuid();
            radio.schedule(() -> written(uuid, value), 30, TimeUnit.MILLISECONDS);
            to.onCharacteristicWrite(g, ch, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            to.onCharacteristicChanged(g, ch, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue();
            UUID ch = d.getCharacteristic().getUuid();
            if (d.getUuid().equals(CCCD) && v != null && v.length > 0 && v[0] != 0) enabled.add(ch);
            else if (d.getUuid().equals(CCCD)) enabled.remove(ch);
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            to.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            to.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            to.onReadRemoteRssi(g, rssi, status);
        }
    }
}
