/*
 * Read-only description of the device: id string, model, OS, language and country.
 */
package net.belnetec.androidsdk.device;

public interface DeviceInfo {
    String getDeviceString();

    String getModel();

    String getOS();

    String getLanguage();

    String getCountry();
}
