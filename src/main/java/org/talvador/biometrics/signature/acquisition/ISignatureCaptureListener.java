/*
 * Callbacks from the capture view: view sized, first stroke begun, and signature finished with its
 * samples.
 */
package org.talvador.biometrics.signature.acquisition;

import org.talvador.biometrics.signature.patterns.RawSignature;

public interface ISignatureCaptureListener {
		void onSignatureReady ();
		void onSignatureStarted();
		void onSignatureFinished(RawSignature sampledSignature);
	}
