/*
 * Shows the acceptances attached to a signature and returns the user's choices to the calling
 * activity. The caller passes the profile and the signature as serialized strings in the "Perfil"
 * and "Firma" extras, and the screen closes at once if either is absent or deserializes to null.
 * The list adapter holds the checked state of each acceptance. OK returns the
 * acceptance-to-Boolean map as JSON with RESULT_OK, but only once every mandatory acceptance is
 * checked. Cancel, the back arrow and the system back key all finish without setting a result.
 */
package es.pelladex.signature.dfsignature.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.adapters.AceptacionesListAdapter;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureAceptacion;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureFirma;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignaturePerfil;

import java.util.HashMap;

public class AceptacionesActivity  extends AppCompatActivity {
    SignaturePerfil perfil = null;
    SignatureFirma firma = null;
    RecyclerView rvAcepts = null;
    Button btnOk;
    ImageView btnBack;
    TextView lblTitle,lblSubtitle;
    Button btnKo;
    Toolbar tb = null;

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED; the KO button
     * and the back arrow route through here too.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aceptaciones);
        tb = findViewById(R.id.toolBar);

        // The static connection flag on VisoresActivity picks the toolbar colour, online versus
        // offline.
        if (VisoresActivity.conectado){
            tb.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }  else {
            tb.setBackgroundColor(getResources().getColor(R.color.colorPrimaryOffline));
        }
        perfil = null;
        firma = null;

        Intent received = getIntent();
        if (received.hasExtra("Perfil")) {
            perfil = SignaturePerfil.deserializar(received.getStringExtra("Perfil"));
        }
        if (received.hasExtra("Firma")) {
            firma = SignatureFirma.deserializar(received.getStringExtra("Firma"));
        }
        rvAcepts = findViewById(R.id.rvAcepts);
        // finish() does not stop onCreate from running, so the return is what keeps the code below
        // from reading firma.Aceptaciones or wiring views with a null signature; perfil is only
        // checked for presence here.
        if (firma==null || perfil==null) {
            onBackPressed();
            return;
        }
        // The adapter receives the signature's acceptance list and tracks which entries the user
        // checks.
        AceptacionesListAdapter aAcepts = new AceptacionesListAdapter(firma.Aceptaciones);
        final LinearLayoutManager recycleManager = new LinearLayoutManager(this);
        rvAcepts.setLayoutManager(recycleManager);
        rvAcepts.setHasFixedSize(true);
        rvAcepts.setAdapter(aAcepts);
        btnOk = findViewById(R.id.btnOK);
        btnKo = findViewById(R.id.btnKO);
        btnBack = findViewById(R.id.btnBack);
        lblTitle = findViewById(R.id.lblTitle);
        lblSubtitle = findViewById(R.id.lblSubtitle);

        lblTitle.setText("Aceptaciones de "+firma.Nombre);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads back the same adapter installed on the list, so it holds the current check
                // states.
                AceptacionesListAdapter aAceps = (AceptacionesListAdapter) rvAcepts.getAdapter();
                if (aAceps.ObligatoriosMarcados()) {
                    HashMap<SignatureAceptacion,Boolean> aceptaciones = aAceps.ObtenerValores();
                    Intent toSend = new Intent();
                    GsonBuilder builder = new GsonBuilder();
                    // The map keys are SignatureAceptacion objects; without this option Gson would
                    // write each key through toString(), with it the map is written as a JSON
                    // array of [key, value] pairs.
                    builder.enableComplexMapKeySerialization();
                    Gson gson = builder.create();
                    toSend.putExtra("Aceptaciones",gson.toJson(aceptaciones));
                    AceptacionesActivity.this.setResult(RESULT_OK, toSend);
                    AceptacionesActivity.this.finish();
                } else {
                    // The dialog cannot be cancelled by tapping outside, only dismissed with OK,
                    // and the activity stays open so the user can check the missing items.
                    final AlertDialog alert = new AlertDialog.Builder(AceptacionesActivity.this, R.style.CustomAlertDialog).create();
                    alert.setTitle("Aceptaciones obligatorias");
                    alert.setCancelable(false);
                    alert.setMessage("No se puede continuar con la aplicación de la firma porque hay aceptaciones obligatorias que no han sido aceptadas.");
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

        btnKo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AceptacionesActivity.this.onBackPressed();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AceptacionesActivity.this.onBackPressed();
            }
        });
    }
}
