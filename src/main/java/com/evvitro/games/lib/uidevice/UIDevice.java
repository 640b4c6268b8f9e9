/*
 * Reports device traits on Android in iOS-style enums: a lazily created shared instance maps the
 * build fingerprint to a platform value and the screen size class to a device family. Both enums
 * take byte codes from one shared counter that each enum's first constant resets to 0. Their codes
 * therefore run upward in declaration order and match the switch in their getItem, which
 * getFromData feeds with one byte read from the data. deviceFamily reads the screen layout through
 * STMainActivity.instance, so that activity must exist before it is called.
 */
package com.evvitro.games.lib.uidevice;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NotImplementedException;

public class UIDevice
{

    /**
     * Holds the single instance handed out by currentDevice; it is null until the first call.
     */
    private static UIDevice _currentDecive;
    /**
     * Shared counter for both enums' codes: each enum's first constant assigns 0 and every later
     * constant pre-increments it, so UIDeviceFamilyiPad gets 2.
     */
    private static byte enumi = 0;
    public enum UIDeviceFamily
    {
        
        UIDeviceFamilyiPhone(enumi = 0),
        UIDeviceFamilyiPod(++enumi),
        UIDeviceFamilyiPad(++enumi),
        UIDeviceFamilyAppleTV(++enumi),
        UIDeviceFamilyUnknown(++enumi);
        
        private final byte value;
        
        private UIDeviceFamily(byte value)
        {
            this.value = value;
        }
        
        public byte getValue()
        {
            return this.value;
        }
        
        /**
         * Reads one byte and advances index; the byte is signed, so stored values 128 to 255
         * arrive negative and map to null.
         */
        public static UIDeviceFamily getFromData(NSData data, IntRef index)
        {
            byte byteValue = data.getByte(index);
            return getItem(byteValue);
        }
        
        /**
         * Values 0 to 4 map to the constants in declaration order; any other value returns null,
         * so callers must handle a missing result.
         */
        public static UIDeviceFamily getItem(int value)
        {
            UIDeviceFamily item = null;
            switch(value)
            {
                case 0:
                    item = UIDeviceFamilyiPhone;
                    break;
                case 1:
                    item = UIDeviceFamilyiPod;
                    break;
                case 2:
                    item = UIDeviceFamilyiPad;
                    break;
                case 3:
                    item = UIDeviceFamilyAppleTV;
                    break;
                case 4:
                    item = UIDeviceFamilyUnknown;
                    break;
            }
            return item;
        }
        
    }
    public enum UIDevicePlatform {
        /**
         * Restarting the counter here keeps this enum's codes independent of UIDeviceFamily:
         * UIDeviceUnknown is 0, UIDeviceSimulator 1, and so on up to UIDeviceIFPGA at 28.
         */
        UIDeviceUnknown(enumi = 0),
        UIDeviceSimulator(++enumi),
        UIDevice1GiPhone(++enumi),
        UIDevice3GiPhone(++enumi),
        UIDevice3GSiPhone(++enumi),
        UIDevice4iPhone(++enumi),
        UIDevice4SiPhone(++enumi),
        UIDevice5iPhone(++enumi),
        UIDevice5SiPhone(++enumi),
        UIDevice6iPhone(++enumi),
        UIDevice6PiPhone(++enumi),
        UIDevice1GiPod(++enumi),
        UIDevice2GiPod(++enumi),
        UIDevice3GiPod(++enumi),
        UIDevice4GiPod(++enumi),
        UIDevice5GiPod(++enumi),
        UIDevice1GiPad(++enumi),
        UIDevice2GiPad(++enumi),
        UIDevice3GiPad(++enumi),
        UIDevice4GiPad(++enumi),
        UIDevice5GiPad(++enumi),
        UIDeviceAppleTV2(++enumi),
        UIDeviceAppleTV3(++enumi),
        UIDeviceAppleTV4(++enumi),
        UIDeviceUnknowniPhone(++enumi),
        UIDeviceUnknowniPod(++enumi),
        UIDeviceUnknowniPad(++enumi),
        UIDeviceUnknownAppleTV(++enumi),
        UIDeviceIFPGA(++enumi);
        private final byte value;
        
        private UIDevicePlatform(byte value)
        {
            this.value = value;
        }
        
        public byte getValue()
        {
            return this.value;
        }
        
        /**
         * Same one-byte read as UIDeviceFamily.getFromData; negative bytes and values above 28
         * give null.
         */
        public static UIDevicePlatform getFromData(NSData data, IntRef index)
        {
            byte byteValue = data.getByte(index);
            return getItem(byteValue);
        }
        
        /**
         * The cases must stay in step with the declaration order above, since a constant added
         * without a case makes its code return null.
         */
        public static UIDevicePlatform getItem(int value)
        {
            UIDevicePlatform item = null;
            switch(value)
            {
                case 0:
                    item = UIDeviceUnknown;
                    break;
                case 1:
                    item = UIDeviceSimulator;
                    break;
                case 2:
                    item = UIDevice1GiPhone;
                    break;
                case 3:
                    item = UIDevice3GiPhone;
                    break;
                case 4:
                    item = UIDevice3GSiPhone;
                    break;
                case 5:
                    item = UIDevice4iPhone;
                    break;
                case 6:
                    item = UIDevice4SiPhone;
                    break;
                case 7:
                    item = UIDevice5iPhone;
                    break;
                case 8:
                    item = UIDevice5SiPhone;
                    break;
                case 9:
                    item = UIDevice6iPhone;
                    break;
                case 10:
                    item = UIDevice6PiPhone;
                    break;
                case 11:
                    item = UIDevice1GiPod;
                    break;
                case 12:
                    item = UIDevice2GiPod;
                    break;
                case 13:
                    item = UIDevice3GiPod;
                    break;
                case 14:
                    item = UIDevice4GiPod;
                    break;
                case 15:
                    item = UIDevice5GiPod;
                    break;
                case 16:
                    item = UIDevice1GiPad;
                    break;
                case 17:
                    item = UIDevice2GiPad;
                    break;
                case 18:
                    item = UIDevice3GiPad;
                    break;
                case 19:
                    item = UIDevice4GiPad;
                    break;
                case 20:
                    item = UIDevice5GiPad;
                    break;
                case 21:
                    item = UIDeviceAppleTV2;
                    break;
                case 22:
                    item = UIDeviceAppleTV3;
                    break;
                case 23:
                    item = UIDeviceAppleTV4;
                    break;
                case 24:
                    item = UIDeviceUnknowniPhone;
                    break;
                case 25:
                    item = UIDeviceUnknowniPod;
                    break;
                case 26:
                    item = UIDeviceUnknowniPad;
                    break;
                case 27:
                    item = UIDeviceUnknownAppleTV;
                    break;
                case 28:
                    item = UIDeviceIFPGA;
                    break;
            }
            return item;
        }
    }
    
    
    public String getSysInfoByName(char[] typeSpecifier)
    {
        throw new NotImplementedException();
    }

    /**
     * Builds the instance on the first call and returns that same instance on every later call.
     */
    public static UIDevice currentDevice()
    {
        if (_currentDecive == null)
            _currentDecive = new UIDevice();
        return _currentDecive;
    }
    
    /**
     * Returns Android's build fingerprint string, which platformType inspects.
     */
    public String platform()
    {
        return Build.FINGERPRINT;
    }
    
    /**
     * There are only two outcomes: a fingerprint beginning with "generic" maps to
     * UIDeviceSimulator, and every other fingerprint maps to UIDeviceUnknown.
     */
    public UIDevicePlatform platformType()
    {
        
        String fingerprint = this.platform();
        
        String check;
        
        check = "generic";
        if (fingerprint.startsWith(check))
        {
            return UIDevicePlatform.UIDeviceSimulator;
        }
        
        return UIDevicePlatform.UIDeviceUnknown;
    }
    
  
    /**
     * Masks the screen size bits out of screenLayout and counts large and xlarge as tablets; a
     * normal-size screen falls below SCREENLAYOUT_SIZE_LARGE and gives false.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /**
     * Maps a non-tablet screen to UIDeviceFamilyiPhone and a tablet screen to UIDeviceFamilyiPad,
     * checking the layout of STMainActivity.instance.
     */
    public UIDeviceFamily deviceFamily()
    {
        this.platform();
        
        if(!isTablet(STMainActivity.instance))
        {
            return UIDeviceFamily.UIDeviceFamilyiPhone;
        }
        
        if(isTablet(STMainActivity.instance))
        {
            return UIDeviceFamily.UIDeviceFamilyiPad;
        }
        
        return UIDeviceFamily.UIDeviceFamilyUnknown;
    }

}
