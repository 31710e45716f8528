package com.r777.rl.mobilebetting.logic;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DetectDevice
{
    public static String GetDevice(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Get the phone type
        int type = manager.getPhoneType();
        // Detect the current type of device from the phone type  
        if(type == TelephonyManager.PHONE_TYPE_NONE){
            return "Tablet";
        }
        else{
            return "Mobile";
        }
    }
}
