package es.pelladex.signature.dfsignature.helpers;

import android.content.Context;
import android.provider.Settings;

import es.pelladex.signature.dfsignature.crypto.MD5;

public class SerialManager {
    /**
     * This device's serial, taken from its ANDROID_ID so that it stays the same from run to run:
     * four '-'-separated groups of four upper-case hex characters, such as 1A2B-3C4D-5E6F-7A8B.
     */
    public static String ObtenerSerialNum(Context c) {
        String hash = MD5.hash("" + Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase();
        return hash.substring(0, 4) + "-" + hash.substring(4, 8) + "-" + hash.substring(8, 12) + "-" + hash.substring(12, 16);
    }
}
