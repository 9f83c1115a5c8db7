/*
 * Thin Java facade over JNI functions: each method forwards to a static native counterpart and
 * passes its result straight through. Because the natives are static, state lives on the native
 * side rather than in each Java object. The constructor creates that state and removeInstance
 * releases it.
 */
package org.talvador.licensemanager.signature;

import android.content.Context;

public class LicenseManagerCore
{
    public LicenseManagerCore(Context context) throws Exception
    {
        // The constructor only initializes the native instance, and building another
        // LicenseManagerCore calls it again.
        nativeGetInstance(context);
    }

    public static void removeInstance() throws Exception
    {
        nativeRemoveInstance();
    }

    public String generateTokenRequest() throws Exception
    {
        return nativeGenerateTokenRequest();
    }

    public String generateActivationRequest(String token, String challenge, String additionalActivationInfo) throws Exception
    {
        return nativeGenerateActivationRequest(token, challenge, additionalActivationInfo);
    }

    /**
     * The native code returns an ActivationResult constant directly.
     */
    public ActivationResult checkActivation(String activation) throws Exception
    {
        return nativeCheckActivation(activation);
    }

    public boolean hasValidLicense()
    {
        return nativeHasValidLicense();
    }

    public String getUrl()
    {
        return nativeGetUrl();
    }

    public String getIdHash()
    {
        return nativeGetIdHash();
    }

    public String getInstanceHash()
    {
        return nativeGetInstanceHash();
    }


    /*
     * Native methods implemented through JNI
     */

    private static native void nativeGetInstance(Context context);

    private static native void nativeRemoveInstance();

    private static native String nativeGenerateTokenRequest();

    private static native String nativeGenerateActivationRequest(String request, String challenge, String additionalActivationInfo);

    private static native ActivationResult nativeCheckActivation(String request);

    private static native String nativeGetIdHash();

    private static native String nativeGetInstanceHash();

    private static native String nativeGetUrl();

    private static native boolean nativeHasValidLicense();
}
