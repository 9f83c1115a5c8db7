/*
 * Shows the profiles of one viewer, read from local storage, and lets the user pick one to open
 * its documents in DocsActivity. onCreate binds the views and toolbar buttons, reads the IdVisor
 * and AvanzarSiUnico extras, and goes back to VisoresActivity when the id is not positive;
 * otherwise cargarPerfiles loads the stored viewer and either shows an empty state, jumps straight
 * to DocsActivity, or fills a name-sorted list. Every move to another screen starts the new
 * activity and then calls finish, so this one does not stay on the back stack. cerrarSesion, after
 * confirmation, clears the saved user and local data and sends the user to LoginActivity.
 */
package es.pelladex.signature.dfsignature.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.adapters.PerfilListAdapter;
import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.filesystem.LocalRepository;
import es.pelladex.signature.dfsignature.filesystem.SignatureSincronizador;
import es.pelladex.signature.dfsignature.filesystem.SignatureStorage;
import es.pelladex.signature.dfsignature.helpers.ProgressDialogHelper;
import es.pelladex.signature.dfsignature.views.RecyclerItemClickListener;
import es.pelladex.signature.dfsignature.ws.SignatureWS;
import es.pelladex.signature.dfsignature.ws.WSInstances;
import es.pelladex.signature.dfsignature.ws.WebServiceAvailableTask;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignaturePerfil;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureVisor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PerfilesActivity extends AppCompatActivity {
    /**
     * Stays 0 when the IdVisor extra is missing, a value onCreate rejects before anything is
     * loaded.
     */
    private Integer idVisor = 0;
    /**
     * When true and the stored viewer has exactly one profile, cargarPerfiles skips the list and
     * opens that profile's documents directly.
     */
    private Boolean avanzarSiUnico = false;
    LinearLayoutCompat laySinPerfiles = null;
    LinearLayoutCompat layPerfiles = null;
    ImageView btnBack = null;
    ImageView abButtonRecargar = null;
    ImageView abButtonCerrarSesion = null;
    Button btnRecargar = null;
    RecyclerView rvPerfiles = null;
    AppCompatImageView abButtonInfo = null;
    LinearLayout laySinConexion = null;
    Toolbar tb = null;

    /**
     * Keeps a reference to the activity for the anonymous listeners below, where `this` would mean
     * the listener itself.
     */
    Activity self = null;

    /**
     * Starts a fresh VisoresActivity and finishes this one instead of popping the back stack; used
     * by the back key and by onCreate when the viewer id is invalid.
     */
    private void atras()
    {
        Intent i = new Intent(this, VisoresActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        atras();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfiles);

        self = this;

        laySinPerfiles = findViewById(R.id.laySinPerfiles);
        layPerfiles= findViewById(R.id.layPerfiles);
        rvPerfiles = findViewById(R.id.rvPerfiles);
        btnBack = findViewById(R.id.btnBack);
        abButtonRecargar = findViewById(R.id.abButtonRecargar);
        btnRecargar = findViewById(R.id.btnRecargar);
        tb = findViewById(R.id.toolBar);
        laySinConexion = findViewById(R.id.laySinConexion);
        abButtonCerrarSesion = findViewById(R.id.abButtonDesactivar);

        // The offline banner follows the static VisoresActivity.conectado flag as it is at
        // creation; nothing in this class updates it afterwards.
        if (VisoresActivity.conectado)
            laySinConexion.setVisibility(View.INVISIBLE);
        else
            laySinConexion.setVisibility(View.VISIBLE);

        // Same navigation as atras: a new VisoresActivity, then finish.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PerfilesActivity.this, VisoresActivity.class);
                startActivity(i);
                finish();
            }
        });

        abButtonCerrarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerrarSesion();
            }
        });

        abButtonInfo = findViewById(R.id.abButtonInfo);
        abButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the info dialog from dialog_info, inflated against the content view so
                // layout parameters resolve, and wires its close icon to dismiss it.
                AlertDialog.Builder builder = new AlertDialog.Builder(self, R.style.CustomAlertDialog);
                ViewGroup viewGroup = findViewById(android.R.id.content);
                View dialogView = LayoutInflater.from(view.getContext()).inflate(R.layout.dialog_info, viewGroup, false);

                ImageView btnClose = dialogView.findViewById(R.id.btnClose);
                TextView txtInfoNumSerie = dialogView.findViewById(R.id.txtInfoNumSerie);
                TextView txtInfoSrv = dialogView.findViewById(R.id.txtInfoSrv);
                TextView txtInfoUser = dialogView.findViewById(R.id.txtInfoUser);
                LinearLayout layInfoUser = dialogView.findViewById(R.id.layInfoUser);

                builder.setView(dialogView);
                builder.setCancelable(true);
                AlertDialog alertDialog = builder.create();
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                // Config is read each time the dialog opens, so serial number, service URL and
                // user name reflect the last saved values.
                Config c = ConfigManager.getConfig(self);
                txtInfoNumSerie.setText(c.SerialNum);
                txtInfoSrv.setText(c.ServiceURL);
                txtInfoUser.setText(c.UserName);
                layInfoUser.setVisibility(View.VISIBLE);
                alertDialog.show();
            }
        });

        Intent i = getIntent();
        idVisor = i.getIntExtra("IdVisor", 0);
        avanzarSiUnico = i.getBooleanExtra("AvanzarSiUnico", false);

        // A missing extra yields 0, so the return is needed: without it cargarPerfiles would run
        // on an activity that is already finishing.
        if (idVisor <= 0)
        {
            atras();
            return;
        }

        cargarPerfiles();
    }


    /**
     * Decides between three outcomes from the stored viewer's profiles: none shows laySinPerfiles,
     * one with avanzarSiUnico opens DocsActivity, and anything else shows the sorted list. For
     * example, with avanzarSiUnico false and one profile, a one-row list is shown.
     */
    private void cargarPerfiles() {
        laySinPerfiles.setVisibility(View.GONE);
        layPerfiles.setVisibility(View.GONE);
        // The storage read runs synchronously on the calling thread, so the loading dialog is
        // hidden as soon as the read returns.
        ProgressDialogHelper.mostrarCarga(self, "Cargando perfiles...");

        // Profiles are copied into a new list, so the sort below reorders only the copy and leaves
        // the viewer's Perfiles list as it was.
        ArrayList<SignaturePerfil> perfiles = new ArrayList<SignaturePerfil>();
        perfiles.addAll(SignatureStorage.ObtenerVisor(SignatureStorage.ObtenerRutaVisor(self, idVisor)).Perfiles);
        ProgressDialogHelper.ocultarCarga();

        if (perfiles.size() == 0)
        {
            laySinPerfiles.setVisibility(View.VISIBLE);
            layPerfiles.setVisibility(View.GONE);
        }
        else if (avanzarSiUnico && perfiles.size() == 1)
        {
            Intent i = new Intent(this, DocsActivity.class);
            i.putExtra("IdVisor", idVisor);
            i.putExtra("IdPerfil", perfiles.get(0).Id);
            startActivity(i);
            finish();
        }
        else
        {
            // String.compareTo compares UTF-16 code units, so the order is case-sensitive: "Beta"
            // sorts before "alfa" because uppercase letters come first.
            Collections.sort(perfiles, new Comparator<SignaturePerfil>() {
                @Override
                public int compare(SignaturePerfil o1, SignaturePerfil o2) {
                    return o1.Nombre.compareTo(o2.Nombre);
                }
            });

            laySinPerfiles.setVisibility(View.GONE);
            layPerfiles.setVisibility(View.VISIBLE);
            PerfilListAdapter adapter = new PerfilListAdapter(perfiles, idVisor);
            rvPerfiles.setLayoutManager(new LinearLayoutManager(self));
            rvPerfiles.setAdapter(adapter);
            // A tap looks up the profile through the adapter's getItem at that position and
            // ignores a null item; a valid one opens DocsActivity with both ids, and this screen
            // finishes.
            rvPerfiles.addOnItemTouchListener(new RecyclerItemClickListener(self, rvPerfiles, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    SignaturePerfil perfil = ((PerfilListAdapter)rvPerfiles.getAdapter()).getItem(position);
                    if (perfil != null)
                    {
                        Intent i = new Intent(PerfilesActivity.this, DocsActivity.class);
                        i.putExtra("IdVisor", idVisor);
                        i.putExtra("IdPerfil", perfil.Id);
                        startActivity(i);
                        finish();
                    }
                }

                @Override
                public void onLongItemClick(View view, int position) {

                }
            }));
        }

    }

    /**
     * Web-service variant of cargarPerfiles: it checks that the service is reachable, then asks
     * for the viewer by the configured user id and viewer id. Unlike the local version it does not
     * sort, and it always advances when there is a single profile, whatever avanzarSiUnico holds.
     */
    @Deprecated
    private void cargarPerfilesWS()
    {
        laySinPerfiles.setVisibility(View.VISIBLE);
        layPerfiles.setVisibility(View.GONE);
        ProgressDialogHelper.mostrarCarga(self, "Cargando perfiles...");

        WSInstances.getSignature(self).checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
            @Override
            public void onSuccess(Boolean result) {
                if (result == true) {


                    Config c = ConfigManager.getConfig(self);
                    // The viewer id travels to the service as a string.
                    WSInstances.getSignature(self).VisorObtener(c.UserId, String.valueOf(idVisor), new SignatureWS.VisorObtenerCallback() {
                        @Override
                        public void done(SignatureVisor visor) {
                            ProgressDialogHelper.ocultarCarga();

                            if (visor != null) {

                                if (visor.Perfiles.size() == 0) {
                                    laySinPerfiles.setVisibility(View.VISIBLE);
                                    layPerfiles.setVisibility(View.GONE);
                                } else if (visor.Perfiles.size() == 1) {
                                    Intent i = new Intent(PerfilesActivity.this, DocsActivity.class);
                                    i.putExtra("IdVisor", idVisor);
                                    i.putExtra("IdPerfil", visor.Perfiles.get(0).Id);
                                    startActivity(i);
                                    finish();
                                } else {
                                    laySinPerfiles.setVisibility(View.GONE);
                                    layPerfiles.setVisibility(View.VISIBLE);

                                    PerfilListAdapter adapter = new PerfilListAdapter(visor.Perfiles, idVisor);
                                    rvPerfiles.setLayoutManager(new LinearLayoutManager(self));
                                    rvPerfiles.setAdapter(adapter);
                                    rvPerfiles.addOnItemTouchListener(new RecyclerItemClickListener(self, rvPerfiles, new RecyclerItemClickListener.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            SignaturePerfil perfil = ((PerfilListAdapter) rvPerfiles.getAdapter()).getItem(position);
                                            if (perfil != null) {
                                                Intent i = new Intent(PerfilesActivity.this, DocsActivity.class);
                                                i.putExtra("IdVisor", idVisor);
                                                i.putExtra("IdPerfil", perfil.Id);
                                                startActivity(i);
                                                finish();
                                            }
                                        }

                                        @Override
                                        public void onLongItemClick(View view, int position) {

                                        }
                                    }));
                                }
                            } else {
                                laySinPerfiles.setVisibility(View.VISIBLE);
                                layPerfiles.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception error) {
            }
        });
    }

    /**
     * The confirmation dialog cannot be cancelled by tapping outside it or pressing back, so one
     * of its two buttons must be pressed.
     */
    private void cerrarSesion()
    {
        final AlertDialog ad = new AlertDialog.Builder(this, R.style.CustomAlertDialog).create();
        ad.setTitle("Cerrar sesión");
        ad.setCancelable(false);
        ad.setMessage("Se perderán las firmas pendientes de subir al servicio web de firmado.\n¿Estás seguro de que quieres cerrar sesión?");

        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Si, cerrar sesión", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ad.hide();

                ProgressDialogHelper.mostrarCarga(self, "Cerrando sesión...");
                Config config = ConfigManager.getConfig(self);
                // The user id is captured before the config is cleared, so the asynchronous unmark
                // call below still has it.
                final String idUsuario = config.UserId;

                // Clearing and saving the user first means the stored config no longer holds a
                // session, even if the rest of logout is interrupted.
                config.UserId = null;
                config.UserName = null;
                ConfigManager.saveConfig(self, config);
                final SignatureWS sws = WSInstances.getSignature(self);
                if (sws != null)
                {
                    // Downloaded documents are unmarked on the server only when the service
                    // answers as reachable. The callback's result is ignored, and the local
                    // cleanup below runs immediately without waiting for it.
                    sws.checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
                        @Override
                        public void onSuccess(Boolean result) {
                            if (result)
                            {
                                sws.DocumentosDesmarcarDescargados(idUsuario, new SignatureWS.DocumentoMarcarDescargadoCallback() {
                                    @Override
                                    public void done(Boolean result) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Exception error) {

                        }
                    });
                }

                // Wipes both local signature storage and the local repository, which removes the
                // signatures that had not been uploaded yet, as the dialog text warns.
                SignatureSincronizador.limpiarStorage(self);
                LocalRepository.limpiarRepository(self);
                ProgressDialogHelper.ocultarCarga();
                // Returns to login and finishes this activity so back cannot return to the profile
                // list.
                startActivity(new Intent(PerfilesActivity.this, LoginActivity.class));
                finish();
            }
        });

        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "No, cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ad.hide();
            }
        });
        ad.show();
    }
}
