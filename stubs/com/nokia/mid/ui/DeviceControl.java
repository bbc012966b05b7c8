/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves.
 * The backlight is a device: this keeps the last level it was given and lights nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    static int lightLevel;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
