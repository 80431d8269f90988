/*
 * Checks the body-scale SDK's parsers from outside. Advertisement bytes go through
 * DeviceModelParser into a device model, with the extracted payload left in the static outData.
 * Raw scan records go through BeaconParser, hex frames go through the ScaleDataAnalyzer singleton
 * into an app listener, and capability hex codes go through ScaleCodeParser into a model's fields.
 * The helpers build the inputs: frame makes a checked 11-byte frame, manufacturer places it in
 * manufacturer data at an offset, parse gives each advertisement a new address, and code parses a
 * code for a preset type. Function and unit results are compared as ORed bit constants.
 */
package com.norveto.ppscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.inuker.bluetooth.library.utils.ByteUtils;
import com.norveto.ppscale.business.analysis.BeaconParser;
import com.norveto.ppscale.business.analysis.ScaleDataAnalyzer;
import com.norveto.ppscale.business.ble.connect2.DeviceModelParser;
import com.norveto.ppscale.business.ble.connect2.ScaleCodeParser;
import com.norveto.ppscale.business.ble.listener.ProtocalFilterImpl;
import com.norveto.ppscale.vo.PPBodyFatModel;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPScaleDefine.PPDeviceAccuracyType;
import com.norveto.ppscale.vo.PPScaleDefine.PPDeviceCalcuteType;
import com.norveto.ppscale.vo.PPScaleDefine.PPDevicePowerType;
import com.norveto.ppscale.vo.PPScaleDefine.PPDeviceProtocolType;
import com.norveto.ppscale.vo.PPScaleDefine.PPDeviceType;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The rules the body-scale SDK's search rests on: advertisement layouts, the frame check, the capability codes. */
public class PPScaleRulesTest {
    /**
     * Function bits as deviceFuncType reports them; a set of functions is their OR, so WEIGHT |
     * HISTORY is 5.
     */
    private static final int WEIGHT = 1, HEART = 2, HISTORY = 4, SAFE = 8;
    /**
     * Unit bits for deviceUnitType, compared the same way; KG | LB | JIN | STLB is 27.
     */
    private static final int KG = 1, LB = 2, JIN = 8, STLB = 16;

    /** An 11-byte frame: the given bytes, zero-filled, the XOR of bytes 0-9 last. */
    private static byte[] frame(int... b) {
        byte[] f = new byte[11];
        for (int i = 0; i < b.length; i++) f[i] = (byte) b[i];
        // With the zero fill, the check byte is the XOR of the given bytes alone: frame(0xCF) ends
        // in 0xCF, and the weighing frame below, CF^64^19^F4^01, ends in 0x47.
        for (int i = 0; i < 10; i++) f[10] ^= f[i];
        return f;
    }

    /**
     * Manufacturer data of the given length with byte 0 set to 0xC0 and the payload copied at
     * payloadAt, cut to fit: manufacturer(8, 2, weighing) holds only the frame's first six bytes,
     * at 2-7.
     */
    private static byte[] manufacturer(int length, int payloadAt, byte[] payload) {
        byte[] m = new byte[length];
        m[0] = (byte) 0xC0;
        System.arraycopy(payload, 0, m, payloadAt, Math.min(payload.length, length - payloadAt));
        return m;
    }

    /**
     * Counter behind parse's addresses; it only grows, so every parse in a run gets a MAC that no
     * earlier parse used, from ...:1 upward.
     */
    private static int n;

    private static PPDeviceModel parse(byte[] m, String name) {
        return DeviceModelParser.parseAdvertisement(m, "C0:00:00:00:00:" + (++n), name);
    }

    @Test
    public void advertisementLayoutsGiveThePayloadAndDeviceModel() {
        byte[] weighing = frame(0xCF, 0, 0, 0x64, 0x19, 0xF4, 0x01);
        // The app's "Health Scale": 20 bytes, payload at 6-16, by name a CF scale with history.
        PPDeviceModel health = parse(manufacturer(20, 6, weighing), "Health Scale");
        // The payload comes back through the static outData, not the model, so it must be read
        // right after the parse it belongs to; here it is the whole frame that was copied in at
        // offset 6.
        assertEquals(ByteUtils.byteToString(weighing), DeviceModelParser.outData);
        assertEquals(PPDeviceProtocolType.PPDeviceProtocolTypeV2, health.deviceProtocolType);
        assertEquals(PPDeviceType.PPDeviceTypeCF, health.deviceType);
        assertEquals(WEIGHT | HISTORY, health.deviceFuncType);
        // For this layout the asserts expect no battery reading, reported as -1.
        assertEquals(-1, health.getBatteryPower());
        // Any other 20-byte scale: payload at 8-18 with its own type code, the battery in byte 19.
        byte[] v3 = manufacturer(20, 8, frame(0xCF, 0x24, 0x06));
        // Byte 19 is read as the battery level: 0x5A is 90.
        v3[19] = 0x5A;
        PPDeviceModel lf = parse(v3, "LFSmart Scale");
        assertEquals(PPDeviceProtocolType.PPDeviceProtocolTypeV3, lf.deviceProtocolType);
        assertEquals(PPDeviceType.PPDeviceTypeCF, lf.deviceType);
        assertEquals(90, lf.getBatteryPower());
        // A later advertisement of that scale with no name matches no layout.
        assertNull(DeviceModelParser.parseAdvertisement(v3, lf.getDeviceMac(), ""));
        // 19 bytes: payload at 8; 17 bytes: at 6; 8 bytes: the whole data, company id included.
        parse(manufacturer(19, 8, weighing), "Health Scale");
        assertEquals(ByteUtils.byteToString(weighing), DeviceModelParser.outData);
        parse(manufacturer(17, 6, weighing), "Health Scale");
        assertEquals(ByteUtils.byteToString(weighing), DeviceModelParser.outData);
        // At length 8 the frame is cut to its first six bytes, which is why outData is compared
        // with the array itself rather than with the frame.
        byte[] eight = manufacturer(8, 2, weighing);
        parse(eight, "Health Scale");
        assertEquals(ByteUtils.byteToString(eight), DeviceModelParser.outData);
        // A scale of no known type is dropped: an unknown name (V2) or an unknown type code (V3).
        assertNull(parse(manufacturer(17, 6, weighing), "Other Scale"));
        assertNull(parse(manufacturer(20, 8, frame(0xAB, 0x01, 0x01)), "LFSmart Scale"));

        // A raw scan record of BLE AD structures, each a length then a type: flags 0x06,
        // manufacturer data (0xFF) C0 00 11 22, and complete local name (0x09) "HS"; only the
        // manufacturer bytes come back as data.
        byte[] record = {2, 0x01, 0x06, 5, (byte) 0xFF, (byte) 0xC0, 0x00, 0x11, 0x22, 3, 0x09, 'H', 'S'};
        BeaconParser.BeaconResult beacon = BeaconParser.parseBeacon(record);
        assertTrue(beacon.isMatched);
        assertEquals("C0001122", ByteUtils.byteToString(beacon.data));
        // Only the flags byte changes, to 0x04, and the same record no longer matches.
        record[2] = 0x04;
        assertFalse(BeaconParser.parseBeacon(record).isMatched);
    }

    @Test
    public void onlyCheckedFramesAndFinishedWeighingsReachTheApp() {
        List<String> got = new ArrayList<>();
        ScaleDataAnalyzer analyzer = ScaleDataAnalyzer.getInstance();
        // The filter set on the shared analyzer replaces any earlier one and stays set after this
        // test; its one override records each weight as "kg/impedance".
        analyzer.setProtocolFilter(new ProtocalFilterImpl() {
            @Override
            public void onWeightData(PPDeviceModel device, double weightKg, int impedance, PPBodyFatModel bodyFat) {
                got.add(weightKg + "/" + impedance);
            }
        }, null);
        PPDeviceModel scale = new PPDeviceModel("C0:00:00:00:01:00", "Health Scale");
        String good = ByteUtils.byteToString(frame(0xCF, 0, 0, 0x64, 0x19, 0xF4, 0x01));
        // A checked, finished frame reaches onWeightData during the call, read as 65.0 kg with
        // impedance 500.
        analyzer.onSearchData(good, scale);
        assertEquals("[65.0/500]", got.toString());

        // Hex strings carry two characters per byte, so the first 20 are bytes 0-9; putting 00
        // where the check byte 0x47 was breaks the XOR.
        String badSum = good.substring(0, 20) + "00";
        analyzer.onSearchData(badSum, scale);
        // The same frame written in lower-case hex is held back too, as the unchanged list at the
        // end shows.
        analyzer.onSearchData(good.toLowerCase(), scale);
        // Ten bytes only, with no check byte.
        analyzer.onSearchData(good.substring(0, 20), scale);
        // Byte 9 not zero: the scale is still weighing. Weight zero: nothing on the scale.
        analyzer.analysisSearchData(ByteUtils.byteToString(frame(0xCF, 0, 0, 0x64, 0x19, 0, 0, 0, 0, 1)), scale);
        analyzer.analysisSearchData(ByteUtils.byteToString(frame(0xCF)), scale);
        // A CE frame is a scale's frame, but not read for a weight.
        analyzer.onSearchData(ByteUtils.byteToString(frame(0xCE, 0, 0, 0x64, 0x19)), scale);
        // Still one entry: none of the five later frames reached the listener.
        assertEquals("[65.0/500]", got.toString());
    }

    /**
     * A fresh model for one code: the device type is set first, then parseCode reads the hex
     * string into the model's fields.
     */
    private static PPDeviceModel code(PPDeviceType type, String hex) {
        PPDeviceModel m = new PPDeviceModel("C0:00:00:00:02:00", "LFSmart Scale");
        m.deviceType = type;
        ScaleCodeParser.parseCode(hex, m);
        return m;
    }

    @Test
    public void capabilityCodesGiveCalculationAccuracyPowerFunctionsAndUnits() {
        PPDeviceModel cf = code(PPDeviceType.PPDeviceTypeCF, "CF2406");
        assertEquals(PPDeviceCalcuteType.PPDeviceCalcuteTypeAlternate, cf.deviceCalcuteType);
        assertEquals(PPDeviceAccuracyType.PPDeviceAccuracyTypePoint005, cf.deviceAccuracyType);
        assertEquals(PPDevicePowerType.PPDevicePowerTypeBattery, cf.devicePowerType);
        assertEquals(WEIGHT | HEART | HISTORY, cf.deviceFuncType);
        assertEquals(KG | LB | JIN | STLB, cf.deviceUnitType);

        PPDeviceModel solar = code(PPDeviceType.PPDeviceTypeCF, "CF4101");
        assertEquals(PPDevicePowerType.PPDevicePowerTypeSolar, solar.devicePowerType);
        assertEquals(KG, solar.deviceUnitType);
        // CF0701 gives the SAFE bit with weighing and history, but no heart-rate bit.
        assertEquals(WEIGHT | SAFE | HISTORY, code(PPDeviceType.PPDeviceTypeCF, "CF0701").deviceFuncType);
        assertEquals(PPDeviceCalcuteType.PPDeviceCalcuteTypeDirect, code(PPDeviceType.PPDeviceTypeCF, "CF0101").deviceCalcuteType);

        PPDeviceModel ce = code(PPDeviceType.PPDeviceTypeCE, "CE4003");
        assertEquals(PPDeviceCalcuteType.PPDeviceCalcuteTypeNeedNot, ce.deviceCalcuteType);
        assertEquals(PPDevicePowerType.PPDevicePowerTypeSolar, ce.devicePowerType);
        assertEquals(WEIGHT, ce.deviceFuncType);
        assertEquals(KG | JIN, ce.deviceUnitType);
        assertEquals(WEIGHT | HISTORY, code(PPDeviceType.PPDeviceTypeCE, "CE0201").deviceFuncType);

        // For the CA type the asserts expect the accuracy to stay unknown, even for a code in the
        // same form as the CF ones.
        PPDeviceModel ca = code(PPDeviceType.PPDeviceTypeCA, "CA0106");
        assertEquals(PPDeviceAccuracyType.PPDeviceAccuracyTypeUnknow, ca.deviceAccuracyType);
        assertEquals(0, ca.deviceFuncType + ca.deviceUnitType);
    }
}
