/*
 * Shows the signable documents stored on the device for one visor and profile, and lets the user
 * open a document, filter the list by typed or QR-scanned text, photograph and upload a new image,
 * resynchronise with the signing web service, or log out. onCreate reads the IdVisor and IdPerfil
 * extras; when both are positive it fills the list through cargarDocumentos, and otherwise it
 * navigates back through atras. The static flag VisoresActivity.conectado is shared with other
 * screens: it decides whether the no-connection banner, the camera button and the reload button
 * are shown, and every availability check here rewrites it. A photo upload goes from the name
 * dialog to the camera, then to onActivityResult, and finally to subirFoto. A reload goes through
 * sincronizar, whose callback reloads the list or leaves the screen when the visor or profile no
 * longer exists locally.
 */
package es.pelladex.signature.dfsignature.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.adapters.DocListAdapter;
import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.filesystem.LocalRepository;
import es.pelladex.signature.dfsignature.filesystem.SignatureSincronizador;
import es.pelladex.signature.dfsignature.filesystem.SignatureStorage;
import es.pelladex.signature.dfsignature.helpers.FileLog;
import es.pelladex.signature.dfsignature.helpers.FileSystemHelper;
import es.pelladex.signature.dfsignature.helpers.ProgressDialogHelper;
import es.pelladex.signature.dfsignature.views.RecyclerItemClickListener;
import es.pelladex.signature.dfsignature.ws.SignatureWS;
import es.pelladex.signature.dfsignature.ws.WSInstances;
import es.pelladex.signature.dfsignature.ws.WebServiceAvailableTask;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureDocumento;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignaturePerfil;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureVisor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Activity listing the documents of one visor/profile pair; nearly all state sits in
 * package-private fields that are filled in onCreate and then read by the anonymous listeners and
 * web-service callbacks.
 */
public class DocsActivity extends AppCompatActivity {
    /**
     * Visor id taken from the "IdVisor" extra, or 0 when the extra is absent; atras treats any
     * value up to 0 as having no visor.
     */
    Integer idVisor = 0;
    /**
     * Profile id taken from the "IdPerfil" extra, or 0 when absent; it is sent to the web service
     * as a string and is also used as a key in local storage.
     */
    Integer idPerfil = 0;
    LinearLayoutCompat laySinDocumentos = null;
    LinearLayoutCompat layDocumentos = null;
    ImageView btnBack = null;
    ImageView abButtonRecargar = null;
    ImageView abButtonCerrarSesion = null;
    RecyclerView rvDocumentos = null;
    /**
     * Reference to this activity, assigned at the start of onCreate, and used as the Context for
     * helpers and inside callbacks where "this" would be the anonymous class.
     */
    Activity self = null;
    /**
     * Static so that the name typed in the dialog is still available after the camera activity
     * returns and when subirFoto sends it; its value is shared by every instance of this activity.
     */
    public static String fileName = "";
    Toolbar tb = null;
    LinearLayout laySinConexion = null;
    TextView lblSubtitle = null;
    SearchView searchView = null;
    ImageView btnSearchViewQR = null;
    AppCompatImageView abButtonInfo = null;
    ImageView abButtonDirecto = null;
    /**
     * Request code that lets onActivityResult tell the camera result apart from the QR scanner
     * result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Navigates one level up and finishes this screen: with no visor (idVisor is 0 or negative) it
     * goes to the visor list, and otherwise it goes to that visor's profile list, passing the id
     * on.
     */
    private void atras(){
        if(this.idVisor <= 0){
            Intent intent = new Intent(this, VisoresActivity.class);
            this.startActivity(intent);
            this.finish();
        }
        else{
            Intent intent = new Intent(this, PerfilesActivity.class);
            intent.putExtra("IdVisor", this.idVisor);
            this.startActivity(intent);
            this.finish();
        }
    }

    /**
     * Overrides the system back action so it follows the same rule as atras rather than returning
     * to whichever activity came before.
     */
    @Override
    public void onBackPressed() {
        this.atras();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_docs);
        // Must be assigned before any listener, helper or callback below reads self.
        this.self = this;

        //Obtenemos referencias hacia los widgets del layout.
        this.btnBack = this.findViewById(R.id.btnBack);
        this.abButtonRecargar = this.findViewById(R.id.abButtonRecargar);
        this.laySinDocumentos = this.findViewById(R.id.laySinDocumentos);
        this.layDocumentos = this.findViewById(R.id.layDocumentos);
        this.rvDocumentos = this.findViewById(R.id.rvDocumentos);
        this.laySinConexion = this.findViewById(R.id.laySinConexion);
        this.abButtonCerrarSesion = this.findViewById(R.id.abButtonDesactivar);
        this.lblSubtitle = this.findViewById(R.id.lblSubtitle);
        this.tb = this.findViewById(R.id.toolBar);
        // The banner follows the connection result last stored in the shared flag; INVISIBLE hides
        // it but keeps its space in the layout.
        if(VisoresActivity.conectado){
            laySinConexion.setVisibility(View.INVISIBLE);
        }
        else{
            laySinConexion.setVisibility(View.VISIBLE);
        }
        this.searchView = this.findViewById(R.id.searchViewDocs);
        this.btnSearchViewQR = this.findViewById(R.id.searchViewDocsQR);

        //Control defecto abButtonRecargar.
        this.abButtonRecargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocsActivity.this.sincronizar();
            }
        });

        //Control defecto btnBack.
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(DocsActivity.this, PerfilesActivity.class);
                i.putExtra("IdVisor", DocsActivity.this.idVisor);
                DocsActivity.this.startActivity(i);
                DocsActivity.this.finish();
            }
        });

        this.abButtonCerrarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DocsActivity.this.cerrarSesion();
            }
        });

        // The info button opens a custom dialog showing the serial number, service URL and user
        // name.
        this.abButtonInfo = this.findViewById(R.id.abButtonInfo);
        this.abButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertD = new AlertDialog.Builder(DocsActivity.this, R.style.CustomAlertDialog);
                ViewGroup vg = DocsActivity.this.findViewById(android.R.id.content);
                View dialogLayout = LayoutInflater.from(v.getContext()).inflate(R.layout.dialog_info, vg, false);
                ImageView btnClose = dialogLayout.findViewById(R.id.btnClose);
                TextView txtNumSerie = dialogLayout.findViewById(R.id.txtInfoNumSerie);
                TextView txtSrv = dialogLayout.findViewById(R.id.txtInfoSrv);
                TextView txtUser = dialogLayout.findViewById(R.id.txtInfoUser);
                LinearLayout layInfoUser = dialogLayout.findViewById(R.id.layInfoUser);

                alertD.setView(dialogLayout);
                alertD.setCancelable(true);
                AlertDialog alertDialog = alertD.create();
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });

                // The configuration is read when the button is clicked, so the dialog shows the
                // values as they stand at that moment, including after a logout has cleared the
                // user name.
                Config config = ConfigManager.getConfig(DocsActivity.this.self);
                txtNumSerie.setText(config.SerialNum);
                txtSrv.setText(config.ServiceURL);
                txtUser.setText(config.UserName);
                layInfoUser.setVisibility(View.VISIBLE);

                alertDialog.show();
            }
        });

        //Control abButtonDirecto.
        this.abButtonDirecto = this.findViewById(R.id.abButtonDirecto);
        // The direct-upload button is wired up only when camera permission has already been
        // granted; this screen never asks for the permission, and without it the button is removed
        // from the layout.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            this.abButtonDirecto.setVisibility(View.VISIBLE);
            //Definimos la acción del botón
            this.abButtonDirecto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DocsActivity.this);
                    builder.setTitle("Nombre del archivo");
                    builder.setMessage("Introduzca el nombre con el que se guardará el archivo en la estructura de DF-Server");

                    final EditText input = new EditText(DocsActivity.this);
                    // Prefills the dialog with a generated temporary name, which the user may
                    // change.
                    input.setText(FileSystemHelper.getTempFileName());
                    builder.setView(input);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Stored in the static field because the upload runs later, after the
                            // camera activity has returned.
                            DocsActivity.fileName = input.getText().toString();
                            // The name needs at least 2 characters once trimmed; for example, " a
                            // " trims to "a" and is rejected, and the dialog then simply closes.
                            // The untrimmed text in fileName is the value that gets uploaded.
                            if (!fileName.trim().equals(null) && !fileName.trim().isEmpty() && fileName.trim().length() >= 2) {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // resolveActivity returns null when no app can handle image
                                // capture, in which case nothing happens.
                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                }
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.show();
                }
            });
        }
        else{
            this.abButtonDirecto.setVisibility(View.GONE);
        }

        //Control defecto searchView
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The adapter is null until cargarDocumentos finds at least one document, and in
                // that case typing has no effect.
                RecyclerView.Adapter adapterControl = DocsActivity.this.rvDocumentos.getAdapter();
                if(adapterControl != null){
                    DocListAdapter adapter = (DocListAdapter)adapterControl;
                    String currentFilter = adapter.getFilter();
                    currentFilter = currentFilter == null ? "" : currentFilter;

                    // A filter is applied only once the text is longer than 3 characters, so
                    // "abcd" filters while "abc" clears the filter; setFilter is skipped when the
                    // text matches the current filter.
                    if(s.length() > 3){
                        if(!currentFilter.equals(s)){
                            adapter.setFilter(s);
                        }
                    }
                    else if(currentFilter != null){
                        // Shorter text, including an empty box, resets the adapter to no filter.
                        adapter.setFilter(null);
                    }
                }
                return false;
            }
        });

        //Control defecto btnSearchViewQR.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            this.btnSearchViewQR.setVisibility(View.VISIBLE);
            this.btnSearchViewQR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The ZXing IntentIntegrator starts the scanner activity; its result comes
                    // back through onActivityResult, where the scanned text becomes the search
                    // query.
                    IntentIntegrator integrator = new IntentIntegrator(DocsActivity.this);
                    integrator.setOrientationLocked(false);
                    integrator.setPrompt("Coloque el código QR en el interior del rectángulo del visor para escanear.");
                    integrator.setBeepEnabled(false);
                    integrator.initiateScan();
                }
            });
        }
        else{
            this.btnSearchViewQR.setVisibility(View.GONE);
        }



        //Intentaremos cargar los documentos.
        Intent intent = this.getIntent();
        // getIntExtra returns 0 for a missing extra, and 0 fails the check below.
        this.idVisor = intent.getIntExtra("IdVisor", 0);
        this.idPerfil = intent.getIntExtra("IdPerfil", 0);
        // Both ids are needed to find the stored visor, profile and documents.
        if(idVisor > 0 && idPerfil > 0){
            // The subtitle reads "visor name - profile name", built from the objects stored
            // locally for these ids.
            SignatureVisor visor = SignatureStorage.ObtenerVisor(SignatureStorage.ObtenerRutaVisor(this.self, this.idVisor));
            SignaturePerfil perfil = SignatureStorage.ObtenerPerfil(SignatureStorage.ObtenerRutaPerfil(this.self, this.idVisor, this.idPerfil));
            this.lblSubtitle.setText(visor.Nombre + " - " + perfil.Nombre);

            // Second visibility pass: the camera and reload buttons are shown only when the last
            // check found the service reachable.
            if(VisoresActivity.conectado){
                //Control defecto abButtonDirecto.
                if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                    this.abButtonDirecto.setVisibility(View.VISIBLE);
                }

                this.abButtonRecargar.setVisibility(View.VISIBLE);
            }
            else{
                this.abButtonDirecto.setVisibility(View.GONE);
                this.abButtonRecargar.setVisibility(View.GONE);
            }
            this.cargarDocumentos();
        }
        else{
            // Without valid ids the screen closes at once; with idVisor 0 this leads to the visor
            // list.
            this.atras();
        }
    }

    /**
     * Writes the bitmap as a JPEG with a temporary name into the public DCIM directory, then sends
     * it as base64 with its MD5, the user id, the profile id and the static fileName. A progress
     * dialog stays up until the web-service callback runs. The temporary file is deleted only
     * after a successful upload.
     */
    public void subirFoto(Bitmap bitmap){
        final SignatureWS signature = WSInstances.getSignature(self);
        ProgressDialogHelper.mostrarCarga(self, "Subiendo imagen...");

        File tp = null;
        try{
            String tempFileName = FileSystemHelper.getTempFileName();
            File tempPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            // The extension is added after the directory is resolved, so the file on disk is
            // "<temp name>.jpg".
            tempFileName += ".jpg";
            tp = new File(tempPath, tempFileName);
            tp.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(tp);
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();
        }
        catch (Exception ex){
            // If the file cannot be written, the upload is not attempted; the error is logged and
            // shown.
            FileLog.EscribirLog(this, "Subida de imagen - Ha ocurrido un error al tratar de guardar el archivo temporal con la imagen para su subida.", ex);
            // If the file cannot be written, the upload is not attempted; the error is logged and
            // shown.
            ProgressDialogHelper.ocultarCarga();
            Toast.makeText(this, "Ha ocurrido un error al guardar la imagen para su subida.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The anonymous callback below needs an effectively final reference, and tp is reassigned
        // inside the try block.
        final File finalTp = tp;
        Config config = ConfigManager.getConfig(this.self);
        // The base64 content and the MD5 are both computed from the saved file, not from the
        // bitmap in memory.
        String fileb64 = FileSystemHelper.File2B64(finalTp);
        String md5 = FileSystemHelper.File2MD5(finalTp);
        signature.DocumentoSubirImagen(config.UserId, String.valueOf(this.idPerfil), fileb64, md5, DocsActivity.fileName, new SignatureWS.DocumentoSubirCallback() {
            @Override
            public void done(Boolean result) {
                // On success, the local copy is removed before the confirmation dialog is shown.
                if(result){
                    ProgressDialogHelper.actualizarCarga(self, "Eliminando datos locales...");
                    finalTp.delete();
                    ProgressDialogHelper.ocultarCarga();
                    android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(DocsActivity.this, R.style.CustomAlertDialog).create();
                    alertDialog.setTitle("Imagen subida");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("La imagen ha sido subida correctamente. Estará accesible para su firma en unos minutos.");
                    alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
                else{
                    //Ha ocurrido un error al tratar de subir el documento.
                    ProgressDialogHelper.ocultarCarga();
                    android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(DocsActivity.this, R.style.CustomAlertDialog).create();
                    alertDialog.setTitle("No subido");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Ha ocurrido un problema al tratar de subir la imagen y esta no ha podido ser subido.\nAsegurate de que existe conexión con el servicio web de firma e inténtalo de nuevo.");
                    alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Handles two kinds of result: a successful capture with REQUEST_IMAGE_CAPTURE leads to an
     * upload, and every other result, including a cancelled capture, goes to the ZXing parser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            // Without an output URI, ACTION_IMAGE_CAPTURE returns only a small thumbnail bitmap in
            // the "data" extra, and that thumbnail is what gets uploaded.
            final Bitmap imageBitmap = (Bitmap) extras.get("data");
            // When the shared flag says the service is offline, the captured image is dropped
            // without any message.
            if(imageBitmap != null && VisoresActivity.conectado){

                final SignatureWS signature = WSInstances.getSignature(self);
                ProgressDialogHelper.mostrarCarga(self, "Comprobando disponibilidad del servicio web...");
                // Availability is checked again just before uploading, because the flag may be out
                // of date.
                signature.checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
                    @Override
                    public void onSuccess(Boolean response) {
                        ProgressDialogHelper.ocultarCarga();
                        if (response) {
                            DocsActivity.this.laySinConexion.setVisibility(View.GONE);
                            DocsActivity.this.subirFoto(imageBitmap);
                        }
                        else {
                            // Marks the whole app as offline; since the flag was just set to
                            // false, the branch below hides the camera button.
                            VisoresActivity.conectado = false;
                            DocsActivity.this.laySinConexion.setVisibility(View.VISIBLE);

                            if(VisoresActivity.conectado){
                                //Control defecto abButtonDirecto.
                                if(ActivityCompat.checkSelfPermission(DocsActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                                    DocsActivity.this.abButtonDirecto.setVisibility(View.VISIBLE);
                                }
                            }
                            else{
                                DocsActivity.this.abButtonDirecto.setVisibility(View.GONE);
                            }
                        }
                    }
                    @Override
                    public void onFailure(Exception e) {
                        ProgressDialogHelper.ocultarCarga();
                        // A failed availability check is treated the same way as an unavailable
                        // service.
                        VisoresActivity.conectado = false;
                        DocsActivity.this.laySinConexion.setVisibility(View.VISIBLE);
                        if(VisoresActivity.conectado){
                            //Control defecto abButtonDirecto.
                            if(ActivityCompat.checkSelfPermission(DocsActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                                DocsActivity.this.abButtonDirecto.setVisibility(View.VISIBLE);
                            }
                        }
                        else{
                            DocsActivity.this.abButtonDirecto.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
        else{
            // parseActivityResult returns null for results it does not recognise, and those are
            // passed on to the superclass.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (result.getContents() != null) {
                    // Submitting the scanned text fires onQueryTextChange, so the list is filtered
                    // when the text is longer than 3 characters.
                    this.searchView.setQuery(result.getContents(), true);
                }
            }
            else
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads the documents for this visor/profile from local storage on the UI thread, then shows
     * either the empty-state layout or a list sorted by name. Each row opens the document screen.
     */
    private void cargarDocumentos(){
        //Ocultamos ambos layouts y mostramos el loading box.
        this.laySinDocumentos.setVisibility(View.GONE);
        this.layDocumentos.setVisibility(View.GONE);
        // The loader is shown and hidden around a synchronous read, so it appears only briefly.
        ProgressDialogHelper.mostrarCarga(self, "Cargando documentos...");

        //Cargamos lista de documentos del directorio.
        ArrayList<SignatureDocumento> listaDocumentos = SignatureStorage.ObtenerDocumentos(this.self, this.idVisor, this.idPerfil);

        ProgressDialogHelper.ocultarCarga();

        // With no stored documents, only the empty-state layout stays visible and the RecyclerView
        // keeps any adapter it already had.
        if(listaDocumentos.size() == 0){
            this.laySinDocumentos.setVisibility(View.VISIBLE);
            this.layDocumentos.setVisibility(View.GONE);
        }
        else{
            //Ordenamos los documentos.
            Collections.sort(listaDocumentos, new Comparator<SignatureDocumento>() {
                @Override
                public int compare(final SignatureDocumento object1, final SignatureDocumento object2) {
                    return object1.Nombre.compareTo(object2.Nombre);
                }
            });

            //Actualizamos la interfaz.
            this.laySinDocumentos.setVisibility(View.GONE);
            this.layDocumentos.setVisibility(View.VISIBLE);
            // A new adapter is created on every call, which drops any filter the previous adapter
            // held.
            DocListAdapter adapter = new DocListAdapter(listaDocumentos, this.idVisor, this.idPerfil);
            this.rvDocumentos.setLayoutManager(new LinearLayoutManager(this.self));
            this.rvDocumentos.setAdapter(adapter);
            this.rvDocumentos.setHasFixedSize(true);

            //Gestión de eventos de la lista.
            this.rvDocumentos.addOnItemTouchListener(new RecyclerItemClickListener(self, this.rvDocumentos, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    DocListAdapter adapter = (DocListAdapter)DocsActivity.this.rvDocumentos.getAdapter();
                    SignatureDocumento doc = adapter.getItem(position);
                    // getItem may return null for a position that does not map to a document, and
                    // such taps are ignored.
                    if(doc != null){
                        Intent intent = new Intent(DocsActivity.this, DocActivity.class);
                        intent.putExtra("IdVisor", DocsActivity.this.idVisor);
                        intent.putExtra("IdPerfil", DocsActivity.this.idPerfil);
                        intent.putExtra("IdDocumento", doc.Id);
                        DocsActivity.this.startActivity(intent);
                        DocsActivity.this.finish();
                    }
                }

                @Override
                public void onLongItemClick(View view, int position) {

                }
            }));
        }
    }

    /**
     * Checks whether the web service is reachable, stores the result in the shared flag, and when
     * it is reachable runs SignatureSincronizador. The callback cb then decides whether to reload
     * the list or leave the screen, because a sync can remove the current visor or profile.
     */
    private void sincronizar(){
        SignatureSincronizador.SyncCallback cb = new SignatureSincronizador.SyncCallback() {
            @Override
            public void notify(String msg) {
                // Progress messages from the synchroniser replace the text of the loader that is
                // already showing.
                ProgressDialogHelper.actualizarCarga(self, msg);
            }
            @Override
            public void done(Boolean result) {
                ProgressDialogHelper.ocultarCarga();
                if(result){
                    DocsActivity.this.laySinConexion.setVisibility(View.INVISIBLE);
                    //Recargamos los documentos en la interfaz.
                    if(!LocalRepository.obtenerRelacionesPerfilesVisor(self).containsKey(DocsActivity.this.idVisor)){
                        Intent intent = new Intent(DocsActivity.this, VisoresActivity.class);
                        DocsActivity.this.startActivity(intent);
                        DocsActivity.this.finish();
                    }
                    else{
                        //Comprobamos si existe el perfil en el visor correspondiente.
                        ArrayList<Integer> idsPerfiles = LocalRepository.obtenerRelacionesPerfilesVisor(self).get(DocsActivity.this.idVisor);
                        // The profile still exists under this visor, so the list is read again
                        // from the refreshed storage.
                        if(idsPerfiles.contains(DocsActivity.this.idPerfil)){
                            DocsActivity.this.cargarDocumentos();
                        }
                        else{
                            // The profile is gone but the visor remains; since idVisor is
                            // positive, atras opens that visor's profile list.
                            DocsActivity.this.atras();
                        }
                    }
                }
                else{
                    DocsActivity.this.laySinConexion.setVisibility(View.VISIBLE);
                }

            }
        };

        //Conectamos con el servicio web y lanzamos la sincronización.
        ProgressDialogHelper.mostrarCarga(self, "Conectando al servicio web...");
        SignatureWS signature = WSInstances.getSignature(self);
        signature.checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
            @Override
            public void onSuccess(Boolean conectado) {
                // The shared flag is updated before branching, so other screens also see the new
                // connection state.
                VisoresActivity.conectado = conectado;
                if(conectado){
                    DocsActivity.this.laySinConexion.setVisibility(View.INVISIBLE);
                    SignatureSincronizador.Sincronizar(self, cb);
                }
                else{
                    DocsActivity.this.laySinConexion.setVisibility(View.VISIBLE);
                    ProgressDialogHelper.ocultarCarga();

                    //Control para colocar o deshabilitar el llamador de la cámara.
                    if(VisoresActivity.conectado){
                        //Control defecto abButtonDirecto.
                        if(ActivityCompat.checkSelfPermission(DocsActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                            DocsActivity.this.abButtonDirecto.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        DocsActivity.this.abButtonDirecto.setVisibility(View.GONE);
                    }

                    // Routes the unavailable case through the same done(false) path, which shows
                    // the no-connection banner.
                    cb.done(false);
                }
            }
            @Override
            public void onFailure(Exception e) {
                VisoresActivity.conectado = false;
                DocsActivity.this.laySinConexion.setVisibility(View.VISIBLE);
                ProgressDialogHelper.ocultarCarga();
                // A failed check ends the same way as an unavailable service.
                cb.done(false);
            }
        });
    }

    /**
     * Older loader that fetches the document list straight from the web service instead of local
     * storage; the loader is hidden only inside the DocumentosObtener callback.
     */
    @Deprecated
    private void cargarDocumentosWS(){
        //Establecemos que no hay documentos y mostramos el loading box.
        this.laySinDocumentos.setVisibility(View.VISIBLE);
        this.layDocumentos.setVisibility(View.GONE);
        ProgressDialogHelper.mostrarCarga(self, "Cargando documentos...");

        //Comprobamos la conectividad con el servicio web antes de cargar los documentos.
        SignatureWS signature = WSInstances.getSignature(this.self);
        signature.checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
            @Override
            public void onSuccess(Boolean response) {
                if (response) {
                    //Obtenemos los documentos.
                    Config config = ConfigManager.getConfig(DocsActivity.this.self);
                    SignatureWS signature = WSInstances.getSignature(DocsActivity.this.self);
                    signature.DocumentosObtener(config.UserId, String.valueOf(DocsActivity.this.idPerfil), new SignatureWS.DocumentosObtenerCallback() {
                        @Override
                        public void done(SignatureDocumento[] documentos) {
                            ProgressDialogHelper.ocultarCarga();
                            // A null or empty array leaves the empty-state layout visible.
                            if (documentos != null && documentos.length != 0) {
                                DocsActivity.this.laySinDocumentos.setVisibility(View.GONE);
                                DocsActivity.this.layDocumentos.setVisibility(View.VISIBLE);
                                // Arrays.asList wraps the array in a fixed-size list without
                                // copying it, and the list keeps the order the service returned,
                                // unsorted.
                                DocListAdapter adapter = new DocListAdapter(Arrays.asList(documentos), DocsActivity.this.idVisor, DocsActivity.this.idPerfil);
                                DocsActivity.this.rvDocumentos.setLayoutManager(new LinearLayoutManager(DocsActivity.this.self));
                                DocsActivity.this.rvDocumentos.setAdapter(adapter);
                                DocsActivity.this.rvDocumentos.setHasFixedSize(true);
                                DocsActivity.this.rvDocumentos.addOnItemTouchListener(new RecyclerItemClickListener(DocsActivity.this.self, DocsActivity.this.rvDocumentos, new RecyclerItemClickListener.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        DocListAdapter adapter = (DocListAdapter) DocsActivity.this.rvDocumentos.getAdapter();
                                        SignatureDocumento doc = adapter.getItem(position);
                                        if (doc != null) {
                                            Intent intent = new Intent(DocsActivity.this, DocsActivity.class);
                                            intent.putExtra("IdVisor", DocsActivity.this.idVisor);
                                            intent.putExtra("idPerfil", DocsActivity.this.idPerfil);
                                            intent.putExtra("IdDocumento", doc.Id);
                                            DocsActivity.this.startActivity(intent);
                                            DocsActivity.this.finish();
                                        }
                                    }

                                    @Override
                                    public void onLongItemClick(View view, int position) {

                                    }
                                }));
                            } else {
                                DocsActivity.this.laySinDocumentos.setVisibility(View.VISIBLE);
                                DocsActivity.this.layDocumentos.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Asks for confirmation and then logs out: it clears the user id and name in the saved config,
     * asks the service to unmark this user's downloaded documents, wipes local storage and the
     * repository, and opens the login screen.
     */
    private void cerrarSesion(){
        final AlertDialog alertDialog = new AlertDialog.Builder(DocsActivity.this, R.style.CustomAlertDialog).create();
        alertDialog.setTitle("Cerrar sesión");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Se perderán las firmas pendientes de subir al servicio web de firmado.\n¿Estás seguro de que quieres cerrar sesión?");

        // The dialog message warns that signatures not yet uploaded are lost, because the storage
        // is wiped below.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si, cerrar sesión", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.hide();
                ProgressDialogHelper.mostrarCarga(DocsActivity.this.self, "Cerrando sesión...");

                //Copiamos los datos de acceso.
                final Config config = ConfigManager.getConfig(self);
                // The user id is copied before the config is cleared, because the asynchronous
                // unmark request still needs it.
                final String idUsuario = config.UserId;

                //Limpiamos config.
                config.UserId = null;
                config.UserName = null;
                // The cleared config is saved at once, so the user stays logged out even if a
                // later step does not finish.
                ConfigManager.saveConfig(self, config);

                //Desmarcamos los documentos descargados del usuario.
                final SignatureWS sws = WSInstances.getSignature(DocsActivity.this.self);
                // The unmark request runs only when a web-service instance is available and the
                // service is reachable; its result is ignored.
                if(sws != null){
                    sws.checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
                        @Override
                        public void onSuccess(Boolean conectado) {
                            if(conectado){
                                sws.DocumentosDesmarcarDescargados(idUsuario, new SignatureWS.DocumentoMarcarDescargadoCallback() {
                                    @Override
                                    public void done(Boolean result) {

                                    }
                                });
                            }
                        }
                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
                }

                //Borramos registros del dispositivo.
                SignatureSincronizador.limpiarStorage(self);
                LocalRepository.limpiarRepository(self);
                ProgressDialogHelper.ocultarCarga();
                // The login screen is started and this activity is finished, so back does not
                // return to the document list.
                DocsActivity.this.startActivity(new Intent(DocsActivity.this, LoginActivity.class));
                DocsActivity.this.finish();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No, cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only hides the dialog and leaves the session and data untouched.
                alertDialog.hide();
            }
        });
        alertDialog.show();
    }
}
