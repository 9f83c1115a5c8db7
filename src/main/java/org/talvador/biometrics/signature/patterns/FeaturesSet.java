package org.talvador.biometrics.signature.patterns;

/**
 *
 * <p>
 *     This class holds all sequences of features needed to characterize signature data.
 *     Essentially, signature data can be represented by 6 data sequences (featured below).
 * </p>
 */
public class FeaturesSet {

    /**
     * Each of the six references may be null when a capture lacks that channel; callers check for
     * null before use.
     */
    public SignatureFeature timeFeature; /* captured time frames */
    public SignatureFeature xFeature; /* featured values for x coordinate in signature */
    public SignatureFeature yFeature; /* featured values for y coordinate in signature */
    public SignatureFeature pressureFeature; /* featured values for pressure in signature */
    public SignatureFeature azimuthFeature; /* featured values for azimuth in signature */
    public SignatureFeature elevationFeature; /* featured values for elevation in signature */


    public FeaturesSet()
    {
        timeFeature = null;
        xFeature = null;
        yFeature = null;
        pressureFeature = null;
        azimuthFeature = null;
        elevationFeature = null;
    }

    public SignatureFeature getTimeFeature() {
        return timeFeature;
    }

    public void setTimeFeature(SignatureFeature timeFeature) {
        this.timeFeature = timeFeature;
    }

    public SignatureFeature getXFeature() {
        return xFeature;
    }

    public void setXFeature(SignatureFeature xFeature) {
        this.xFeature = xFeature;
    }

    public SignatureFeature getYFeature() {
        return yFeature;
    }

    public void setYFeature(SignatureFeature yFeature) {
        this.yFeature = yFeature;
    }

    public SignatureFeature getPressureFeature() {
        return pressureFeature;
    }

    public void setPressureFeature(SignatureFeature pressureFeature) {
        this.pressureFeature = pressureFeature;
    }

    public SignatureFeature getAzimuthFeature() {
        return azimuthFeature;
    }

    public void setAzimuthFeature(SignatureFeature azimuthFeature) {
        this.azimuthFeature = azimuthFeature;
    }

    public SignatureFeature getElevationFeature() {
        return elevationFeature;
    }

    public void setElevationFeature(SignatureFeature elevationFeature) {
        this.elevationFeature = elevationFeature;
    }

    /**
     * True only when all six features are null. A feature with an empty values array, or with used
     * set to false, still makes the set non-empty.
     */
    public boolean empty() {

        if(timeFeature == null && xFeature == null && yFeature == null &&
                pressureFeature == null && azimuthFeature == null &&
                elevationFeature == null)
            return true;

        return false;

    }
}
