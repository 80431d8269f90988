/*
 * Walks a discovered GATT profile and reports, through GattCharacteristicCallback, which service
 * and characteristic UUIDs the caller should use. dispatchServices reports fff4 under the fff0
 * service to onServicesDiscovered and fff1 to onWritableCharacteristic. It also reports 2a19 under
 * 180f to readBattery and 2a28 under 180a to onNotifyCharacteristic. dispatchBmdjServices reports
 * only fff5 under fff0. Matching is by UUID string prefix, and a null callback leaves both walks
 * doing nothing but logging. needsDirectConnect separately turns device-model fields and options
 * into a yes/no.
 */
package com.norveto.ppscale.business.ble.connect;

import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.norveto.ppscale.business.ble.BleOptions;
import com.norveto.ppscale.util.Logger;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPScaleDefine;

import java.util.List;

public class GattServiceDispatcher {

    public static void dispatchServices(BleGattProfile profile, GattCharacteristicCallback callback) {
        Logger.d(String.format("profile----------------------:\n%s", profile));
        List<BleGattService> serviceArr = profile.getServices();
        for (BleGattService service : serviceArr) {
            // UUID.toString gives lowercase hex, so these lowercase eight-digit prefixes compare
            // the first 32 bits of the UUID. Any UUID whose first group matches is accepted,
            // whatever its remaining digits.
            if (service.getUUID().toString().startsWith("0000fff0")) {
                List<BleGattCharacter> characterArr = service.getCharacters();
                for (BleGattCharacter character : characterArr) {
                    // Every matching characteristic fires its callback, so a profile with more
                    // than one fff0 service or repeated characteristics reports several times.
                    if (character.getUuid().toString().startsWith("0000fff4")) {
                        if (callback != null) {
                            callback.onServicesDiscovered(service.getUUID(), character.getUuid());
                        }
                    }
                    if (character.getUuid().toString().startsWith("0000fff1")) {
                        if (callback != null) {
                            callback.onWritableCharacteristic(service.getUUID(), character.getUuid());
                        }
                    }
                }
                // The three service prefixes differ, so continue only saves the later checks and
                // does not change which callbacks fire.
                continue;
            }
            if (service.getUUID().toString().startsWith("0000180f")) {
                List<BleGattCharacter> characterArr = service.getCharacters();
                for (BleGattCharacter character : characterArr) {
                    if (character.getUuid().toString().startsWith("00002a19")) {
                        if (callback != null) {
                            callback.readBattery(service.getUUID(), character.getUuid());
                        }
                    }
                }
                continue;
            }
            if (service.getUUID().toString().startsWith("0000180a")) {
                List<BleGattCharacter> characterArr = service.getCharacters();
                for (BleGattCharacter character : characterArr) {
                    if (character.getUuid().toString().startsWith("00002a28")) {
                        if (callback != null) {
                            callback.onNotifyCharacteristic(service.getUUID(), character.getUuid());
                        }
                    }
                }
            }
        }
    }

    public static boolean needsDirectConnect(PPDeviceModel deviceModel, BleOptions bleOptions) {
        // && binds tighter than ||, so this reads as alternatives: the BMDJ bit with BMDJ feature
        // options, in-scale calculation, searchTag 1 with a connectable device, or a direct
        // connect type. The test (x & t) == t requires every bit of the BMDJ type. Example: a
        // device with the BMDJ bit but null options fails the first group and is true only if
        // another alternative holds. deviceModel must be non-null, while a null bleOptions only
        // switches off the two groups that read it.
        return (deviceModel.deviceFuncType & PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeBMDJ.getType()) == PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeBMDJ.getType()
                && bleOptions != null
                && bleOptions.getFeaturesFlag() == BleOptions.ScaleFeatures.FEATURES_BMDJ ||
                deviceModel.deviceCalcuteType == PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeInScale ||
                bleOptions != null && bleOptions.getSearchTag() == 1 && deviceModel.deviceConnectAbled ||
                deviceModel.deviceConnectType == PPScaleDefine.PPDeviceConnectType.PPDeviceConnectTypeDirect ||
                deviceModel.deviceCalcuteType == PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeInScale;
    }

    public static void dispatchBmdjServices(BleGattProfile profile, GattCharacteristicCallback callback) {
        Logger.d(String.format("monitirBMDJResponse：profile----------------------:\n%s", profile));
        List<BleGattService> list = profile.getServices();
        for (BleGattService service : list) {
            if (service.getUUID().toString().startsWith("0000fff0")) {
                List<BleGattCharacter> characters = service.getCharacters();
                for (BleGattCharacter character : characters) {
                    // Only fff5 under fff0 is reported here. fff1, fff4 and the other services are
                    // ignored by this walk.
                    if (character.getUuid().toString().startsWith("0000fff5")) {
                        if (callback != null) {
                            Logger.d(String.format("service.getUUID()----------------------:%s\ncharacter.getUuid()----------------------:%s", service.getUUID(), character.getUuid()));
                            callback.onServicesDiscovered(service.getUUID(), character.getUuid());
                        }
                    }
                }
            }
        }
    }
}
