/*
 * Derives a hex identifier for the current machine from OS and hardware data read through OSHI,
 * hashes it with MD5 and caches the result in a static field.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.exception.SysEx;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

public class MachineId {

    /**
     * Null until the first getMachineId call; afterwards returned as-is without querying the
     * hardware again.
     */
    private static String cachedId;
    
    // MD5 hex of the OS manufacturer and the computer system serial number, computed once
    public static String getMachineId() {
        if(cachedId == null) {
            SystemInfo si = new SystemInfo();
            OperatingSystem os = si.getOperatingSystem();
            HardwareAbstractionLayer hal = si.getHardware();
            String manufacturer = os.getManufacturer();
            String processorSerialNumber = hal.getComputerSystem().getSerialNumber();
            // Manufacturer M and serial 42 give "M#42" as the text that is hashed.
            String machineId = manufacturer + "#" + processorSerialNumber;
            try {
                cachedId = md5(machineId);
            } catch (NoSuchAlgorithmException e) {
                throw SysEx.handle(e);
            }
        }
        return cachedId;
    }

    private static String md5(String data) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so the same text can hash differently under
        // another default encoding.
        md5.update(data.getBytes());
        return toHex(md5.digest());
    }

    private static String toHex(byte[] buf) {
        if (buf == null)
            return null;
        // Two characters per byte, so a 16-byte MD5 digest gives 32 uppercase hex characters.
        StringBuilder result = new StringBuilder(2 * buf.length);
        String HEX_VALUES = "0123456789ABCDEF";
        for (byte b : buf) {
           // High nibble then low nibble; for byte 0xAF, b & 0xF0 is 0xA0, shifted to 10 for 'A',
           // and b & 0x0F is 15 for 'F'.
           result.append(HEX_VALUES.charAt((b & 0xF0) >> 4)).append(HEX_VALUES.charAt(b & 0x0F));
        }
        return result.toString();
     }
  
}
