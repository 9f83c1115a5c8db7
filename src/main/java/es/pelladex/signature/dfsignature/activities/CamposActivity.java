/*
 * Lets the user review and edit the text fields of a signature (signer, reason, location and
 * additional information) and returns them to the calling activity. It needs the "Firma" and
 * "Perfil" extras, both deserialized on creation, and closes immediately if either is missing or
 * null. Each field starts with the signature's stored value and is disabled when the matching
 * Bloqueado flag on the signature is true. OK requires a non-empty signer and reason, then returns
 * all four strings as extras with RESULT_OK. Cancel, the back arrow and the system back key finish
 * with no result.
 */
package es.pelladex.signature.dfsignature.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureFirma;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignaturePerfil;

public class CamposActivity extends AppCompatActivity {
    Button btnKO, btnOK;
    EditText txtFirmante, txtRazon, txtLocalizacion,txtInformacion;
    TextView lblNombre;
    ImageView btnBack;
    Toolbar tb = null;
    SignaturePerfil perfil = null;
    SignatureFirma firma = null;

    /**
     * Finishes without setResult, so the caller sees RESULT_CANCELED; KO and the back arrow both
     * end up here.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campos);
        btnKO = findViewById(R.id.btnKO);
        btnOK = findViewById(R.id.btnOK);
        txtFirmante = findViewById(R.id.txtFirmante);
        txtRazon = findViewById(R.id.txtRazon);
        txtLocalizacion = findViewById(R.id.txtLocalizacion);
        txtInformacion = findViewById(R.id.txtAdicional);
        lblNombre = findViewById(R.id.lblNombre);
        btnBack = findViewById(R.id.btnBack);
        tb = findViewById(R.id.toolBar);

        // Toolbar colour follows the static connection flag on VisoresActivity.
        if (VisoresActivity.conectado){
            tb.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }  else {
            tb.setBackgroundColor(getResources().getColor(R.color.colorPrimaryOffline));
        }

        perfil = null;
        firma = null;

        Intent received = getIntent();
        if (received.hasExtra("Firma")) {
            firma = SignatureFirma.deserializar(received.getStringExtra("Firma"));
        }
        if (received.hasExtra("Perfil")) {
            perfil = SignaturePerfil.deserializar(received.getStringExtra("Perfil"));
        }
        // The return is needed because finish() lets onCreate keep running, and the lines below
        // dereference firma; perfil is only checked for presence.
        if (perfil==null || firma==null) {
            onBackPressed();
            return;
        }

        lblNombre.setText(firma.Nombre);
        // A locked field still shows its stored value and is still returned on OK, since the
        // result reads all four text boxes whatever their enabled state.
        txtFirmante.setEnabled(!firma.FirmFirmanteBloqueado);
        txtFirmante.setText(firma.FirmFirmante);

        txtRazon.setEnabled(!firma.FirmRazonBloqueado);
        txtRazon.setText(firma.FirmRazon);
        txtLocalizacion.setEnabled(!firma.FirmLocalizacionBloqueado);
        txtLocalizacion.setText(firma.FirmLocalizacion);
        txtInformacion.setEnabled(!firma.FirmInformacionBloqueado);
        txtInformacion.setText(firma.FirmInformacion);

        // Pressing the keyboard's Go action in the last field runs the same OK handler, validation
        // included; returning true consumes the action, and any other action returns false for
        // default handling.
        txtInformacion.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    btnOK.performClick();
                    return true;
                }
                return false;
            }
        });

        btnKO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CamposActivity.this.onBackPressed();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null text becomes "", so the check below compares plain strings; only an
                // exactly empty value fails, so a single space counts as filled in.
                String Firmante = txtFirmante.getText()!=null?txtFirmante.getText().toString():"";
                String Razon = txtRazon.getText()!=null?txtRazon.getText().toString():"";
                // Location and additional information are optional and may be returned empty.
                if (!Firmante.equals("") && !Razon.equals("")) {
                    Intent toSend = new Intent();
                    // Re-reads the widgets; signer and reason give the same strings already
                    // validated above.
                    toSend.putExtra("FirmFirmante",txtFirmante.getText()!=null?txtFirmante.getText().toString():"");
                    toSend.putExtra("FirmRazon",txtRazon.getText()!=null?txtRazon.getText().toString():"");
                    toSend.putExtra("FirmLocalizacion", txtLocalizacion.getText()!=null?txtLocalizacion.getText().toString():"");
                    toSend.putExtra("FirmInformacion",txtInformacion.getText()!=null?txtInformacion.getText().toString():"");
                    CamposActivity.this.setResult(RESULT_OK, toSend);
                    CamposActivity.this.finish();
                } else {
                    // The dialog can only be closed with OK, and the activity stays open with the
                    // typed values intact.
                    final AlertDialog alert = new AlertDialog.Builder(CamposActivity.this, R.style.CustomAlertDialog).create();
                    alert.setTitle("Faltan campos obligatorios");
                    alert.setCancelable(false);
                    alert.setMessage("Alguno de los campos obligatorios no ha sido proporcionado.");
                    alert.setButton(Dialog.BUTTON_POSITIVE, "OK", new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CamposActivity.this.onBackPressed();
            }
        });
    }
}
