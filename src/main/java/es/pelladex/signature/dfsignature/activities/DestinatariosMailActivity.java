/*
 * Lets the user edit a list of email recipients that arrives in the "Destinatarios" intent extra
 * as one ';'-joined string, and returns the edited list in the same format. The incoming string is
 * split into destinatariosConfig, which backs a DestinatariosMailListAdapter. The adapter's
 * changed() callback switches between the list and an empty-state card. New addresses come from
 * the add button, or from the keyboard Go action on the input, and must pass
 * EmailInputView.isValid(). OK sets RESULT_OK with the joined list; cancel, the back arrow and
 * system back only finish, so the caller gets RESULT_CANCELED and no data.
 */
package es.pelladex.signature.dfsignature.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briterio.ui.EmailInputView;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.adapters.DestinatariosMailListAdapter;

import java.util.ArrayList;

public class DestinatariosMailActivity extends AppCompatActivity {
    /**
     * Raw joined string from the intent; reset to "" at the start of onCreate so a missing extra
     * leaves it empty.
     */
    String mailsConfig = "";
    /**
     * Parsed recipients, filled before the adapter is built and handed to it as its initial data.
     */
    ArrayList<String> destinatariosConfig = new ArrayList<String>();
    RecyclerView rvDestinatarios = null;
    CardView cvSinDestinatarios = null;
    Toolbar tb = null;
    @Override
    public void onBackPressed() {
        // Finishing without setResult is what makes cancel and back report RESULT_CANCELED, so the
        // caller keeps its previous recipients.
        finish();
    }
    EmailInputView emailInputView;
    Button btnOk, btnKo;
    ImageView btnBack, btnAddDestinatario;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destinatarios_mail);

        mailsConfig = "";
        Intent i = getIntent();

        if(i.hasExtra("Destinatarios")){
            mailsConfig = i.getStringExtra("Destinatarios");
            // Recipients arrive joined by ';'. Empty parts are skipped.
            for(String mail :mailsConfig.split(";")){
                if(!mail.isEmpty()) destinatariosConfig.add(mail);
            }
        }
        tb = findViewById(R.id.toolBar);
        // Toolbar colour follows the static VisoresActivity.conectado flag, read once here and not
        // updated while this screen is open.
        if(VisoresActivity.conectado){
            tb.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
        else{
            tb.setBackgroundColor(getResources().getColor(R.color.colorPrimaryOffline));
        }

        cvSinDestinatarios = findViewById(R.id.cvSinDestinatarios);
        rvDestinatarios = findViewById(R.id.rvDestinatarios);
        final DestinatariosMailListAdapter adapter = new DestinatariosMailListAdapter(destinatariosConfig, new DestinatariosMailListAdapter.DestinatariosListViewHolderChanged() {
            @Override
            public void changed() {
                // The count is read through rvDestinatarios.getAdapter(), which works because the
                // adapter is attached before any change can be reported.
                if(rvDestinatarios.getAdapter().getItemCount() > 0) {
                    cvSinDestinatarios.setVisibility(View.GONE);
                    rvDestinatarios.setVisibility(View.VISIBLE);
                }
                else{
                    cvSinDestinatarios.setVisibility(View.VISIBLE);
                    rvDestinatarios.setVisibility(View.GONE);
                }
            }
        });

        rvDestinatarios.setLayoutManager(new LinearLayoutManager(this));
        rvDestinatarios.setHasFixedSize(true);
        rvDestinatarios.setAdapter(adapter);

        // The callback only runs after a change, so the initial empty-state or list visibility has
        // to be set here from the starting count.
        if(adapter.getItemCount() > 0) {
            cvSinDestinatarios.setVisibility(View.GONE);
            rvDestinatarios.setVisibility(View.VISIBLE);
        }
        else{
            cvSinDestinatarios.setVisibility(View.VISIBLE);
            rvDestinatarios.setVisibility(View.GONE);
        }



        btnOk = findViewById(R.id.btnOK);
        btnKo = findViewById(R.id.btnKO);
        btnBack = findViewById(R.id.btnBack);
        btnAddDestinatario = findViewById(R.id.btnAddDestinatario);
        emailInputView = findViewById(R.id.emailInputView);

        emailInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The Go key adds the typed address exactly like the add button, and returning
                // false leaves the event unconsumed.
                if(actionId == EditorInfo.IME_ACTION_GO){
                    btnAddDestinatario.performClick();
                }

                return false;
            }
        });


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values are taken from the adapter rather than destinatariosConfig, so additions
                // and removals made in the list are what get returned.
                DestinatariosMailListAdapter adapter = (DestinatariosMailListAdapter) rvDestinatarios.getAdapter();
                ArrayList<String> destinatariosEdit = adapter.ObtenerValores();
                Intent resultado = new Intent();

                resultado.putExtra("Destinatarios", TextUtils.join(";",destinatariosEdit));
                setResult(RESULT_OK, resultado);
                finish();
            }
        });

        btnKo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        btnAddDestinatario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DestinatariosMailListAdapter adapter = (DestinatariosMailListAdapter)rvDestinatarios.getAdapter();
                // Only valid addresses are added and the field cleared; an invalid one shows a
                // toast and keeps the text so it can be corrected.
                if(emailInputView.isValid()){
                    adapter.anhadirValor(emailInputView.getText().toString());
                    emailInputView.setText("");
                }
                else{
                    Toast.makeText(DestinatariosMailActivity.this, "La dirección de correo introducida no es válida.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
