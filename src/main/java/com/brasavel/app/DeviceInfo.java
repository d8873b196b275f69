/*
 * Identity and settings read from a board. fromAdvertisement fills in only the name and serial and
 * leaves every other field null.
 */
package com.brasavel.app;

/** 当前设备身份与灯板协议暴露的只读资料。 */
record DeviceInfo(String advertisedName, String serial, byte[] processorUid,
                  String firmwareVersion, Integer batteryPercent,
                  Integer brightnessPercent, Integer volumePercent) {
    DeviceInfo {
        if (processorUid != null) {
            if (processorUid.length != 12)
                throw new IllegalArgumentException("CPU UID 必须为 12 字节");
            // The UID is copied here and again in the accessor, so outside code can't change the
            // stored bytes.
            processorUid = processorUid.clone();
        }
    }

    static DeviceInfo fromAdvertisement(String advertisedName, String serial) {
        return new DeviceInfo(advertisedName, serial, null, null,
                null, null, null);
    }

    @Override
    public byte[] processorUid() {
        return processorUid == null ? null : processorUid.clone();
    }
}
