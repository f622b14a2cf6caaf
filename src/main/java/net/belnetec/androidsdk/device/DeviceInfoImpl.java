/*
 * Reads locale and build properties once, in the constructor, and serves them through getters.
 * getDeviceString joins model, OS, language and country with '|'. Every value lives in a static
 * field, so constructing a new instance overwrites the values seen through all existing instances.
 */
package net.belnetec.androidsdk.device;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class DeviceInfoImpl implements DeviceInfo
{
    public DeviceInfoImpl(Context context)
    {
        // Uses the configuration's primary locale. Country and language are upper-cased, so "en"
        // becomes "EN".
        Locale locale = context.getResources().getConfiguration().locale;

        mDeviceCountry = locale.getCountry();
        mDeviceCountry = mDeviceCountry.toUpperCase();

        mDeviceLanguage = locale.getLanguage();
        mDeviceLanguage = mDeviceLanguage.toUpperCase();

        mDeviceModel =  Build.BRAND + " " + Build.MODEL;
        mDeviceOS = Build.VERSION.RELEASE;
        // This must run after the four fields above are set, because it reads them back through
        // the getters. For example, model "X", OS "14" and locale en_US give "X|14|EN|US".
        mDeviceInfo =  getModel() + DeviceInfoSep + getOS() + DeviceInfoSep + getLanguage() + DeviceInfoSep + getCountry();
    }

    @Override
    public String getDeviceString()
    {
        return mDeviceInfo;
    }

    @Override
    public String getModel()
    {
        return mDeviceModel;
    }

    @Override
    public String getOS()
    {
        return mDeviceOS;
    }

    @Override
    public String getLanguage()
    {
        return mDeviceLanguage;
    }

    @Override
    public String getCountry()
    {
        return mDeviceCountry;
    }

    /**
     * The Character is appended as its char value, so the separator is a single '|' between
     * fields.
     */
    private final static Character DeviceInfoSep = '|';

    private static String mDeviceInfo;
    private static String mDeviceModel;
    private static String mDeviceOS;
    private static String mDeviceLanguage;
    private static String mDeviceCountry;
}
