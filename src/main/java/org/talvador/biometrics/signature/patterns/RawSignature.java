/*
 * Wraps one FeaturesSet of unaltered captured values and reports whether it holds any data.
 * empty() treats a missing set the same as a set whose six features are all null. print() logs
 * each non-null feature under its own label. SignaturePreprocessor calls empty() to reject input
 * before the native call.
 */
package org.talvador.biometrics.signature.patterns;

import org.talvador.biometrics.signature.utils.LogUtils;

/**
 * <p>
 *     This class holds captured signature data as is as many features as required to characterize a signature.
 *     No manipulation or alteration is performed on the raw data.
 * </p>
 */
public class RawSignature {

    /**
     * Package-private, so code in the same package can read or replace it without the accessors;
     * it stays null until setRawFeaturesSet is called.
     */
    FeaturesSet rawFeaturesSet;

    public RawSignature()
    {
        rawFeaturesSet = null;
    }

    public FeaturesSet getRawFeaturesSet() {
        return rawFeaturesSet;
    }

    public void setRawFeaturesSet(FeaturesSet rawFeaturesSet) {
        this.rawFeaturesSet = rawFeaturesSet;
    }

    public boolean empty() {

        if(rawFeaturesSet == null)
            return true;

        return rawFeaturesSet.empty();
    }


    public void print() {

        LogUtils.v("| RawSignature -------------------------------------------------|");

        // Each check repeats the null test on the set, so a RawSignature with no set prints only
        // the header, the empty marker and the footer.
        if(rawFeaturesSet != null && rawFeaturesSet.timeFeature != null)
            rawFeaturesSet.timeFeature.print("timeFeature");
        if(rawFeaturesSet != null && rawFeaturesSet.xFeature != null)
            rawFeaturesSet.xFeature.print("xFeature");
        if(rawFeaturesSet != null && rawFeaturesSet.yFeature != null)
            rawFeaturesSet.yFeature.print("yFeature");
        if(rawFeaturesSet != null && rawFeaturesSet.pressureFeature != null)
            rawFeaturesSet.pressureFeature.print("pressureFeature");
        if(rawFeaturesSet != null && rawFeaturesSet.azimuthFeature != null)
            rawFeaturesSet.azimuthFeature.print("azimuthFeature");
        if(rawFeaturesSet != null && rawFeaturesSet.elevationFeature != null)
            rawFeaturesSet.elevationFeature.print("elevationFeature");

        if(empty())
            LogUtils.v("|       |-> empty");

        LogUtils.v("|---------------------------------------------------------------|");

    }

}
