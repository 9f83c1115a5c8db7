/*
 * Lists the signatures in a profile's signing pattern for one document and returns the one the
 * user picks to the activity that opened this screen. The viewer id arrives as an int extra, and
 * the profile and document arrive as serialized strings that are deserialized here; if either of
 * those two is missing, the screen closes at once. The subtitle shows applied signatures over the
 * pattern's total. Tapping a signature that is not yet applied sends it back serialized under
 * "Firma" with RESULT_OK; tapping one already applied only shows a toast.
 */
package es.pelladex.signature.dfsignature.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.adapters.SignatureListAdapter;
import es.pelladex.signature.dfsignature.views.RecyclerItemClickListener;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureDocumento;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureFirma;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignaturePerfil;

public class SignaturesActivity extends AppCompatActivity {
    AppCompatTextView abTitle;
    ImageView btnBack;
    RecyclerView rvSigns;

    Integer idVisor = 0;
    SignaturePerfil perfil = null;
    SignatureDocumento documento = null;
    TextView lblSubtitle = null;
    Toolbar tb = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmas);

        abTitle = findViewById(R.id.abTitle);
        abTitle.setText("Firmas");
        btnBack = findViewById(R.id.btnBack);
        rvSigns = findViewById(R.id.rvSigns);
        tb = findViewById(R.id.toolBar);
        lblSubtitle = findViewById(R.id.lblSubtitle);

        // The toolbar colour marks online or offline mode, based on the static
        // VisoresActivity.conectado flag at creation.
        if (VisoresActivity.conectado)
            tb.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        else
            tb.setBackgroundColor(getResources().getColor(R.color.colorPrimaryOffline));


        // Fields are reset before the extras are read, so a missing extra leaves null; idVisor
        // stays null, not 0, when IdVisor is absent.
        idVisor = null;
        perfil = null;
        documento = null;
        Intent intent = getIntent();

        if(intent.hasExtra("IdVisor")) {
            idVisor = intent.getIntExtra("IdVisor", 0);
        }

        if(intent.hasExtra("Perfil")) {
            perfil = SignaturePerfil.deserializar(intent.getStringExtra("Perfil"));
        }

        if(intent.hasExtra("Documento")) {
            documento = SignatureDocumento.deserializar(intent.getStringExtra("Documento"));
        }

        // The return after onBackPressed is needed because the code below dereferences both perfil
        // and documento.
        if (perfil == null || documento == null)
        {
            onBackPressed();
            return;
        }

        Integer firmasAplicadas = documento.firmasAplicadas(this, idVisor, perfil);
        // For example, 2 applied signatures in a pattern of 5 shows "2/5".
        lblSubtitle.setText(firmasAplicadas + "/" + String.valueOf(perfil.PatronFirmado.Firmas.size()));

        SignatureListAdapter gridAdapter = new SignatureListAdapter(perfil.PatronFirmado.Firmas, idVisor, perfil.Id, documento.Id);
        rvSigns.setLayoutManager(new LinearLayoutManager(this));
        rvSigns.setHasFixedSize(true);
        rvSigns.setAdapter(gridAdapter);
        rvSigns.addOnItemTouchListener(new RecyclerItemClickListener(this, rvSigns, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SignatureFirma f = ((SignatureListAdapter)rvSigns.getAdapter()).getItem(position);
                if (f != null)
                {
                    // Whether a signature is applied is decided by viewer id, profile id, document
                    // id and the signature's Identificador.
                    if (SignatureFirma.aplicada(SignaturesActivity.this, idVisor, perfil.Id, documento.Id, f.Identificador))
                    {
                        Toast.makeText(SignaturesActivity.this, "Selecciona una firma que aún no haya sido aplicada.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The chosen signature is returned serialized under the "Firma" extra of
                        // the result intent.
                        Intent intent = new Intent();
                        intent.putExtra("Firma", f.serializar());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));

        // Back sets no result, so the caller gets the default RESULT_CANCELED.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

    }
}
