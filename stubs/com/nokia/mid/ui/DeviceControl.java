// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the emulated phone has
// no backlight or vibra to drive, so both calls are accepted and do nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }

    public static void startVibra(int freq, long duration)
    {
    }
}
