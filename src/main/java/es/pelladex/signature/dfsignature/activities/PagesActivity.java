/*
 * Lets the user pick the pages to which one signature position applies, and returns the choice to
 * the screen that started it. The caller passes the page count in the "Pages" extra and a
 * zero-based index in "Position". The page list is built by PagesListAdapter. OK returns the
 * selected pages as a JSON string together with the same position. Back, KO and the back arrow
 * finish without a result. If the extras give no pages or no valid position, the screen closes at
 * once.
 */
package es.pelladex.signature.dfsignature.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.adapters.PagesListAdapter;

import java.util.ArrayList;

public class PagesActivity extends AppCompatActivity {

    ImageView btnBack;
    Button btnOk;
    Button btnKo;
    TextView btnTodas;
    TextView lblTitle;
    TextView lblSubtitle;
    /**
     * These start values are overwritten in onCreate, which resets both to 0 before reading the
     * intent extras.
     */
    Integer numPages = 1;
    Integer posicion = 0;
    RecyclerView rvPages = null;
    Toolbar tb = null;

    /**
     * Only finishes and sets no result, so the caller receives RESULT_CANCELED and keeps its
     * previous page choice.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pages);

        // Starting from 0 means a missing "Pages" extra leaves numPages at 0, and the guard below
        // then closes the screen.
        numPages = 0;
        posicion = 0;

        Intent i = getIntent();

        if (i.hasExtra("Pages"))
            numPages = i.getIntExtra("Pages", 0);
        if (i.hasExtra("Position"))
            posicion = i.getIntExtra("Position", -1);

        tb = findViewById(R.id.toolBar);

        // The toolbar colour mirrors the online state held by VisoresActivity, so this screen
        // matches the one that opened it.
        if (VisoresActivity.conectado) {
            tb.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        } else {
            tb.setBackgroundColor(getResources().getColor(R.color.colorPrimaryOffline));
        }

        btnTodas = findViewById(R.id.btnTodas);
        // The underline flag is ORed into the existing paint flags, so other text flags on the
        // label are kept.
        btnTodas.setPaintFlags(btnTodas.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        rvPages = findViewById(R.id.rvPages);

        // Requires at least one page and a position of 0 or more; otherwise no adapter or
        // listeners are set up.
        if (numPages > 0 && posicion > -1)
        {
            PagesListAdapter adapter = new PagesListAdapter(numPages);
            LinearLayoutManager llm = new LinearLayoutManager(this);

            rvPages.setLayoutManager(llm);
            rvPages.setHasFixedSize(true);

            rvPages.setAdapter(adapter);

            btnOk = findViewById(R.id.btnOK);
            btnKo = findViewById(R.id.btnKO);
            btnBack = findViewById(R.id.btnBack);
            lblTitle = findViewById(R.id.lblTitle);
            lblSubtitle = findViewById(R.id.lblSubtitle);

            // The position is shown one-based, so a "Position" extra of 0 appears as "posición 1".
            lblTitle.setText("Páginas de posición " + String.valueOf(posicion+1));
            lblSubtitle.setText("Escoge las páginas en las que deseas que se aplique la posición nº  " + String.valueOf(posicion + 1));

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagesListAdapter regiones = (PagesListAdapter) rvPages.getAdapter();

                    ArrayList<Integer> paginas = regiones.ObtenerValores();

                    // An empty selection is refused with a dialog and no result is set, so the
                    // caller never receives an empty page list.
                    if (paginas.size() > 0)
                    {
                        Intent returnIntent = new Intent();
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.enableComplexMapKeySerialization();

                        returnIntent.putExtra("Position", posicion);
                        // The selected Integer list is serialized with Gson into a JSON array
                        // string, for example [2, 5] becomes "[2,5]". The caller must parse it
                        // back.
                        returnIntent.putExtra("Pages", gsonBuilder.create().toJson(paginas));
                        setResult(Activity.RESULT_OK, returnIntent);

                        finish();
                    }
                    else {
                        final AlertDialog dialog = new AlertDialog.Builder(PagesActivity.this, R.style.CustomAlertDialog).create();
                        dialog.setTitle("Sin páginas");
                        dialog.setCancelable(false);
                        dialog.setMessage("Debes escoger por lo menos una página.");
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int which) {
                                di.dismiss();
                            }
                        });
                        dialog.show();
                    }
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

            btnTodas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagesListAdapter regiones = (PagesListAdapter) rvPages.getAdapter();
                    // Asks the adapter to mark every page as selected; the user still has to press
                    // OK to return the selection.
                    regiones.SelectAll();
                }
            });
        }
        else
        {
            // Closes immediately without a result when the intent lacks a usable page count or
            // position.
            onBackPressed();
        }
    }
}
