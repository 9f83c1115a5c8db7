/*
 * Lists the signature viewers stored on the device after first checking whether the signing web
 * service is reachable. inicializar calls comprobarSincronizacion, which syncs when online or
 * reports offline. Both paths end in the same callback, which calls cargarVisores to read viewers
 * from local storage and show or skip the list. Choosing a viewer, or having exactly one when
 * AvanzarSiUnico is set, opens PerfilesActivity with that viewer's Id and finishes this screen.
 * Toolbar buttons reload, show an info dialog from Config, or log out. The two static flags are
 * shared by every instance of the class.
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
import es.pelladex.signature.dfsignature.adapters.VisorListAdapter;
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
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureVisor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class VisoresActivity extends AppCompatActivity {

    /**
     * Holds the last availability result: true only after a positive check, false after a negative
     * check or a failure.
     */
    public static Boolean conectado = false;
    /**
     * Limits the offline dialog to one showing. onCreate resets it, so each newly created instance
     * warns at most once, while reloads within the same instance stay silent.
     */
    public static Boolean mostradoMensajeSinConexion = false;
    LinearLayoutCompat laySinVisores = null;
    LinearLayoutCompat layVisores = null;
    ImageView abButtonRecargar = null;
    ImageView abButtonCerrarSesion = null;
    Button btnRecargar = null;
    RecyclerView rvVisores = null;
    Toolbar tb = null;
    LinearLayout laySinConexion = null;
    AppCompatImageView abButtonInfo = null;
    /**
     * Copied from the launching intent in onCreate and passed on to PerfilesActivity, so the
     * skip-if-single behaviour carries down the chain of screens.
     */
    private Boolean avanzarSiUnico = false;

    Activity self = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset before anything else runs, so a fresh screen warns about lost connectivity again
        // even if an earlier instance already did.
        mostradoMensajeSinConexion = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visores);

        laySinVisores = findViewById(R.id.laySinVisores);
        layVisores = findViewById(R.id.layVisores);
        rvVisores = findViewById(R.id.rvVisores);
        abButtonRecargar = findViewById(R.id.abButtonRecargar);
        abButtonCerrarSesion = findViewById(R.id.abButtonDesactivar);
        btnRecargar = findViewById(R.id.btnRecargar);
        tb = findViewById(R.id.toolBar);
        laySinConexion = findViewById(R.id.laySinConexion);

        // The toolbar reload and the empty-state button both rerun the full check-sync-load
        // sequence.
        abButtonRecargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inicializar();
            }
        });
        btnRecargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inicializar();
            }
        });
        abButtonCerrarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerrarSesion();
            }
        });
        abButtonInfo = findViewById(R.id.abButtonInfo);
        // The info dialog reads Config on every click, so it shows the serial, service URL and
        // user name as last saved rather than as they were when the screen opened.
        abButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(VisoresActivity.this, R.style.CustomAlertDialog);
                ViewGroup viewGroup = findViewById(android.R.id.content);
                final View dialogView = LayoutInflater.from(view.getContext()).inflate(R.layout.dialog_info, viewGroup, false);
                final ImageView btnClose = dialogView.findViewById(R.id.btnClose);
                final TextView txtInfoNumSerie = dialogView.findViewById(R.id.txtInfoNumSerie);
                final TextView txtInfoServiceURL = dialogView.findViewById(R.id.txtInfoSrv);
                final TextView txtInfoUser = dialogView.findViewById(R.id.txtInfoUser);
                final LinearLayout layInfoUser = dialogView.findViewById(R.id.layInfoUser);
                dialogBuilder.setView(dialogView);

                dialogBuilder.setCancelable(true);
                final AlertDialog alertDialog = dialogBuilder.create();
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                Config c = ConfigManager.getConfig(self);
                txtInfoNumSerie.setText(c.SerialNum);
                txtInfoServiceURL.setText(c.ServiceURL);
                txtInfoUser.setText(c.UserName);
                // Forces the user row visible; the layout's default visibility for it is not set
                // here.
                layInfoUser.setVisibility(View.VISIBLE);
                alertDialog.show();
            }
        });

        Intent intent = getIntent();
        // Defaults to false when the extra is absent, so the list is always shown unless the
        // caller asks otherwise.
        this.avanzarSiUnico = intent.getBooleanExtra("AvanzarSiUnico",false);

        // self must be set before inicializar, because the sync and loading code passes it as the
        // Context.
        self = this;
        inicializar();
    }

    private void inicializar(){
        // Both panels stay hidden while the check and sync run, so neither an old list nor the
        // empty message shows during loading.
        laySinVisores.setVisibility(View.GONE);
        layVisores.setVisibility(View.GONE);
        // notify only updates the progress text. done ignores its result, so the locally stored
        // viewers load whether the sync succeeded, failed or was skipped while offline.
        comprobarSincronizacion(new SignatureSincronizador.SyncCallback() {
            @Override
            public void notify(String textoProgreso) {
                ProgressDialogHelper.actualizarCarga(self, textoProgreso);
            }

            @Override
            public void done(Boolean result) {
                ProgressDialogHelper.ocultarCarga();
                cargarVisores();
            }
        });
    }

    /**
     * Shows a progress dialog, then asks the signing service whether it is reachable. When it is
     * online, the same callback goes to the sync, which calls done when it finishes. When it is
     * offline or the check fails, the banner is shown and done(false) is called, either at once
     * or, the first time, only after the user presses OK.
     */
    private void comprobarSincronizacion(final SignatureSincronizador.SyncCallback cb){
        ProgressDialogHelper.mostrarCarga(self, "Conectando al servicio web...");
        WSInstances.getSignature(self).checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {

            @Override
            public void onSuccess(Boolean connection_state) {
                // Stored in the static field before branching, so other code reading conectado
                // sees the latest result.
                conectado = connection_state;
                if (conectado) {
                    // INVISIBLE hides the banner but keeps its space in the layout, unlike the
                    // GONE used for the list panels.
                    laySinConexion.setVisibility(View.INVISIBLE);
                    SignatureSincronizador.Sincronizar(self, cb);
                }else{
                    laySinConexion.setVisibility(View.VISIBLE);
                    ProgressDialogHelper.ocultarCarga();
                    if(!mostradoMensajeSinConexion) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(VisoresActivity.this, R.style.CustomAlertDialog).create();
                        alertDialog.setTitle("Sin conexión");
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("No se ha podido establecer la conexión con el servidor de firmado asociado a su id de cliente.\nPuede aplicar firmas sin conexión pero estas no serán efectivamente aplicadas al documento hasta que la conexión vuelva a estár disponible y se realize la sincronización con el mismo.");
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.hide();
                                // Loading the viewers waits for this press. Until the user
                                // acknowledges the dialog, the screen shows only the offline
                                // banner.
                                cb.done(false);
                            }
                        });
                        alertDialog.show();
                        mostradoMensajeSinConexion = true;
                    }else{
                        cb.done(false);
                    }
                }
            }

            @Override
            public void onFailure(Exception ex) {
                // A failed check is handled exactly like a negative answer: marked offline, with
                // the same one-time dialog and then done(false).
                conectado = false;
                laySinConexion.setVisibility(View.VISIBLE);
                ProgressDialogHelper.ocultarCarga();
                if(!mostradoMensajeSinConexion) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(VisoresActivity.this, R.style.CustomAlertDialog).create();
                    alertDialog.setTitle("Sin conexión");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("No se ha podido establecer la conexión con el servidor de firmado asociado a su id de cliente.\nPuede aplicar firmas sin conexión pero estas no serán efectivamente aplicadas al documento hasta que la conexión vuelva a estár disponible y se realize la sincronización con el mismo.");
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.hide();
                            cb.done(false);
                        }
                    });
                    alertDialog.show();
                    mostradoMensajeSinConexion = true;
                }else{
                    cb.done(false);
                }
            }
        });
    }

    /**
     * Reads the viewers from SignatureStorage on the calling thread. The progress dialog is shown
     * and hidden around that synchronous call.
     */
    private void cargarVisores(){
        laySinVisores.setVisibility(View.GONE);
        layVisores.setVisibility(View.GONE);
        ProgressDialogHelper.mostrarCarga(self, "Cargando visores...");
        final ArrayList<SignatureVisor> visors = SignatureStorage.ObtenerVisores(self);
        ProgressDialogHelper.ocultarCarga();
        // A null result and an empty list both show the empty-state panel.
        if(visors == null || visors.size() == 0) {
            laySinVisores.setVisibility(View.VISIBLE);
            layVisores.setVisibility(View.GONE);
        }else {
            // Forwards only when the flag is set and exactly one viewer exists. With two or more,
            // or with the flag off, the sorted list is shown instead.
            if(avanzarSiUnico && visors.size() == 1){
                Intent intent = new Intent(VisoresActivity.this, PerfilesActivity.class);
                intent.putExtra("IdVisor", visors.get(0).Id);
                intent.putExtra("AvanzarSiUnico", avanzarSiUnico);
                startActivity(intent);
                finish();
            }else {
                // Sorts by Nombre with String.compareTo, which is case-sensitive: "Alfa", "Beta",
                // "alfa" comes out in that order because capitals sort before lowercase. Every
                // Nombre must be non-null, or compare throws.
                Collections.sort(visors, new Comparator<SignatureVisor>() {
                    @Override
                    public int compare(SignatureVisor o1, SignatureVisor o2) {
                        return o1.Nombre.compareTo(o2.Nombre);
                    }
                });
                laySinVisores.setVisibility(View.GONE);
                layVisores.setVisibility(View.VISIBLE);
                VisorListAdapter adapter = new VisorListAdapter(visors);
                // The layout manager and adapter are replaced on each load, so a reload shows the
                // freshly read and sorted list.
                rvVisores.setLayoutManager(new LinearLayoutManager(self));
                rvVisores.setAdapter(adapter);
                rvVisores.addOnItemTouchListener(new RecyclerItemClickListener(self, rvVisores, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The adapter is fetched at tap time, so the position is resolved against
                        // whatever list is currently shown.
                        VisorListAdapter adapter = (VisorListAdapter) rvVisores.getAdapter();
                        SignatureVisor visor = adapter.getItem(position);
                        // A null item from getItem is ignored and the tap does nothing.
                        if (visor != null) {
                            Intent intent = new Intent(VisoresActivity.this, PerfilesActivity.class);
                            intent.putExtra("IdVisor", visor.Id);
                            intent.putExtra("AvanzarSiUnico", avanzarSiUnico);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {

                    }
                }));
            }
        }
    }

    @Deprecated
    private void cargarVisoresWS(){
        laySinVisores.setVisibility(View.VISIBLE);
        layVisores.setVisibility(View.GONE);
        ProgressDialogHelper.mostrarCarga(self, "Cargando visores...");
        WSInstances.getSignature(self).checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
            @Override
            public void onSuccess(Boolean connection_state) {
                if(connection_state) {
                    Config cfg = ConfigManager.getConfig(self);
                    SignatureWS sws = WSInstances.getSignature(self);
                    sws.VisoresObtener(cfg.UserId, new SignatureWS.VisoresObtenerCallback() {
                        @Override
                        public void done(final SignatureVisor[] visors) {
                            ProgressDialogHelper.ocultarCarga();
                            if (visors == null || visors.length == 0) {
                                laySinVisores.setVisibility(View.VISIBLE);
                                layVisores.setVisibility(View.GONE);
                            } else {
                                if(visors.length == 1){
                                    Intent intent = new Intent(VisoresActivity.this,PerfilesActivity.class);
                                    intent.putExtra("IdVisor",visors[0].Id);
                                    intent.putExtra("AvanzarSiUnico",true);
                                    startActivity(intent);
                                    finish();
                                }else {
                                    laySinVisores.setVisibility(View.GONE);
                                    layVisores.setVisibility(View.VISIBLE);
                                    final VisorListAdapter adapter = new VisorListAdapter(Arrays.asList(visors));
                                    rvVisores.setLayoutManager(new LinearLayoutManager(self));
                                    rvVisores.setAdapter(adapter);
                                    rvVisores.addOnItemTouchListener(new RecyclerItemClickListener(self, rvVisores, new RecyclerItemClickListener.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            VisorListAdapter adapter = (VisorListAdapter) rvVisores.getAdapter();
                                            SignatureVisor visor = adapter.getItem(position);
                                            if (visor != null) {
                                                Intent intent = new Intent(VisoresActivity.this, PerfilesActivity.class);
                                                intent.putExtra("IdVisor", visor.Id);
                                                intent.putExtra("AvanzarSiUnico", true);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }

                                        @Override
                                        public void onLongItemClick(View view, int position) {

                                        }
                                    }));
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception ex) {
                ProgressDialogHelper.ocultarCarga();
            }
        });
    }

    private void logout(){

    }

    /**
     * Asks for confirmation, because the local data cleared below includes signatures not yet
     * uploaded.
     */
    private void cerrarSesion(){
        AlertDialog alertDialog = new AlertDialog.Builder(VisoresActivity.this,R.style.CustomAlertDialog).create();
        alertDialog.setTitle("Cerrar sesión");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Se perderán las firmas pendientes de subir al servicio web de firmado.\n¿Estás seguro de que quieres cerrar sesión?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Si, cerrar sesión", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.hide();

                ProgressDialogHelper.mostrarCarga(self, "Cerrando sesión...");
                // The user id is kept in a local before it is cleared, so it can still be sent to
                // the server after Config no longer holds it.
                Config cfg = ConfigManager.getConfig(self);
                final String idUsuario = cfg.UserId;
                cfg.UserId = null;
                cfg.UserName = null;
                // The cleared Config is saved first, so even if the steps below are interrupted,
                // the next start finds no user and routes to login.
                ConfigManager.saveConfig(self,cfg);
                final SignatureWS sws = WSInstances.getSignature(self);
                if(sws != null) {
                    // The availability check is asynchronous and is not awaited. The local cleanup
                    // and the move to login below go ahead at once, and any server-side unmarking
                    // happens later if the service answers positively.
                    sws.checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
                        @Override
                        public void onSuccess(Boolean connection_status) {
                            if (connection_status) {
                                // Unmarks the downloaded documents on the server for the old user
                                // id. The callback ignores whether this succeeded.
                                sws.DocumentosDesmarcarDescargados(idUsuario, new SignatureWS.DocumentoMarcarDescargadoCallback() {
                                    @Override
                                    public void done(Boolean successs) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Exception ex) {

                        }
                    });
                }
                // Clears both the sync storage and the local repository. This is the step that
                // discards pending signatures, as the dialog warns.
                SignatureSincronizador.limpiarStorage(self);
                LocalRepository.limpiarRepository(self);
                ProgressDialogHelper.ocultarCarga();
                // LoginActivity replaces this screen, and finish removes the viewer list from the
                // back stack.
                startActivity(new Intent(VisoresActivity.this,LoginActivity.class));
                finish();
            }
        });
        // Cancelling only hides the dialog and leaves Config and local data untouched.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No, cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.hide();
            }
        });
        alertDialog.show();
    }
}
