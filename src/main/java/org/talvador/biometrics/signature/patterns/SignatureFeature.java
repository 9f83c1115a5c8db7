package org.talvador.biometrics.signature.patterns;

import java.util.Arrays;

import org.talvador.biometrics.signature.utils.LogUtils;

/**
 *
 * <p>
 *     This class holds a sequence of values representing one Signature feature: time,
 *     x , y pressure, azimuth or elevation.
 * </p>
 *
 */
public class SignatureFeature {

    /**
     * The array is stored by reference; neither the constructor nor setValues copies it.
     */
    public float[] values; /* sequence of values in the features domain */
    /**
     * min and max are taken as given; nothing here derives them from values or checks them against
     * it.
     */
    public float min; /* minimum value in values sequence */
    public float max; /* maximum value in values sequence */
    public boolean used; /* tells if this particular feature was used */

    public SignatureFeature(float[] values, float min, float max, boolean used) {
        this.values = values;
        this.min = min;
        this.max = max;
        this.used = used;
    }

    public float[] getValues() {
        return values;
    }

    public void setValues(float[] values) {
        this.values = values;
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public void print() {

        LogUtils.v("| SignatureFeature ----------------------------------------------------|");
        LogUtils.v("|       |-> values = " + Arrays.toString(this.values));
        LogUtils.v("|       |-> min    = " + this.min);
        LogUtils.v("|       |-> max    = " + this.max);
        LogUtils.v("|       |-> used   = " + this.used);
        LogUtils.v("|----------------------------------------------------------------------|");
    }

    /**
     * Same output as print() with the caller's label in the header line; a null values array
     * prints as "null".
     */
    public void print(String s) {

        LogUtils.v("| SignatureFeature ( " + s + " )---------------------------------------|");
        LogUtils.v("|       |-> values = " + Arrays.toString(this.values));
        LogUtils.v("|       |-> min    = " + this.min);
        LogUtils.v("|       |-> max    = " + this.max);
        LogUtils.v("|       |-> used   = " + this.used);
        LogUtils.v("|----------------------------------------------------------------------|");
    }



}
