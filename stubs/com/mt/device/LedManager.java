// Stand-in for a device SDK (the LED driver of another device, not in this tree): ControlPanelActivity only declares a field of this type.
package com.mt.device;

public class LedManager
{
}
