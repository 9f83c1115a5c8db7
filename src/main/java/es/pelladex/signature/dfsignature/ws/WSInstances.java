/*
 * Caches one static instance of each web service client, built on first request.
 */
package es.pelladex.signature.dfsignature.ws;

import android.content.Context;

import es.pelladex.signature.dfsignature.config.ConfigManager;

public class WSInstances {
    public static LicenseWS Licenses = null;
    public static SignatureWS signature = null;

    public static LicenseWS getLicenses(Context c) {
        if(Licenses == null)
            Licenses = new LicenseWS(c, "", new LicenseWS.CargarURLCallback() {
                @Override
                public void done(String NS) { }
            });
        return Licenses;
    }

    /**
     * Returns null while ServiceURL is null or empty; once built, the instance is reused even if
     * the URL later changes, and double quotes are removed from the URL first.
     */
    public static SignatureWS getSignature(Context c) {
        if(signature == null && ConfigManager.getConfig(c).ServiceURL != null && !ConfigManager.getConfig(c).ServiceURL.isEmpty())
            signature = new SignatureWS(c, ConfigManager.getConfig(c).ServiceURL.replaceAll("\"", ""));
        return signature;
    }
}
