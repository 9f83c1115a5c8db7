/*
 * Plain holder for the settings that ConfigManager loads from and saves to shared preferences;
 * every field starts null, except Active, which starts false.
 */
package es.pelladex.signature.dfsignature.config;

public class Config {
    public String SerialNum=null;
    public String ClientId=null;
    public String UserId=null;
    public String UserName=null;
    public String LicServiceURL=null;
    public String ServiceURL=null;
    public String OS=null;
    public String DeviceName=null;
    public Boolean Active=false;


}
