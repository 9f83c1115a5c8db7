package org.talvador.biometrics.signature.matcher;

import org.talvador.biometrics.signature.patterns.Signature;
import org.talvador.biometrics.signature.profiles.SignatureProfile;

/**
 * Class that represents the Native Gradiant Signature Matcher.
 *
 * @file SignatureMatcher.java
 * @brief Class that represents the Native Gradiant Signature Matcher
 */
public class SignatureMatcher {

    /* +-------------------------------------------------------------------+
       |                            METHODS                                |
       +-------------------------------------------------------------------+ */
    // +-- PUBLIC STATIC METHODS

    /**
     * Matches a signature to a signature profile.
     *
     * @param signatureProfile Signature profile
     * @param signature         Signature
     * @return SignatureMatcherResult
     */
    public static SignatureMatcherResult match(SignatureProfile signatureProfile, Signature signature) throws Exception {
        // assert parameters
        assertValues(signatureProfile, signature);

        // call native method to score
        SignatureMatcherResult signatureMatcherResult = null;
        try {
            // Static call that uses no native handle. Returns null if the native method cannot be
            // linked, so callers must test the result for null.
            signatureMatcherResult = nativeMatch(signatureProfile, signature);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        // return signature matcher result
        return signatureMatcherResult;
    }

    // +-- PRIVATE STATIC METHODS

    /**
     * Assert values of the signature profile and the signature.
     *
     * @param signatureProfile Signature profile
     * @param signature        Signature
     */
    private static void assertValues(SignatureProfile signatureProfile, Signature signature) {
        // The profile is checked before the signature, so when both are null the message names
        // SignatureProfile. Only the signature is checked for emptiness, not the profile.
        if (signatureProfile == null) {
            throw new NullPointerException("SignatureProfile must not be null");
        }
        if (signature == null) {
            throw new NullPointerException("Signature must not be null");
        }
        if (signature.empty()) {
            throw new IllegalArgumentException("Signature must not be empty");
        }
    }

    /* +-------------------------------------------------------------------+
       |                        NATIVE METHODS                             |
       +-------------------------------------------------------------------+ */
    private native static SignatureMatcherResult nativeMatch(SignatureProfile signatureProfile, Signature signature);
}
