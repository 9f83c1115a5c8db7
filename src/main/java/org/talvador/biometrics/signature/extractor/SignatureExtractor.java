package org.talvador.biometrics.signature.extractor;

import java.util.ArrayList;

import org.talvador.biometrics.signature.patterns.Signature;
import org.talvador.biometrics.signature.patterns.SignatureComplexity;
import org.talvador.biometrics.signature.profiles.SignatureProfile;

/**
 * Class that represents the Native Gradiant Signature Extractor.
 *
 * @file SignatureExtractor.java
 * @brief Class that represents the Native Gradiant Signature Extractor
 */
public class SignatureExtractor {

    /* +-------------------------------------------------------------------+
       |                           ATTRIBUTES                              |
       +-------------------------------------------------------------------+ */
    private long nativeObject = 0;

    /* +-------------------------------------------------------------------+
       |                          CONSTRUCTOR                              |
       +-------------------------------------------------------------------+ */
    public SignatureExtractor() {
        // If the native library cannot be linked, the error is only printed and nativeObject stays
        // 0. Every later instance call then passes that 0 handle to native code.
        try {
            nativeObject = nativeCreateObject();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /* +-------------------------------------------------------------------+
       |                        STATIC METHODS                             |
       +-------------------------------------------------------------------+ */
    public static SignatureProfile extractSignatureProfileFromSignaturesList(ArrayList<Signature> signaturesList, SignatureComplexity signatureComplexity) throws Exception, UnsatisfiedLinkError {
        // assert parameter
        assertArraySignaturesValue(signaturesList);

        // call static method in native
        SignatureProfile signatureProfile = null;
        try {
            // The complexity reaches native code as its ordinal, so the declaration order of
            // SignatureComplexity is part of this call. A null complexity throws
            // NullPointerException here, which this catch does not handle. toArray yields an
            // Object[], so element types are not checked on the Java side.
            signatureProfile = nativeExtractSignatureProfileFromSignaturesList(signaturesList.toArray(), signatureComplexity.ordinal());
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        // return value
        return signatureProfile;
    }

    /* +-------------------------------------------------------------------+
       |                            METHODS                                |
       +-------------------------------------------------------------------+ */
    // +-- PUBLIC METHODS

    /**
     * Releases the native object.
     */
    @Override
    public void finalize() {
        // The handle is set to 0 after release, so a repeated call passes 0 rather than an already
        // released handle.
        try {
            nativeDestroyObject(nativeObject);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        nativeObject = 0;
    }

    /**
     * Prepare internal state.
     *
     * @param settings Extractor settings
     * @return Error code
     */
    public int startWithSettings(SignatureExtractorSettings settings) throws Exception {
        // call native
        int error = -1;
        // Returns -1 when the native method cannot be linked; otherwise the code comes from native
        // code. A null settings object is passed on without a check.
        try {
            error = nativeStartWithSettings(nativeObject, settings);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        // return extractor error
        return error;
    }

    /**
     * Prepare internal state with default settings.
     *
     * @return Error code
     */
    public int startWithDefaultSettings() throws Exception {
        // A new settings object on each call, holding its defaults of 5 signatures and medium
        // minimum complexity.
        return startWithSettings(new SignatureExtractorSettings());
    }

    /**
     * Finish extraction.
     */
    public void finish(int error) throws Exception {
        try {
            // The error value is handed to native code as given. A link failure is printed and
            // ignored.
            nativeFinish(nativeObject, error);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Process signature.
     *
     * @param signature Signature to process
     * @param error     Error code
     * @return SignatureExtractorResult
     */
    public SignatureExtractorResult processSignature(Signature signature, int error) throws Exception {
        // assert parameters
        assertSignatureValue(signature);

        // call native method to process the signature
        SignatureExtractorResult signatureExtractorResult = null;
        try {
            // Null and empty signatures are rejected before this point. Null is returned if the
            // native method cannot be linked.
            signatureExtractorResult = nativeProcessSignature(nativeObject, signature, error);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        // return signature extractor result
        return signatureExtractorResult;
    }

    /**
     * Get signature profile.
     *
     * @param error Error code
     * @return SignatureProfile
     */
    public SignatureProfile getSignatureProfile(int error) throws Exception {
        // call native method to get the signature profile
        SignatureProfile signatureProfile = null;
        try {
            // Returns null if the native method cannot be linked.
            signatureProfile = nativeGetSignatureProfile(nativeObject, error);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        // return signature profile
        return signatureProfile;
    }

    // +-- PRIVATE METHODS

    /**
     * Assert value Signature
     *
     * @param signature Signature
     */
    private static void assertSignatureValue(Signature signature) throws Exception {
        // Null is tested first, so empty() is only called on a real object.
        if (signature == null) {
            throw new NullPointerException("Signature must not be null");
        }
        if (signature.empty()) {
            throw new IllegalArgumentException("Signature must not be empty");
        }
    }

    /**
     * Assert value list of Signatures
     *
     * @param signaturesArray List of signatures
     */
    private static void assertArraySignaturesValue(ArrayList<Signature> signaturesArray) throws Exception {
        // Only the list itself is checked; null elements inside it are passed on.
        if (signaturesArray == null) {
            throw new NullPointerException("ArrayList of Signatures must not be null");
        }
        if (signaturesArray.isEmpty()) {
            throw new IllegalArgumentException("ArrayList of Signatures must not be empty");
        }
    }

    /* +-------------------------------------------------------------------+
       |                        NATIVE METHODS                             |
       +-------------------------------------------------------------------+ */
    private static native SignatureProfile nativeExtractSignatureProfileFromSignaturesList(Object[] signaturesList, int signatureComplexityTag);

    /**
     * The returned handle is stored in nativeObject, and every instance method passes it back as
     * its first argument.
     */
    private static native long nativeCreateObject();

    private static native void nativeDestroyObject(long nativeObject);

    private static native int nativeStartWithSettings(long nativeObject, SignatureExtractorSettings signatureExtractorSettings);

    private static native void nativeFinish(long nativeObject, int error);

    private static native SignatureExtractorResult nativeProcessSignature(long nativeObject, Signature signature, int error);

    private static native SignatureProfile nativeGetSignatureProfile(long nativeObject, int error);
}
