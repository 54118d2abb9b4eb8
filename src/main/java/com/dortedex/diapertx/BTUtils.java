package com.dortedex.diapertx;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Helpers for the sensor's GATT values: byte splitting for writes and the IR temperature
 * (TMP006) conversions of the f000aa01 data, four bytes little-endian: the object voltage as a
 * signed 16-bit value at offset 0 and the die (ambient) temperature as an unsigned 16-bit value
 * at offset 2.
 */
public class BTUtils {

    public static byte loUint16(short v) {
        return (byte) (v & 0xFF);
    }

    public static byte hiUint16(short v) {
        return (byte) ((v >> 8) & 0xFF);
    }

    /** Die temperature in °C: the unsigned value at offset 2 / 128. */
    public static double extractAmbientTemperature(BluetoothGattCharacteristic c) {
        return c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2) / 128.0;
    }

    /** Object temperature in °C by the TMP006 formula, from the voltage at offset 0. */
    public static double extractTargetTemperature(BluetoothGattCharacteristic c, double ambient) {
        double Vobj = c.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0) * 0.00000015625;
        double Tdie = ambient + 273.15;
        double Tref = 298.15;
        double d = Tdie - Tref;
        double S = 5.593E-14 * (1 + 1.75E-3 * d + -1.678E-5 * d * d);
        double Vos = -2.94E-5 + -5.7E-7 * d + 4.63E-9 * d * d;
        double fObj = (Vobj - Vos) + 13.4 * (Vobj - Vos) * (Vobj - Vos);
        return Math.pow(Math.pow(Tdie, 4) + fObj / S, .25) - 273.15;
    }
}
