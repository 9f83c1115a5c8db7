/*
 * Shows a splash screen and drives startup as a chain of callbacks. After a short delay it starts
 * file logging and initializes the native signing library. The library's result goes through
 * checkGradiantSignatureState to the storage permission, then the camera permission, then
 * inicializar, which routes to license activation, login or the viewer list based on the saved
 * Config. Permission answers re-enter the chain through onRequestPermissionsResult, and onRestart
 * restarts it at the storage step. Each hand-off to another screen finishes this activity.
 */
package es.pelladex.signature.dfsignature.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.helpers.FileLog;
import es.pelladex.signature.dfsignature.helpers.SerialManager;
import es.pelladex.signature.dfsignature.ws.LicenseWS;
import es.pelladex.signature.dfsignature.ws.WSInstances;

import org.talvador.biometrics.signature.GradiantSignature;

/**
 * Implements the library's init delegate so this activity itself receives the outcome of the
 * initialization started in onCreate.
 */
public class SplashActivity extends AppCompatActivity implements GradiantSignature.GradiantSignatureInitDelegate {

    public Activity self;
    /**
     * Request codes for the two permission prompts. onRequestPermissionsResult compares them with
     * the incoming code to tell the storage result from the camera result, so the two values must
     * differ.
     */
    private Integer PERMISSION_REQUEST_CAMERA = 123;
    private Integer PERMISSION_REQUEST_STORAGE = 124;

    static {
        // Runs once when the class is first loaded, so the native library is in place before
        // onCreate constructs GradiantSignature.
        System.loadLibrary("GradiantSignature");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        self = this;
        final GradiantSignature.GradiantSignatureInitDelegate gradiantSignatureInitializeDelegate = this;
        // The Handler binds to the main thread's looper, so run executes on the UI thread about
        // 500 ms after onCreate. Logging is set up there before anything writes to it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                FileLog.IniciarSistema(self.getApplicationContext(), true);
                FileLog.EscribirLog(self.getApplicationContext(), "Se ha accedido a SplashActivity");
                // Construction starts the library's initialization. Its outcome comes back through
                // checkGradiantSignatureState, which continues the startup chain.
                new GradiantSignature(getApplicationContext(), gradiantSignatureInitializeDelegate);
            }

        }, 500);
    }

    /**
     * Reached only after the camera step. Picks the next screen from the stored Config: no active
     * service URL leads to license activation, no positive user id leads to login, and otherwise
     * the viewer list opens.
     */
    private void inicializar(){
        final LicenseWS lws = WSInstances.getLicenses(self);
        final Config cfg = ConfigManager.getConfig(self);

        // An inactive config, or a null or empty ServiceURL, counts as not yet activated.
        if(!cfg.Active || cfg.ServiceURL == null || cfg.ServiceURL.equals("")){
            lws.CargarURL(new LicenseWS.CargarURLCallback() {
                @Override
                public void done(String url) {
                    // An empty URL means the license service could not be reached. The dialog has
                    // no buttons and cannot be cancelled, so the app stays on this screen.
                    if(url.isEmpty()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this,R.style.CustomAlertDialog).create();
                        alertDialog.setTitle("Sin acceso a licencias");
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("No se ha podido establecer conexión al serivicio de licencias.\n Asegurate de tener conexión a internet e intentalo de nuevo.");
                        alertDialog.show();
                    }else{
                        // The device serial is saved into a freshly loaded Config before handing
                        // over to LicenseActivity, so that screen finds it already stored.
                        String serialNum = SerialManager.ObtenerSerialNum(self);
                        Config config = ConfigManager.getConfig(self);
                        config.SerialNum = serialNum;
                        ConfigManager.saveConfig(self, config);
                        Intent intent = new Intent(SplashActivity.this, LicenseActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }else if(cfg.UserId == null || Integer.parseInt(cfg.UserId) <= 0) {
            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent(SplashActivity.this, VisoresActivity.class);
            // Tells VisoresActivity it may skip its list and go straight on when exactly one
            // viewer exists.
            intent.putExtra("AvanzarSiUnico", true);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A refusal shows a dialog whose only button asks again, so the flow cannot reach the
        // camera step without storage access. Once the system no longer asks, the button opens
        // the app's settings instead, and the request is made again on the way back.
        if (requestCode == this.PERMISSION_REQUEST_STORAGE) {
            // An empty grantResults array, which the platform delivers when the prompt is
            // interrupted, falls into the refusal branch just like a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCamera();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this,R.style.CustomAlertDialog).create();
                alertDialog.setTitle("Sin permisos");
                alertDialog.setCancelable(false);
                alertDialog.setMessage("Para el funcionamiento correcto de la aplicación deben concederse permisos de almacenamiento.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Conceder", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            requestStorage();
                        else
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
                    }
                });

                alertDialog.show();
            }
        } else if(requestCode == this.PERMISSION_REQUEST_CAMERA) {
            // The camera result is not inspected: whether it is granted or denied, startup
            // continues to routing.
            inicializar();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs whenever the activity returns from the stopped state, for example after the
        // settings screen, and restarts the chain at the storage check.
        requestStorage();
    }

    private void requestStorage(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            requestCamera();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.PERMISSION_REQUEST_STORAGE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.PERMISSION_REQUEST_STORAGE);
        }
    }

    private void requestCamera(){
        // Camera access that is already granted goes straight to routing without a prompt.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            inicializar();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, this.PERMISSION_REQUEST_CAMERA);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, this.PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void checkGradiantSignatureState(GradiantSignature.GradiantSignatureState state) {
        Log.i("GRADIANT",""+state);
        FileLog.EscribirLog(self.getApplicationContext(), "Resultado de la carga de la libreria de GRADIANT: " + state);
        // Only these two states continue to the permission chain. Any other state shows a dialog
        // without buttons that cannot be dismissed, leaving the user on the splash screen.
        if(state == GradiantSignature.GradiantSignatureState.GRADIANT_SIGNATURE_ALREADY_LOADED || state == GradiantSignature.GradiantSignatureState.GRADIANT_SIGNATURE_CORRECT_INITIALIZATION) {
            Log.i("GRADIANT","Cargada OK!");
            FileLog.EscribirLog(self.getApplicationContext(), "Libreria de GRADIANT cargada correctamente");
            requestStorage();
        }else{
            Log.i("GRADIANT","NO CARGADA D:");
            FileLog.EscribirLog(self.getApplicationContext(), "ERROR!!! Libreria de GRADIANT no cargada!!");
            AlertDialog alertDialog = new AlertDialog.Builder(this,R.style.CustomAlertDialog).create();
            alertDialog.setTitle("Libreria de firmado");
            alertDialog.setCancelable(false);
            alertDialog.setMessage("No se ha podido inicializar correctamente la librería de firmado.\n Asegurate de tener conexión a internet e intentalo de nuevo.");
            alertDialog.show();
        }
    }
}
