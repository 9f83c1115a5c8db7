/*
 * Android implementation of the activation flow, kept as a process-wide singleton that hands
 * checks and request building to the native core. Its constructor reads the server URL from the
 * core. It places the license file under the app's files directory, in a folder named after the
 * core's id hash, so each id keeps its own license.
 */
package org.talvador.licensemanager.signature;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

public class LicenseManager extends LicenseClientCommon
{
    private static LicenseManager instance;

    private LicenseManagerCore licenseManagerCore = null;
    private Context _context = null;

    /*
     *
     *   LICENSE MANAGER CONSTRUCTOR:
     *
     */
    private LicenseManager(Context context) throws Exception
    {
        // A null context leaves the core unset; hasValidLicense then returns false through its
        // catch.
        if (context == null)
            return;

        try
        {
            _context = context;
            licenseManagerCore = new LicenseManagerCore(_context);

            serverUrl = licenseManagerCore.getUrl();

            licenseFileStorage = new LicenseFileStorage(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/files/" + licenseManagerCore.getIdHash());
        }
        catch (Exception e)
        {
            callback.onFail(LicenseManagerErrors.Errors.CANNOT_INITIALIZE_LICENSE_MANAGER);
        }
    }

    public static LicenseManager getInstance(Context context) throws Exception
    {
        synchronized (LicenseManager.class)
        {
            // The context is used only on the first call; later calls return the existing
            // instance.
            if (instance == null)
                instance = new LicenseManager(context);
        }
        return instance;
    }

    public static void removeInstance() throws Exception
    {
        try
        {
            // Dropping the reference lets the next getInstance build a new manager and a new
            // native instance.
            if (instance != null)
                instance = null;
            LicenseManagerCore.removeInstance();

        }
        catch (Exception e)
        {
            return;
        }
    }

    public boolean hasValidLicense()
    {
        try
        {
            return licenseManagerCore.hasValidLicense();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    protected ActivationResult checkActivation(String licenseData) throws Exception
    {
        return licenseManagerCore.checkActivation(licenseData);
    }

    protected LicenseManagerErrors.Errors translateServerErrorCode(String serverErrorCode)
    {
        // The server code arrives Base64-encoded, and the decoded text, such as 0x0010, is looked
        // up in LicenseManagerErrors.
        return LicenseManagerErrors.getErrorCode(new String(Base64.decode(serverErrorCode, Base64.NO_WRAP)));
    }

    public String getIdHash()
    {
        return licenseManagerCore.getIdHash();
    }

    protected void sendTokenRequest() throws Exception
    {
        sendRequestToServer("tokenrequest", licenseManagerCore.generateTokenRequest());
    }

    protected void sendActivationRequest(String token, String challenge) throws Exception
    {
        // Includes the extra info most recently passed to activate.
        sendRequestToServer("activationrequest", licenseManagerCore.generateActivationRequest(token, challenge, additionalActivationInfo));
    }
}
