/*
 * Keeps one process-wide Config, loaded lazily from a private shared preferences file and written
 * back on request. On first use, getConfig fills the cached instance. If the stored serial number
 * differs from the one SerialManager reports for this device, getConfig resets the identity
 * fields. saveConfig writes either the cached instance or a replacement, and the replacement then
 * becomes the cache. clearConfig, or getConfig with refresh true, drops the cache so the next read
 * comes from storage again. Callers share the returned instance, and edits to it persist only
 * after a saveConfig call.
 */
package es.pelladex.signature.dfsignature.config;

import android.content.Context;
import android.content.SharedPreferences;

import es.pelladex.signature.dfsignature.helpers.SerialManager;

import java.util.concurrent.Semaphore;

public class ConfigManager {
    private static final String prefName="DFSignatureDepSettings";
    public static final String WSName="TARGET_SIGNATURE_DEP";
    public static final String WSNamespace="https://ws.service.example/";
    /**
     * Cached settings; null means they have not been loaded yet or were cleared.
     */
    private static Config cfg=null;

    static Semaphore semaphore = new Semaphore(1);

    /**
     * Writes the cached settings, and does nothing if none have been loaded or saved yet.
     * SerialNum is written from the current device, not from the cached field.
     */
    public static void saveConfig(Context context)
    {
        if(cfg!=null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("Active",cfg.Active);
            editor.putString("ClientId",cfg.ClientId);
            editor.putString("UserId",cfg.UserId);
            editor.putString("UserName",cfg.UserName);
            editor.putString("DeviceName",cfg.DeviceName);
            editor.putString("OS",cfg.OS);
            editor.putString("SerialNum", SerialManager.ObtenerSerialNum(context));
            editor.putString("ServiceURL",cfg.ServiceURL);
            editor.putString("LicServiceURL",cfg.LicServiceURL);
            // commit writes synchronously, so the settings are stored by the time the method
            // returns.
            editor.commit();
        }
    }
    public static void saveConfig(Context context, Config cfg)
    {
        if(cfg!=null) {
            // The passed Config replaces the cache, so later getConfig calls return this same
            // object without rereading storage.
            ConfigManager.cfg = cfg;
            SharedPreferences sharedPref = context.getSharedPreferences(
                    prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("Active", ConfigManager.cfg.Active);
            editor.putString("ClientId", ConfigManager.cfg.ClientId);
            editor.putString("UserId", ConfigManager.cfg.UserId);
            editor.putString("UserName", ConfigManager.cfg.UserName);
            editor.putString("DeviceName", ConfigManager.cfg.DeviceName);
            editor.putString("OS", ConfigManager.cfg.OS);
            editor.putString("SerialNum", SerialManager.ObtenerSerialNum(context));
            editor.putString("ServiceURL",ConfigManager.cfg.ServiceURL);
            editor.putString("LicServiceURL",ConfigManager.cfg.LicServiceURL);
            editor.commit();
        }
    }
    /**
     * Returns the cached settings and reads shared preferences only when the cache is empty.
     */
    public static Config getConfig(Context context)
    {
        if(cfg==null) {
            String serialNum=SerialManager.ObtenerSerialNum(context);
            cfg=new Config();
            SharedPreferences sharedPref = context.getSharedPreferences(
                    prefName, Context.MODE_PRIVATE);
            cfg.Active=sharedPref.getBoolean("Active",false);
            cfg.ClientId=sharedPref.getString("ClientId",null);
            cfg.UserId=sharedPref.getString("UserId",null);
            cfg.UserName=sharedPref.getString("UserName",null);
            cfg.DeviceName=sharedPref.getString("DeviceName",null);
            cfg.OS=sharedPref.getString("OS",null);
            // Defaulting to the current serial means a first run, with nothing stored, passes the
            // check below and keeps its defaults.
            cfg.SerialNum=sharedPref.getString("SerialNum",serialNum);
            cfg.ServiceURL=sharedPref.getString("ServiceURL",null);
            cfg.LicServiceURL=sharedPref.getString("LicServiceURL",null);
            // Stored settings from another device are reset
            if(!cfg.SerialNum.equals(serialNum)) {
                // For example, serial A stored and read on device B: activation and the client and
                // user identity are cleared, while the service addresses, device name and OS are
                // kept. saveConfig then stores serial B, so the reset happens only once.
                cfg.Active=false;
                cfg.ClientId=null;
                cfg.UserId=null;
                cfg.UserName=null;
                cfg.SerialNum=serialNum;
                saveConfig(context);
            }
        }
        return cfg;
    }

    public static Config getConfig(Context context,Boolean refresh)
    {
        // Dropping the cache forces the next read from shared preferences, so unsaved edits to the
        // previous instance are not seen.
        if(refresh)
            clearConfig();
        return getConfig(context);
    }
    public static void clearConfig()
    {
        cfg=null;
    }
}
