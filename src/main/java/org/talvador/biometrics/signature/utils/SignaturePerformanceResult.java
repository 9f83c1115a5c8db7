/*
 * Holds the outcome of one benchmark run: the iteration count, the number of input signatures, and
 * the averaged time of each stage in milliseconds. Setters fill it and print() reports it. The
 * preprocessing time is the only double and keeps two decimals; every other time is whole
 * milliseconds.
 */
package org.talvador.biometrics.signature.utils;

public class SignaturePerformanceResult {
    private int iterations;
    private int signatures;
    /**
     * Mean of each input signature's last time-feature value; it is not a processing time.
     */
    private long averageTimeSignatures;
    /**
     * Stored as a double because its producer floors to hundredths of a millisecond, for example
     * 12.34.
     */
    private double timeToPreProcessSignature;
    private long timeToProcessSignature;
    /**
     * Averaged over completed profiles, not over single signatures.
     */
    private long timeToExtractProfile;
    /**
     * Averages matches against list members together with matches against the separate test
     * signature.
     */
    private long timeToMatch;

    public int getIterations() {
        return iterations;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public int getSignatures() {
        return signatures;
    }

    public void setSignatures(int signatures) {
        this.signatures = signatures;
    }

    public long getAverageTimeSignatures() {
        return averageTimeSignatures;
    }

    public void setAverageTimeSignatures(long averageTimeSignatures) {
        this.averageTimeSignatures = averageTimeSignatures;
    }

    public double getTimeToPreProcessSignature() {
        return timeToPreProcessSignature;
    }

    public void setTimeToPreProcessSignature(double timeToPreProcessSignature) {
        this.timeToPreProcessSignature = timeToPreProcessSignature;
    }

    public long getTimeToProcessSignature() {
        return timeToProcessSignature;
    }

    public void setTimeToProcessSignature(long timeToProcessSignature) {
        this.timeToProcessSignature = timeToProcessSignature;
    }

    public long getTimeToExtractProfile() {
        return timeToExtractProfile;
    }

    public void setTimeToExtractProfile(long timeToExtractProfile) {
        this.timeToExtractProfile = timeToExtractProfile;
    }

    public long getTimeToMatch() {
        return timeToMatch;
    }

    public void setTimeToMatch(long timeToMatch) {
        this.timeToMatch = timeToMatch;
    }

    /**
     * Writes each value on its own line through LogUtils.v, so the report goes to standard output,
     * not standard error.
     */
    public void print() {
        LogUtils.v("| SignaturePerformanceResult ----------------------------------------------------|");
        LogUtils.v("|       |-> iterations                     = " + this.iterations);
        LogUtils.v("|       |-> signatures                     = " + this.signatures);
        LogUtils.v("|       |-> averageTimeSignatures (ms)     = " + this.averageTimeSignatures);
        LogUtils.v("|       |-> timeToPreProcessSignature (ms) = " + this.timeToPreProcessSignature);
        LogUtils.v("|       |-> timeToProcessSignature (ms)    = " + this.timeToProcessSignature);
        LogUtils.v("|       |-> timeToExtractProfile (ms)      = " + this.timeToExtractProfile);
        LogUtils.v("|       |-> timeToMatch (ms)               = " + this.timeToMatch);
        LogUtils.v("|-------------------------------------------------------------------------------|");
    }
}
