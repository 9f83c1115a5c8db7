/*
 * Benchmarks the signature pipeline on a list of raw signatures. It times preprocessing,
 * single-signature extraction, profile building and matching, runs each a given number of times,
 * and collects the averages in a SignaturePerformanceResult. Inputs are drawn at random from the
 * list, so results vary between runs. Timing uses wall-clock milliseconds, so very fast steps can
 * average to zero. A failed attempt prints its stack trace and is not counted, so each loop runs
 * until it has the requested number of successful iterations.
 */
package org.talvador.biometrics.signature.utils;

import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.talvador.biometrics.signature.extractor.SignatureExtractor;
import org.talvador.biometrics.signature.extractor.SignatureExtractorSettings;
import org.talvador.biometrics.signature.extractor.SignatureExtractorStatusProcess;
import org.talvador.biometrics.signature.matcher.SignatureMatcher;
import org.talvador.biometrics.signature.patterns.RawSignature;
import org.talvador.biometrics.signature.patterns.Signature;
import org.talvador.biometrics.signature.patterns.SignatureComplexity;
import org.talvador.biometrics.signature.preprocessor.SignaturePreprocessor;
import org.talvador.biometrics.signature.profiles.SignatureProfile;

public class SignaturePerformance {

    /**
     * @param signatures The input raw signatures list to check performance, for example the enrollment signatures list
     * @param rawSignature A raw signature matched alternately with random signatures from the list
     * @param numberOfTestsPerProcess The number of time to perform each test (process)
     * @return the measured times
     */
    public static SignaturePerformanceResult test(ArrayList<RawSignature> signatures, RawSignature rawSignature, int numberOfTestsPerProcess) {
        SignaturePerformanceResult result = new SignaturePerformanceResult();
        result.setIterations(numberOfTestsPerProcess);
        result.setSignatures(signatures.size());
        // Stages run one after another in this order. Each stage creates its own extractor, so no
        // state passes from one stage to the next.
        result.setAverageTimeSignatures(getAverageSignaturesTime(signatures));
        result.setTimeToPreProcessSignature(preProcessSignaturesPerformance(signatures, numberOfTestsPerProcess));
        result.setTimeToProcessSignature(processSignaturesPerformance(signatures, numberOfTestsPerProcess));
        result.setTimeToExtractProfile(extractProfilePerformance(signatures, numberOfTestsPerProcess));
        result.setTimeToMatch(matchPerformance(signatures, rawSignature, numberOfTestsPerProcess));
        return result;
    }

    /**
     * Averages the last value of each signature's time feature. For example, last values 1200 and
     * 1800 give 3000f / 2 = 1500. The cast to long drops any fraction.
     */
    private static long getAverageSignaturesTime(ArrayList<RawSignature> rawSignatures) {
        int en = 0;
        long accum = 0;
        for (RawSignature raw : rawSignatures) {
            float[] times = raw.getRawFeaturesSet().getTimeFeature().getValues();
            accum += times[times.length-1];
            en++;
        }
        return (long) ((float)accum / en);
    }

    /**
     * Times the whole loop, random picks and failed attempts included, divides by the successful
     * iteration count, and floors to two decimals. For example, 1234 ms over 100 runs gives 12.34
     * * 100 = 1234, floored and divided by 100, which is 12.34.
     */
    private static double preProcessSignaturesPerformance(ArrayList<RawSignature> signatures, int numberOfTestsPerProcess) {
        long start = 0;
        long stop = 0;
        int iter = 0;

        start = System.currentTimeMillis();
        while (iter < numberOfTestsPerProcess) {
            try {
                SignaturePreprocessor.getSignatureFromRawSignature( getRandomRawSignature(signatures) );
                iter++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stop = System.currentTimeMillis();

        // Return time
        return Math.floor((float)(stop - start) / iter * 100.0) / 100.0;
    }

    /**
     * Only processSignature falls inside the timed span. Starting the process, preprocessing and
     * finishing all happen outside it. Each iteration starts and finishes its own process with
     * default settings.
     */
    private static long processSignaturesPerformance(ArrayList<RawSignature> signatures, int numberOfTestsPerProcess) {
        SignatureExtractor extractor = new SignatureExtractor();
        SignatureExtractorSettings settings = new SignatureExtractorSettings();
        int startResult;
        Signature preProcessedSignature;


        long start = 0;
        long accum = 0;
        int iter = 0;
        while (iter < numberOfTestsPerProcess) {

            try {
                startResult = extractor.startWithSettings(settings);
                preProcessedSignature = SignaturePreprocessor.getSignatureFromRawSignature( getRandomRawSignature(signatures) );

                start = System.currentTimeMillis();
                extractor.processSignature(preProcessedSignature, startResult);
                accum += System.currentTimeMillis() - start;
                extractor.finish(startResult);
                iter++;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return (long) ((double)accum / iter);
    }

    /**
     * Each started process is fed one random signature per list entry, which matches
     * numberOfSignatures. Only getSignatureProfile is timed, and each time the status reaches
     * FINISHED counts as one iteration.
     */
    private static long extractProfilePerformance(ArrayList<RawSignature> signatures, int numberOfTestsPerProcess) {
        SignatureExtractor extractor = new SignatureExtractor();
        SignatureExtractorSettings settings = new SignatureExtractorSettings();
        settings.numberOfSignatures = signatures.size();
        settings.setMinimumSignatureComplexityRequired(SignatureComplexity.SIGNATURE_COMPLEXITY_LOW);

        long start = 0;
        long accum = 0;
        int iter = 0;
        while (iter < numberOfTestsPerProcess) {
            try {
                int idProcess = extractor.startWithSettings(settings);
                for (int i = 0; i < signatures.size(); i++) {
                    if(extractor.processSignature(SignaturePreprocessor.getSignatureFromRawSignature( getRandomRawSignature(signatures) ), idProcess).getSignatureExtractorStatusProcess() == SignatureExtractorStatusProcess.GRADIANT_SIGNATURE_STATUS_FINISHED){
                        start = System.currentTimeMillis();
                        extractor.getSignatureProfile(idProcess);
                        accum += System.currentTimeMillis() - start;
                        extractor.finish(idProcess);
                        iter++;
                    }
                }
                extractor.finish(idProcess); // Also finish the process when it never reached the finished status
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (long) ((double)accum / iter);
    }

    /**
     * Builds one profile from the whole list at low minimum complexity, then times only the match
     * calls. Even iterations match a random list member and odd ones match rawSignature: with 4
     * iterations, tests 0 and 2 use list entries and tests 1 and 3 use rawSignature.
     */
    private static long matchPerformance(ArrayList<RawSignature> signatures, RawSignature rawSignature, int numberOfTestsPerProcess) {
        ArrayList<Signature> preProcessedSignatures = new ArrayList<>();
        for (RawSignature rawSig : signatures) {
            try {
                // A signature that fails preprocessing is left out of the input used to build the
                // profile.
                preProcessedSignatures.add( SignaturePreprocessor.getSignatureFromRawSignature(rawSig) );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SignatureProfile profile = null;
        try {
            profile = SignatureExtractor.extractSignatureProfileFromSignaturesList(preProcessedSignatures, SignatureComplexity.SIGNATURE_COMPLEXITY_LOW);
        } catch (Exception e) {
            e.printStackTrace();
        }

        long accum = 0;
        long start = 0;
        int iter = 0;
        while (iter < numberOfTestsPerProcess) {
            try {
                Signature preProcessedRawSignature = SignaturePreprocessor.getSignatureFromRawSignature( iter % 2 == 0 ? getRandomRawSignature(signatures) : rawSignature );
                start = System.currentTimeMillis();
                SignatureMatcher.match( profile, preProcessedRawSignature );
                accum += System.currentTimeMillis() - start;
                iter++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return (long) ((double)accum / iter);
    }

    /**
     * The upper bound of nextInt is exclusive, so indices run from 0 to size-1. An empty list
     * makes nextInt throw IllegalArgumentException.
     */
    private static RawSignature getRandomRawSignature(ArrayList<RawSignature> rawSignatures) {
        return rawSignatures.get(ThreadLocalRandom.current().nextInt(0, rawSignatures.size()));
    }
}
