/*
 * Holds one person's enrolled signature profile as an opaque byte array plus summary values for
 * it: signature counts and a quality grade. Passing bytes to the constructor or to
 * setSignatureData stores them and then calls a native routine with this object, which per the
 * class comment fills the remaining fields. The plain setters let those fields be set directly.
 * Quality converts to and from integer tags, and print() logs the summary only when byte data is
 * present.
 */
package org.talvador.biometrics.signature.profiles;

import org.talvador.biometrics.signature.utils.LogUtils;

/**
 * <p>
 *     This class is used to represent a set of signatures for a specific individual.
 * </p>
 * <p>
 *     Data held in this structure is stored in binary format as a byte array;
 *     the remaining values are filled in natively from that data.
 * </p>
 */
public class SignatureProfile {

    public byte[] signatureData; /* signature profile data in binary format */
    /**
     * Kept apart from signatureData.length; nothing in this class derives it from the array, and
     * it starts at 0.
     */
    public int lengthSignatureData; /* length in bytes of signature profile data */
    public int totalNumberOfSignatures;
    public int signaturesUsedForModeling;
    public SignatureProfileQuality signatureProfileQuality;

    /**
     * Leaves the counts at 0 and the quality null, and makes no native call.
     */
    public SignatureProfile() {
        signatureData = null;
    }

    public SignatureProfile(byte[] signatureData) {
        setSignatureData(signatureData);
    }

    public byte[] getSignatureData() {
        return this.signatureData;
    }

    /**
     * The field is assigned before the native call, so the routine receives an object that already
     * holds the bytes it is given. If the native library is not loaded, the call throws
     * UnsatisfiedLinkError, which this method does not catch.
     */
    public void setSignatureData(byte[] signatureData) {
        this.signatureData = signatureData;
        nativeGetValuesFromSignatureData(this,signatureData);
    }

    public int getLengthSignatureData() {
        return lengthSignatureData;
    }

    public void setLengthSignatureData(int lengthSignatureData) {
        this.lengthSignatureData = lengthSignatureData;
    }

    public int getTotalNumberOfSignatures() {
        return totalNumberOfSignatures;
    }

    public void setTotalNumberOfSignatures(int totalNumberOfSignatures) {
        this.totalNumberOfSignatures = totalNumberOfSignatures;
    }

    public int getSignaturesUsedForModeling() {
        return signaturesUsedForModeling;
    }

    public void setSignaturesUsedForModeling(int signaturesUsedForModeling) {
        this.signaturesUsedForModeling = signaturesUsedForModeling;
    }

    public SignatureProfileQuality getSignatureProfileQuality() {
        return signatureProfileQuality;
    }

    public void setSignatureProfileQuality(SignatureProfileQuality signatureProfileQuality) {
        this.signatureProfileQuality = signatureProfileQuality;
    }

    /**
     * Tag 0 has no case and falls to UNKNOWN, as do -1 and any value outside 1 to 3. For example,
     * tag 2 gives MEDIUM and tag 7 gives UNKNOWN.
     */
    public void setSignatureProfileQualityByTag(int tag) {

        switch (tag) {

            case -1:
                this.signatureProfileQuality = SignatureProfileQuality.GRADIANT_SIGNATURE_PROFILE_QUALITY_UNKNOWN;
                break;

            case 1:
                this.signatureProfileQuality = SignatureProfileQuality.GRADIANT_SIGNATURE_PROFILE_QUALITY_LOW;
                break;

            case 2:
                this.signatureProfileQuality = SignatureProfileQuality.GRADIANT_SIGNATURE_PROFILE_QUALITY_MEDIUM;
                break;

            case 3:
                this.signatureProfileQuality = SignatureProfileQuality.GRADIANT_SIGNATURE_PROFILE_QUALITY_HIGH;
                break;

            default:
                this.signatureProfileQuality = SignatureProfileQuality.GRADIANT_SIGNATURE_PROFILE_QUALITY_UNKNOWN;
                break;
        }

    }

    /**
     * Inverse of setSignatureProfileQualityByTag: LOW 1, MEDIUM 2, HIGH 3, and UNKNOWN -1. A
     * profile with no quality yet, as the no-argument constructor leaves it, also gives -1.
     */
    public int getSignatureProfileQualityByTag() {

        int tag = -1;

        if (signatureProfileQuality == null)
            return tag;

        switch (signatureProfileQuality) {

            case GRADIANT_SIGNATURE_PROFILE_QUALITY_LOW:
                tag = 1;
                break;

            case GRADIANT_SIGNATURE_PROFILE_QUALITY_MEDIUM:
                tag = 2;
                break;

            case GRADIANT_SIGNATURE_PROFILE_QUALITY_HIGH:
                tag = 3;
                break;

            default:
                tag = -1;

        }

        return tag;
    }

    public void print() {

        String quality;

        LogUtils.v("| SignatureProfileNative ---------------------------------------|");

        if (signatureData != null) {

            // Concatenating an array prints its type and identity hash, not its bytes, so this
            // line only tells one array from another.
            LogUtils.v("|       |-> signatureData (pointer)     = " + signatureData);
            LogUtils.v("|       |-> lengthSignatureData         = " + lengthSignatureData);
            LogUtils.v("|       |-> TotalNumberOfSignatures     = " + totalNumberOfSignatures);
            LogUtils.v("|       |-> SignaturesUsedForModeling   = " + signaturesUsedForModeling);
            // Relies on the quality being set whenever signatureData is non-null, since a switch
            // on a null enum throws NullPointerException.
            switch (signatureProfileQuality) {

                case GRADIANT_SIGNATURE_PROFILE_QUALITY_LOW:
                    quality = "GRADIANT_SIGNATURE_PROFILE_QUALITY_LOW";
                    break;

                case GRADIANT_SIGNATURE_PROFILE_QUALITY_MEDIUM:
                    quality = "GRADIANT_SIGNATURE_PROFILE_QUALITY_MEDIUM";
                    break;

                case GRADIANT_SIGNATURE_PROFILE_QUALITY_HIGH:
                    quality = "GRADIANT_SIGNATURE_PROFILE_QUALITY_HIGH";
                    break;

                default:
                    quality = "GRADIANT_SIGNATURE_PROFILE_QUALITY_UNKNOWN";
                    break;
            }
            LogUtils.v("|       |-> GlobalQuality               = " + quality);
        }
        else
            LogUtils.v("|       |-> Empty profile");


        LogUtils.v("| --------------------------------------------------------------|");


    }

    private static native void nativeGetValuesFromSignatureData(SignatureProfile thiz,byte[] signatureData);
}
