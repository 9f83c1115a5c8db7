/*
 * Runs the native signature library end to end on synthetic signatures. The steps are
 * initialisation, enrolment of five samples into a profile, matching a similar signature and a
 * different one, saving and reloading the profile, complexity checks, a performance run, and
 * release. shape() draws the test curves, and capture() turns them into a raw features set and
 * preprocesses it. Every step works on the one initialised library, so release comes last.
 */
package org.talvador.biometrics.signature;

import static org.junit.Assert.*;
import static org.talvador.biometrics.signature.GradiantSignature.GradiantSignatureState.*;
import static org.talvador.biometrics.signature.extractor.SignatureExtractorStatusProcess.*;
import static org.talvador.biometrics.signature.matcher.SignatureMatcherDecision.*;
import static org.talvador.biometrics.signature.patterns.SignatureComplexity.*;

import org.junit.Test;
import org.talvador.biometrics.signature.extractor.*;
import org.talvador.biometrics.signature.matcher.*;
import org.talvador.biometrics.signature.patterns.*;
import org.talvador.biometrics.signature.preprocessor.SignaturePreprocessor;
import org.talvador.biometrics.signature.profiles.SignatureProfile;
import org.talvador.biometrics.signature.utils.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.pelladex.signature.dfsignature.AppTest;

public class SignatureSdkTest extends AppTest {
    static {
        // The native library is loaded once, in the static initialiser, before any test method
        // calls into it.
        System.loadLibrary("GradiantSignature");
    }

    /** Samples as GradiantCaptureSignature records them: y flipped, ms since the first sample, pen codes 0/1/2. */
    private static Signature capture(float[] x, float[] ys, int strokes) throws Exception {
        // Samples are split evenly into strokes of per points: 70 samples in 2 strokes gives per =
        // 35, and i / per is the stroke index.
        int n = x.length, per = n / strokes;
        float[] y = new float[n], t = new float[n], p = new float[n];
        for (int i = 0; i < n; i++) {
            y[i] = 400 - ys[i];
            // 16 ms per sample plus a 300 ms gap for each earlier stroke. With per = 35, sample 35
            // lands at 16*35 + 300 = 860 ms.
            t[i] = 16 * i + (i / per) * 300;
            // Pen code 0 marks each stroke's first sample, and 2 marks each stroke's last sample
            // and the final sample. For per = 35, samples 0 and 35 get 0 and samples 34 and 69 get
            // 2.
            p[i] = i % per == 0 ? 0 : (i % per == per - 1 || i == n - 1) ? 2 : 1;
        }
        FeaturesSet f = new FeaturesSet();
        f.setXFeature(new SignatureFeature(x, 0, 600, true));
        f.setYFeature(new SignatureFeature(y, 0, 400, true));
        // Time has no bounds (-1), and azimuth and elevation carry no data.
        f.setTimeFeature(new SignatureFeature(t, -1, -1, true));
        f.setPressureFeature(new SignatureFeature(p, 0, 2, false));
        f.setAzimuthFeature(new SignatureFeature(null, -1, -1, false));
        f.setElevationFeature(new SignatureFeature(null, -1, -1, false));
        RawSignature raw = new RawSignature();
        raw.setRawFeaturesSet(f);
        return SignaturePreprocessor.getSignatureFromRawSignature(raw);
    }

    /** A looping hand-written shape (wobble: one writer's small variations), or a zigzag. */
    private static Signature shape(int n, float wobble, boolean zigzag) throws Exception {
        float[] x = new float[n], y = new float[n];
        for (int i = 0; i < n; i++) {
            // The angle makes two full turns over the n samples, so the looping shape draws two
            // loops while x drifts 300 units to the right.
            double a = 4 * Math.PI * i / (n - 1);
            x[i] = (float) (100 + 300.0 * i / (n - 1) + (zigzag ? 0 : 40 * Math.cos(a)));
            // The zigzag falls 2 units per sample and jumps between +30 and -30 every 6 samples.
            y[i] = (float) (zigzag ? 300 - 2 * i + ((i / 6) % 2 == 0 ? 30 : -30) : 200 + (60 + wobble) * Math.sin(a));
        }
        return capture(x, y, 2);
    }

    @Test
    public void enrolMatchStoreAndValidate() throws Exception {
        List<GradiantSignature.GradiantSignatureState> states = new ArrayList<>();
        new GradiantSignature(context, states::add);
        // The library is expected to initialise even after it reports an invalid licence, with the
        // two states in this order.
        assertEquals(Arrays.asList(GRADIANT_SIGNATURE_LICENSE_NOT_VALID, GRADIANT_SIGNATURE_CORRECT_INITIALIZATION), states);
        assertTrue(GradiantSignature.isInitialized());
        assertFalse(GradiantSignature.version().isEmpty());

        SignatureExtractor ex = new SignatureExtractor();
        assertEquals(0, ex.startWithDefaultSettings());
        Signature weak = shape(12, 0, false);
        // A 12-sample shape is too simple; it is discarded and does not count toward enrolment.
        assertEquals(GRADIANT_SIGNATURE_STATUS_COMPLEXITY_DISCARDED, ex.processSignature(weak, 0).getSignatureExtractorStatusProcess());
        for (int i = 0; i < 5; i++) {
            // The wobbles 0, 3, 6, 9 and 12 give PROCESSED four times, then FINISHED on the fifth
            // sample.
            assertEquals(i < 4 ? GRADIANT_SIGNATURE_STATUS_PROCESSED : GRADIANT_SIGNATURE_STATUS_FINISHED,
                    ex.processSignature(shape(70, 3 * i, false), 0).getSignatureExtractorStatusProcess());
        }
        // Once enrolment is finished, any further sample gets ENOUGH_SIGNATURES, even the weak
        // one.
        assertEquals(GRADIANT_SIGNATURE_STATUS_ENOUGH_SIGNATURES, ex.processSignature(weak, 0).getSignatureExtractorStatusProcess());
        // The profile is taken before finish(0) and finalize(), and the test still uses it
        // afterwards.
        SignatureProfile profile = ex.getSignatureProfile(0);
        ex.finish(0);
        ex.finalize();
        assertEquals(5, profile.getSignaturesUsedForModeling());

        // Wobble 5 lies inside the enrolled range of 0 to 12, so this shape should score above the
        // zigzag and be judged genuine.
        SignatureMatcherResult same = SignatureMatcher.match(profile, shape(80, 5, false));
        SignatureMatcherResult other = SignatureMatcher.match(profile, shape(80, 0, true));
        assertTrue(same.getScore() + " vs " + other.getScore(), same.getScore() > other.getScore());
        assertEquals(GRADIANT_SIGNATURE_MATCH_GENUINE, same.getSignatureMatcherDecision());
        assertEquals(GRADIANT_SIGNATURE_MATCH_IMPOSTOR, other.getSignatureMatcherDecision());

        File file = new File(context.getFilesDir(), "perfiles/perfil.bin");
        GradiantSignatureUtils.saveSignatureProfileToBinaryFile(profile, file.getPath());
        // The saved file must hold exactly the profile's signature data.
        assertArrayEquals(profile.getSignatureData(), GradiantSignatureUtils.getDataFromBinaryFile(file.getPath()));
        SignatureProfile back = GradiantSignatureUtils.getSignatureProfileFromBinaryFile(new FileInputStream(file));
        assertArrayEquals(profile.getSignatureData(), back.getSignatureData());
        // The reloaded profile must give exactly the same score (delta 0) for the same probe.
        assertEquals(same.getScore(), SignatureMatcher.match(back, shape(80, 5, false)).getScore(), 0f);

        assertFalse(ComplexityValidator.isValid(weak, SIGNATURE_COMPLEXITY_MEDIUM));
        assertTrue(ComplexityValidator.isValid(shape(120, 0, false), SIGNATURE_COMPLEXITY_HIGH));

        ArrayList<RawSignature> raws = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            raws.add(new RawSignature());
            raws.get(i).setRawFeaturesSet(shape(70, 3 * i, false).getRawFeaturesSet());
        }
        // The first raw sample is also the probe, and the result must count all five signatures.
        assertEquals(5, GradiantSignature.testPerformance(raws, raws.get(0), 2).getSignatures());

        // A second instance is built only to be released, and release leaves the library
        // uninitialised.
        new GradiantSignature(context, states::add).release();
        assertFalse(GradiantSignature.isInitialized());
    }

    @Test
    public void profileWithoutQualityHasUnknownTag() {
        assertEquals(-1, new SignatureProfile().getSignatureProfileQualityByTag());
    }
}
