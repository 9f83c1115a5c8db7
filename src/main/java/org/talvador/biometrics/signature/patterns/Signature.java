/*
 * Pairs the raw and normalized FeaturesSet of one signature with a complexity grade, the object
 * the preprocessor's native call returns. Complexity can be set directly or from an integer tag,
 * and read back as the enum or its ordinal. empty() needs both sets present and holding at least
 * one feature. print() logs only the normalized set.
 */
package org.talvador.biometrics.signature.patterns;

import org.talvador.biometrics.signature.utils.LogUtils;

/**
 * <p>
 *     This class holds two representations of a signature: raw and normalized,
 *     that is, raw values for signature features and scaled and normalized values
 *     for those features.
 * </p>
 */
public class Signature {

    private FeaturesSet rawFeaturesSet;
    private FeaturesSet normFeaturesSet; /* normalized features set */
    private SignatureComplexity signatureComplexity;


    public Signature()
    {
        rawFeaturesSet = null;
        normFeaturesSet = null;
        // Starts as UNKNOWN rather than null, so getSignatureComplexityTag and print have a value
        // before any grade is assigned.
        signatureComplexity = SignatureComplexity.SIGNATURE_COMPLEXITY_UNKNOWN;
    }

    public FeaturesSet getRawFeaturesSet() {
        return rawFeaturesSet;
    }

    public void setRawFeaturesSet(FeaturesSet rawFeaturesSet) {
        this.rawFeaturesSet = rawFeaturesSet;
    }

    public FeaturesSet getNormFeaturesSet() {
        return normFeaturesSet;
    }

    public void setNormFeaturesSet(FeaturesSet normFeaturesSet) {
        this.normFeaturesSet = normFeaturesSet;
    }

    public SignatureComplexity getSignatureComplexity() {
        return signatureComplexity;
    }

    /**
     * Returns the enum's declaration position: INSUFFICIENT 0, LOW 1, MEDIUM 2, HIGH 3 and UNKNOWN
     * 4. UNKNOWN therefore reads back as 4, not as the -1 that setSignatureComplexityByTag also
     * accepts for it.
     */
    public int getSignatureComplexityTag() {
        return signatureComplexity.ordinal();
    }

    public void setSignatureComplexity(SignatureComplexity signatureComplexity) {
        this.signatureComplexity = signatureComplexity;
    }

    /**
     * Tags 0 to 3 match the ordinals. -1 and every other value fall to UNKNOWN, including the 4
     * that getSignatureComplexityTag gives for UNKNOWN, so reading a tag and setting it again
     * keeps the grade.
     */
    public void setSignatureComplexityByTag(int tag) {

        switch (tag) {

            case -1:
                this.signatureComplexity = SignatureComplexity.SIGNATURE_COMPLEXITY_UNKNOWN;
                break;

            case 0:
                this.signatureComplexity = SignatureComplexity.SIGNATURE_COMPLEXITY_INSUFFICIENT;
                break;

            case 1:
                this.signatureComplexity = SignatureComplexity.SIGNATURE_COMPLEXITY_LOW;
                break;

            case 2:
                this.signatureComplexity = SignatureComplexity.SIGNATURE_COMPLEXITY_MEDIUM;
                break;

            case 3:
                this.signatureComplexity = SignatureComplexity.SIGNATURE_COMPLEXITY_HIGH;
                break;

            default:
                this.signatureComplexity = SignatureComplexity.SIGNATURE_COMPLEXITY_UNKNOWN;
                break;
        }

    }

    /**
     * True when either set is missing or holds only null features, so a raw set with data but no
     * normalized set still counts as empty.
     */
    public boolean empty() {

        if (rawFeaturesSet == null || normFeaturesSet == null ||
                rawFeaturesSet.empty() || normFeaturesSet.empty())
            return true;

        return false;
    }

    public void print() {

        LogUtils.v("| Signature ----------------------------------------------------|");

        if(normFeaturesSet != null && normFeaturesSet.timeFeature != null) {
            normFeaturesSet.timeFeature.print("timeFeature");
        }
        if(normFeaturesSet != null && normFeaturesSet.xFeature != null) {
            normFeaturesSet.xFeature.print("xFeature");
        }
        if(normFeaturesSet != null && normFeaturesSet.yFeature != null) {
            normFeaturesSet.yFeature.print("yFeature");
        }
        if(normFeaturesSet != null && normFeaturesSet.pressureFeature != null) {
            normFeaturesSet.pressureFeature.print("pressureFeature");
        }
        if(normFeaturesSet != null && normFeaturesSet.azimuthFeature != null) {
            normFeaturesSet.azimuthFeature.print("azimuthFeature");
        }
        if(normFeaturesSet != null && normFeaturesSet.elevationFeature != null) {
            normFeaturesSet.elevationFeature.print("elevationFeature");
        }

        // Tests the normalized set alone, unlike empty(), so a signature missing its raw set still
        // prints its complexity.
        if(normFeaturesSet == null || normFeaturesSet.empty()) {
            LogUtils.v("|       |-> empty");
        } else {
            LogUtils.v("|       |-> complexity   = "+getSignatureComplexity());
        }

        LogUtils.v("|---------------------------------------------------------------|");
    }
}
