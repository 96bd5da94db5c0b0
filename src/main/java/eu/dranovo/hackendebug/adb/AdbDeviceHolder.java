package eu.dranovo.hackendebug.adb;

/**
 * Holds the device selected in the devices bar; the pages read it through this.
 */
public interface AdbDeviceHolder {
    AndroidDevice getDevice();
}
