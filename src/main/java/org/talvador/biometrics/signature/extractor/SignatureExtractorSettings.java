/*
 * Carries the two options handed to SignatureExtractor.startWithSettings: a signature count and a
 * minimum signature complexity. The no-argument constructor keeps the field defaults of 5 and
 * SIGNATURE_COMPLEXITY_MEDIUM, and startWithDefaultSettings uses that constructor. print logs both
 * values.
 */
package org.talvador.biometrics.signature.extractor;

import org.talvador.biometrics.signature.patterns.SignatureComplexity;
import org.talvador.biometrics.signature.utils.LogUtils;

/**
 * Class that represents the Signature Extractor Settings.
 *
 * @file SignatureExtractorSettings.java
 * @brief Class that represents the Signature Extractor Settings.
 */
public class SignatureExtractorSettings {

	/* +-------------------------------------------------------------------+
	   |                             ATTRIBUTES                            |
	   +-------------------------------------------------------------------+ */
	public int numberOfSignatures = 5;
	public SignatureComplexity minimumSignatureComplexityRequired = SignatureComplexity.SIGNATURE_COMPLEXITY_MEDIUM;

	/* +-------------------------------------------------------------------+
	   |                             CONSTRUCTOR                           |
	   +-------------------------------------------------------------------+ */
	public SignatureExtractorSettings() {
	}

	public SignatureExtractorSettings(int numberOfSignatures, SignatureComplexity minimumSignatureComplexityRequired) {
		this.numberOfSignatures = numberOfSignatures;
		this.minimumSignatureComplexityRequired = minimumSignatureComplexityRequired;
	}

	/* -------------------------------------------------------------------+
	   |                              GETTER & SETTER                      |
	   +------------------------------------------------------------------ */
	public SignatureComplexity getMinimumSignatureComplexityRequired() {
		return minimumSignatureComplexityRequired;
	}

	/**
	 * Returns the enum ordinal, the same integer form SignatureExtractor uses when it passes a
	 * complexity to native code; a null complexity makes this throw NullPointerException.
	 */
	public int getMinimumSignatureComplexityRequiredTag() {
		return minimumSignatureComplexityRequired.ordinal();
	}

	public void setMinimumSignatureComplexityRequired(SignatureComplexity minimumSignatureComplexityRequired) {
		this.minimumSignatureComplexityRequired = minimumSignatureComplexityRequired;
	}

	public int getNumberOfSignatures() {
		return numberOfSignatures;
	}

	/**
	 * Takes any int, zero or negative included; this class applies no bounds to it.
	 */
	public void setNumberOfSignatures(int numberOfSignatures) {
		this.numberOfSignatures = numberOfSignatures;
	}

	/* +-------------------------------------------------------------------+
	   |                            PUBLIC METHODS                         |
	   +-------------------------------------------------------------------+ */
	public void print() {
		LogUtils.v("| SignatureExtractorSettings ----------------------------------------------------------|");
		LogUtils.v("|       |-> numberOfSignatures                  = " + this.numberOfSignatures);
		String signatureComplexity = "SIGNATURE_COMPLEXITY_UNKNOWN";
		// A null complexity throws NullPointerException here, after the count line has already
		// been logged; any constant without a case keeps the SIGNATURE_COMPLEXITY_UNKNOWN text.
		switch (minimumSignatureComplexityRequired) {
			case SIGNATURE_COMPLEXITY_LOW:
				signatureComplexity = "SIGNATURE_COMPLEXITY_LOW";
				break;
			case SIGNATURE_COMPLEXITY_MEDIUM:
				signatureComplexity = "SIGNATURE_COMPLEXITY_MEDIUM";
				break;
			case SIGNATURE_COMPLEXITY_HIGH:
				signatureComplexity = "SIGNATURE_COMPLEXITY_HIGH";
				break;
		}
		LogUtils.v("|       |-> minimumSignatureComplexityRequired  = " + signatureComplexity);
		LogUtils.v("|--------------------------------------------------------------------------------------|");
	}
}
