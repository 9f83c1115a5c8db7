package org.talvador.biometrics.signature;

import android.content.Context;

import java.util.ArrayList;

import org.talvador.biometrics.signature.patterns.RawSignature;
import org.talvador.biometrics.signature.util.NativeUtils;
import org.talvador.biometrics.signature.utils.LogUtils;
import org.talvador.biometrics.signature.utils.SignaturePerformance;
import org.talvador.biometrics.signature.utils.SignaturePerformanceResult;
import org.talvador.licensemanager.signature.Callback;
import org.talvador.licensemanager.signature.LicenseManager;

/**
 * Engine entry point. The native library is loaded once per class load, and its resource path is
 * reused by initialize().
 */
public class GradiantSignature {

	private static String pathResources;
	
	// Initialization states
	public enum GradiantSignatureState {
		GRADIANT_SIGNATURE_CORRECT_INITIALIZATION,
		GRADIANT_SIGNATURE_ERROR_LOADING_RESOURCES,
		GRADIANT_SIGNATURE_ALREADY_LOADED,
		GRADIANT_SIGNATURE_LICENSE_NOT_VALID
	}

	public interface GradiantSignatureInitDelegate 
	{
		void checkGradiantSignatureState (GradiantSignatureState state);
	}
	
	private GradiantSignatureInitDelegate gradiantSignatureInitDelegate = null;
	
	// LicenseManager
	private Callback licenseManagerCallback ;
	
	static {
		// This must run before any native method is called; the returned path is what
		// nativeInitialize receives.
		pathResources = NativeUtils.load();
	}
	/**
	* GradiantSignature constructor.
	* @param contextCallback Application context
	* @param delegate Reference to the delegate object
	*/
	public GradiantSignature(final Context contextCallback,GradiantSignatureInitDelegate delegate ) {
		 // The delegate must be set before initialize() runs; any exception below is only printed,
		 // and then no state reaches the delegate.
		 gradiantSignatureInitDelegate = delegate;
		 licenseManagerCallback = new Callback() ;
		 try
		 {
			 LicenseManager licenseManager;
			 licenseManager = LicenseManager.getInstance(contextCallback);	
			 if(!licenseManager.hasValidLicense() )
			 {
				 // Activation runs on its own thread while the constructor blocks on the callback
				 // for up to 5000 ms. Calling it from the UI thread stalls that thread for as
				 // long.
				 Thread th = new Thread(new Runnable() {
					    public void run() {
					    	 try
							 {
								 LicenseManager licenseManager;
								 licenseManager = LicenseManager.getInstance(contextCallback);	

							     licenseManager.activate(licenseManagerCallback) ;
							 }
							 catch(Exception e)
							 {
								 e.printStackTrace();
							 }
					    }
				});
				 th.start();
					
				// Wait for activation callback or timeout after 5 seconds
				try
				 {
				   this.licenseManagerCallback.waitCallback( 5000L ) ;
				 }
				 catch( Exception e )
				 {
				   e.printStackTrace() ;
				 }
				 // A failed or timed-out activation still goes on to initialize(). The delegate
				 // then gets two states: LICENSE_NOT_VALID, then the initialization result.
				 if(licenseManagerCallback.result != Callback.Result.SUCCESS)
				 {
					 gradiantSignatureInitDelegate.checkGradiantSignatureState(GradiantSignatureState.GRADIANT_SIGNATURE_LICENSE_NOT_VALID);
				 }
				 initialize();
			 }
			 else
			 {
				 initialize();
			 }
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
	}

	public void printLibraryInfo (){
		
		LogUtils.v("| GradiantSignature Info ---------------------------------------------|");
		LogUtils.v("|     |-> Copyright (c) 2017 Vendor Labs. All rights reserved");
		LogUtils.v("|     |-> GradiantSignature Library (Android SDK)");
		LogUtils.v("|     |-> Version :  "+version());
		LogUtils.v("|     |-> Contact : support@vendor.example");
		LogUtils.v("|     |-> Web     : http://www.vendor.example/");
		LogUtils.v("|---------------------------------------------------------------------|");	

	}
	
	/**
	* Check if GradiantSignature is initialized.
	* @return <b>true</b> if the engine is initialized. <b>false</b> otherwise
	*/
	public static boolean isInitialized () {
		return nativeIsInitialized();
	}
	
	/**
	* Load GradiantSignature resources and initialize the engine.
	*/
	private void initialize() {
		
		// Reports exactly one of CORRECT_INITIALIZATION or ERROR_LOADING_RESOURCES. ALREADY_LOADED
		// is never sent by this class.
		if (nativeInitialize(pathResources)) gradiantSignatureInitDelegate.checkGradiantSignatureState(GradiantSignatureState.GRADIANT_SIGNATURE_CORRECT_INITIALIZATION);
		else gradiantSignatureInitDelegate.checkGradiantSignatureState(GradiantSignatureState.GRADIANT_SIGNATURE_ERROR_LOADING_RESOURCES);
		
	}
	
	/**
	* Release GradiantSignature resources.
	*/
	public void release() {		
		nativeRelease();
	}

	/**
	* Retrieve GradiantSignature library version.
	* @return The version number in string format.
	*/
	public static String version () {
		return nativeVersion();
	}

	/**
	* Test signature performance.
	* @param enrollmentSignatures Set of reference signatures used for enrollment.
	* @param probeSignature Probe signature used for verification.
	* @param numberOfTries Number of test runs.
	* @return Detailed information about verification result and execution time.
	*/
	public static  SignaturePerformanceResult testPerformance (ArrayList<RawSignature> enrollmentSignatures, RawSignature probeSignature, int numberOfTries) {

		return SignaturePerformance.test(enrollmentSignatures, probeSignature, numberOfTries);
	}

	private static native boolean nativeInitialize (String path);
    private static native void nativeRelease ();

    private static native boolean nativeIsInitialized ();
    private static native String nativeVersion();



	
}
