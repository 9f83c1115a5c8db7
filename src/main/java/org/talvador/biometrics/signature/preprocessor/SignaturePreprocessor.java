package org.talvador.biometrics.signature.preprocessor;

import org.talvador.biometrics.signature.patterns.RawSignature;
import org.talvador.biometrics.signature.patterns.Signature;

/**
 * <p>
 *     This class provides primitives to perform Signature preprocessing from
 *     RawSignature structures provided by higher level capturing platforms.
 *  </p>
 *  <p>
 *  SignaturePreprocessor provides a function that interacts directly with
 *  the native implementation.
 *  </p>
 */
public class SignaturePreprocessor {

    /**
     * <p>
     *     This function checks that a RawSignature object holding raw captured data
     *     is neither null nor empty.
     * </p>
     *
     * @param sRaw Holds the data captured data from higher level hardware
     * @throws Exception
     */
    private static void checkValues(RawSignature sRaw) throws Exception {

        // Null and empty input fail with different exception types, so callers can tell them
        // apart.
        if (sRaw == null)
            throw new NullPointerException("RawSignature must not be null");
        // Empty means no features set at all, or one whose six features are all null.
        if (sRaw.empty())
            throw new IllegalArgumentException("RawSignature must not be empty");

    }

    /**
     * <p>
     *     This function scales and normalizes captured data within a RawSignature
     *     object. A Signature objects is returned by the function.
     * </p>
     *
     * @param sRaw A RawSignature object holding raw captured data
     * @return Returns a Signature object holding scaled and normalized data,
     *         or null if the native library is not available
     * @throws Exception
     */
    public static Signature getSignatureFromRawSignature(RawSignature sRaw) throws Exception {

        /* checking parameters */
        checkValues(sRaw);

        /* call native method */
        Signature sig = null;
        // A missing native library is logged and becomes a null return instead of an error, so
        // callers must check the result for null. Other exceptions from the native call propagate.
        try {
            sig = nativeGetSignatureFromRawSignature(sRaw);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return sig;
    }

    /**
     * <p>
     *     Native call to the native wrapper that performs the scaling and
     *     normalization of captured data.
     * </p>
     *
     * @param sRaw A RawSignature object holding raw captured data
     * @return Returns a Signature object holding scaled and normalized data
     */
    private static native Signature nativeGetSignatureFromRawSignature(RawSignature sRaw);

}
