/*
 * Lets a user sign a photo that arrives as a bitmap, by walking through a chain of helper screens
 * and then capturing a handwritten biometric signature on screen. A tap on the sign button resets
 * the per-signature state and opens the signature picker. Each result callback stores its answer
 * in fields and starts the next step, and any cancelled step clears those fields. The captured
 * stroke data, entered fields, acceptances, page positions and signature image are written as
 * files into the document's unpacked folder. Uploading zips that folder and sends it as Base64
 * with an MD5 hash, or marks the document as pending when the service cannot be reached, with the
 * shared flag VisoresActivity.conectado driving both the offline banner and the upload path.
 */
package es.pelladex.signature.dfsignature.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.filesystem.LocalRepository;
import es.pelladex.signature.dfsignature.filesystem.SignatureStorage;
import es.pelladex.signature.dfsignature.gradiant.BiometricData;
import es.pelladex.signature.dfsignature.gradiant.SdkInfo;
import es.pelladex.signature.dfsignature.helpers.FileSystemHelper;
import es.pelladex.signature.dfsignature.helpers.ProgressDialogHelper;
import es.pelladex.signature.dfsignature.pdfs.InfoAceptaciones;
import es.pelladex.signature.dfsignature.pdfs.InfoAsignacion;
import es.pelladex.signature.dfsignature.ws.SignatureWS;
import es.pelladex.signature.dfsignature.ws.WSInstances;
import es.pelladex.signature.dfsignature.ws.WebServiceAvailableTask;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureAceptacion;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureDocumento;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureFirma;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignaturePerfil;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureVisor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.talvador.biometrics.signature.acquisition.GradiantCaptureSignature;
import org.talvador.biometrics.signature.acquisition.ISignatureCaptureListener;
import org.talvador.biometrics.signature.patterns.FeaturesSet;
import org.talvador.biometrics.signature.patterns.RawSignature;
import org.talvador.biometrics.signature.patterns.Signature;
import org.talvador.biometrics.signature.preprocessor.SignaturePreprocessor;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class DocDirectoActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener {

    /**
     * Viewer and profile ids come from the launching intent. A value of zero or less means the id
     * is missing, and atras() then falls back to an earlier list screen.
     */
    Integer idVisor = 0;
    Integer idPerfil = 0;
    /**
     * Photo to be signed, read from the "Image" parcelable extra; onCreate leaves through atras()
     * when it is null.
     */
    Bitmap image = null;
    SignatureVisor visor = null;
    SignaturePerfil perfil = null;
    /**
     * Built in onCreate with Paginas set to 1, so every page picker launched from here offers a
     * single page.
     */
    SignatureDocumento documento = null;
    LinearLayout laySinConexion = null;
    ImageView imgView = null;
    AppCompatTextView abTitle = null;
    Button btnOK = null;
    ImageView btnBack = null;
    /**
     * Holds this activity for use inside anonymous listeners and callbacks, where this refers to
     * the listener object.
     */
    Activity self = null;
    FrameLayout laySignaturePreview = null;
    RelativeLayout laySignaturePreviewContainer = null;
    LinearLayout layBotonFirmar = null;
    ImageView abButtonUpload = null;
    Toolbar tb = null;

    /**
     * One entry per manual coordinate of the chosen signature, inserted at that coordinate's
     * index, each holding the page numbers picked for it; it is written as JSON to the P_ file.
     */
    ArrayList<ArrayList<Integer>> posicionesManuales = new ArrayList<ArrayList<Integer>>();
    /**
     * Prefilled from the chosen signature's notification email and possibly replaced on the
     * recipients screen; it ends up in the assignment XML.
     */
    String destinatariosCorreo = "";
    /**
     * The four campo fields are filled by trasIntroducirCampos, either from the fields screen or
     * straight from the signature's stored values.
     */
    String campoFirmante = "";
    String campoRazon = "";
    String campoLocalizacion = "";
    String campoInformacion = "";
    /**
     * Signature chosen in the current flow. Every step after the picker reads it, so it must stay
     * set until aplicarFirma has finished.
     */
    SignatureFirma firma = null;
    /**
     * Acceptance answers keyed by acceptance: an empty map when the signature defines none, and
     * null when no flow is running.
     */
    HashMap<SignatureAceptacion, Boolean> aceptaciones = null;

    /**
     * Returns to the deepest list screen the known ids allow: the viewer list with no viewer id,
     * the profile list for that viewer with no profile id, otherwise the document list for both.
     * Each branch finishes this activity so it is not left on the back stack.
     */
    private void atras(){
        if(this.idVisor <= 0){
            Intent intent = new Intent(DocDirectoActivity.this, VisoresActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        if(this.idPerfil <= 0){
            Intent intent = new Intent(DocDirectoActivity.this, PerfilesActivity.class);
            intent.putExtra("IdVisor", this.idVisor);
            startActivity(intent);
            finish();
            return;
        }

        Intent intent = new Intent(DocDirectoActivity.this, DocsActivity.class);
        intent.putExtra("IdVisor", this.idVisor);
        intent.putExtra("IdPerfil", this.idPerfil);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        atras();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_doc_directo);
        this.self = this;

        this.imgView = findViewById(R.id.imgView);
        this.abTitle = findViewById(R.id.abTitle);
        this.btnOK = findViewById(R.id.btnOK);
        this.btnBack = findViewById(R.id.btnBack);
        this.laySignaturePreview = findViewById(R.id.laySignaturePreview);
        this.laySignaturePreviewContainer = findViewById(R.id.laySignaturePreviewContainer);
        this.layBotonFirmar = findViewById(R.id.layFirmar);
        this.abButtonUpload = findViewById(R.id.abBtnUpload);
        this.tb = findViewById(R.id.toolBar);
        this.laySinConexion = findViewById(R.id.laySinConexion);

        // The connection flag is static state owned by VisoresActivity. This screen reads it here
        // and sets it to false when an availability check fails.
        if(VisoresActivity.conectado){
            this.laySinConexion.setVisibility(View.GONE);
        }else{
            this.laySinConexion.setVisibility(View.VISIBLE);
        }

        this.image = null;

        Intent intent = getIntent();
        this.idVisor = intent.getIntExtra("IdVisor", 0);
        this.idPerfil = intent.getIntExtra("IdPerfil", 0);
        this.image = intent.getParcelableExtra("Image");

        // Without both ids and the image there is nothing to sign, so the screen leaves at once.
        // The return stops onCreate before the storage lookups below use the ids.
        if(this.idVisor <= 0 || this.idPerfil <= 0 || this.image == null){
            atras(); return;
        }

        // Viewer and profile are read from files at paths derived from the ids, not fetched from
        // the web service.
        File rutaVisor = SignatureStorage.ObtenerRutaVisor(this.self, this.idVisor);
        this.visor = SignatureStorage.ObtenerVisor(rutaVisor);

        File rutaPerfil = SignatureStorage.ObtenerRutaPerfil(self, this.idVisor, this.idPerfil);
        this.perfil = SignatureStorage.ObtenerPerfil(rutaPerfil);

        // The photo is signed as a one-page document that the service does not hold yet (Id -1).
        this.documento = new SignatureDocumento();
        this.documento.Paginas = 1;

        this.abTitle.setText("Firmar foto");
        if(this.image != null){
            this.imgView.setImageBitmap(this.image);
        }

        // The capture panel starts hidden and the sign bar shows the applied count, e.g. "Aplicar
        // firmas (0/2)" for a pattern with two signatures and none applied yet.
        this.laySignaturePreviewContainer.setVisibility(View.GONE);
        actualizarVisibilidadBotonFirmar();

        this.btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a fresh chain, so answers left from an earlier, possibly
                // cancelled, run are cleared. destinatariosCorreo is not reset here because
                // trasElegirFirma overwrites it from the chosen signature.
                firma = null;
                campoFirmante = "";
                campoRazon = "";
                campoLocalizacion = "";
                campoInformacion = "";
                aceptaciones  = null;
                posicionesManuales = new ArrayList<ArrayList<Integer>>();

                // The picker is only opened when the profile's pattern lists signatures. Otherwise
                // a non-cancellable alert explains that none are available, and the chain does not
                // start.
                if(perfil.PatronFirmado.Firmas.size()>0){
                    Intent intent = new Intent(DocDirectoActivity.this, SignaturesActivity.class);
                    intent.putExtra("Perfil", perfil.serializar());
                    intent.putExtra("Documento", documento.serializar());
                    intent.putExtra("IdVisor", idVisor);
                    mStartForResultFirma.launch(intent);
                }else{
                    AlertDialog alertDialog = new AlertDialog.Builder(DocDirectoActivity.this, R.style.CustomAlertDialog).create();
                    alertDialog.setTitle("Sin firmas");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("El patrón asociado al documento no tiene firmas disponibles o estas no han podido ser cargadas.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    return;
                }
            }
        });

        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                atras();
            }
        });

        // Online, the service is probed first and the upload runs only on a true answer. A false
        // answer and an exception both set the shared flag to offline, show the banner and mark
        // the document pending. Offline, the button instead toggles the pending mark, and the icon
        // is refreshed to show the new state.
        abButtonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(VisoresActivity.conectado){
                    SignatureWS signatureWS = WSInstances.getSignature(self);

                    // Se comprueba la disponibilidad del servicio web
                    ProgressDialogHelper.mostrarCarga(DocDirectoActivity.this.self, "Comprobando disponibilidad del servicio web...");

                    signatureWS.checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
                        @Override
                        public void onSuccess(Boolean result) {
                            ProgressDialogHelper.ocultarCarga();
                            if(result){
                                laySinConexion.setVisibility(View.GONE);
                                subir();
                            }else{
                                VisoresActivity.conectado = false;
                                laySinConexion.setVisibility(View.VISIBLE);

                                // No se pudo subir el documento, se marca como pendiente de subir:
                                documento.marcarPendienteDeSubir(self, idVisor, idPerfil);
                                // After marking, the refresh switches the icon to cancel_upload,
                                // provided signatures are stored locally.
                                actualizarVisibilidadBotonSubir();
                            }
                        }
                        @Override
                        public void onFailure(Exception e) {
                            ProgressDialogHelper.ocultarCarga();
                            VisoresActivity.conectado = false;
                            laySinConexion.setVisibility(View.VISIBLE);

                            // No se pudo subir el documento, se marca como pendiente de subir:
                            documento.marcarPendienteDeSubir(self, idVisor, idPerfil);
                            actualizarVisibilidadBotonSubir();
                        }
                    });
                }else{
                    // Se marca/desmarca a subir
                    if(documento.pendienteDeSubir(self, idVisor, idPerfil)){
                        documento.desmarcarPendienteDeSubir(self, idVisor, idPerfil);
                    }else{
                        documento.marcarPendienteDeSubir(self, idVisor, idPerfil);
                    }

                    actualizarVisibilidadBotonSubir();
                }

            }
        });

        // Computed once listeners are set, from what is already stored for this document.
        actualizarVisibilidadBotonSubir();
    }

    /**
     * Shows the upload button only once at least one signature for this document is stored
     * locally. Its icon is cancel_upload while the document is marked pending, so a tap would
     * unmark it offline, and upload otherwise.
     */
    private void actualizarVisibilidadBotonSubir(){
        if(documento.firmasAplicadasLocal(self, this.idVisor, perfil)>0){
            this.abButtonUpload.setVisibility(View.VISIBLE);

            if(documento.pendienteDeSubir(this.self, this.idVisor, this.idPerfil)){
                this.abButtonUpload.setImageResource(R.drawable.cancel_upload);
            }else{
                this.abButtonUpload.setImageResource(R.drawable.upload);
            }
        }else{
            this.abButtonUpload.setVisibility(View.GONE);
        }
    }

    // Se actualiza la visibilidad del panel para firmar
    private void actualizarVisibilidadBotonFirmar(){
        // Compares applied signatures with the number the pattern requires. With 1 of 3 applied
        // the bar shows "Aplicar firmas (1/3)"; with 3 of 3 the bar is hidden, so no further
        // signing can start.
        if( documento.firmasAplicadas(this.self, this.visor.Id, this.perfil) < this.perfil.PatronFirmado.Firmas.size()){
            layBotonFirmar.setVisibility(View.VISIBLE);
            btnOK.setText("Aplicar firmas (" + documento.firmasAplicadas(this.self, this.visor.Id, this.perfil) + "/" + this.perfil.PatronFirmado.Firmas.size() + ")");

        }else{
            layBotonFirmar.setVisibility(View.GONE);
        }
    }

    /**
     * Launchers are registered as field initializers so that registration happens before the
     * activity starts, as AndroidX requires. Each callback treats a non-OK result as the end of
     * the chain and clears the collected data.
     */
    ActivityResultLauncher<Intent> mStartForResultFirma = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                         Intent intent = result.getData();

                         // A RESULT_OK without a "Firma" extra is handled like a cancel.
                         if(intent.hasExtra("Firma")){
                             String serializado = intent.getStringExtra("Firma");
                             SignatureFirma firma = SignatureFirma.deserializar(serializado);
                             trasElegirFirma(firma);
                         }else{
                            limpiarDatosFirma();
                         }
                    }else{
                        limpiarDatosFirma();
                    }
                }
            });

    /**
     * Seeds the recipients from the signature. It then either opens the fields screen or, when the
     * signature does not need its fields shown, passes the signature's own four stored values on
     * unchanged.
     */
    public void trasElegirFirma(SignatureFirma firma){
        this.firma = firma;
        this.destinatariosCorreo = this.firma.FirmNotificacionEmail;

        if( this.firma.debeMostrarCampos()){
            Intent intent = new Intent(DocDirectoActivity.this, CamposActivity.class);
            intent.putExtra("Perfil", perfil.serializar());
            intent.putExtra("Firma", firma.serializar());
            mStartForResultCampos.launch(intent);
        }else{
            trasIntroducirCampos(this.firma.FirmFirmante, this.firma.FirmRazon, this.firma.FirmLocalizacion, this.firma.FirmInformacion);
        }
    }

    ActivityResultLauncher<Intent> mStartForResultCampos = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();

                        // Signer and reason fall back to the chosen signature's values when the
                        // fields screen omits them. Location and information fall back to empty
                        // strings instead.
                        String firmanteI = firma.FirmFirmante;
                        if(intent.hasExtra("FirmFirmante")){
                            firmanteI = intent.getStringExtra("FirmFirmante");
                        }

                        String razonI = firma.FirmRazon;
                        if(intent.hasExtra("FirmRazon")){
                            razonI = intent.getStringExtra("FirmRazon");
                        }

                        String localizacionI = "";
                        if(intent.hasExtra("FirmLocalizacion")){
                            localizacionI = intent.getStringExtra("FirmLocalizacion");
                        }

                        String informacionI = "";
                        if(intent.hasExtra("FirmInformacion")){
                            informacionI = intent.getStringExtra("FirmInformacion");
                        }

                        trasIntroducirCampos(firmanteI, razonI, localizacionI, informacionI);
                    }else{
                        limpiarDatosFirma();
                    }
                }
            });

    /**
     * Stores the four field values, then asks for acceptances only when the signature defines
     * some. Otherwise it continues with an empty map, so later steps and
     * InfoAceptaciones.fromHashMap always receive a map.
     */
    public void trasIntroducirCampos(String firmante, String razon, String localizacion, String informacion){
        this.campoFirmante = firmante;
        this.campoRazon = razon;
        this.campoLocalizacion = localizacion;
        this.campoInformacion = informacion;

        if(firma.Aceptaciones.size() > 0) {
            Intent intent = new Intent(DocDirectoActivity.this, AceptacionesActivity.class);
            intent.putExtra("Perfil", perfil.serializar());
            intent.putExtra("Firma", firma.serializar());
            mStartForResultAceptaciones.launch(intent);
        }else{
            trasAceptaciones(new HashMap<SignatureAceptacion, Boolean>());
        }
    }

    ActivityResultLauncher<Intent> mStartForResultAceptaciones = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();

                        // If the screen returns OK without the extra, an empty map is passed on.
                        HashMap<SignatureAceptacion, Boolean> aceptacionesI = new HashMap<>();
                        if(intent.hasExtra("Aceptaciones")){
                            String serializado = intent.getStringExtra("Aceptaciones");

                            // Realizamos el mismo proceso que para las firmas
                            Type itemsListType = new TypeToken<HashMap<SignatureAceptacion, Boolean>>() {}.getType();
                            aceptacionesI = new Gson().fromJson(serializado, itemsListType);
                        }

                        trasAceptaciones(aceptacionesI);
                    }else{
                        limpiarDatosFirma();
                    }
                }
            });

    /**
     * Stores the acceptances. When the signature has manual coordinates, it opens the page picker
     * for coordinate 0 over the document's page count. With none, it goes straight to capture,
     * which also skips the recipients screen.
     */
    public void trasAceptaciones(HashMap<SignatureAceptacion, Boolean> aceptaciones){
        this.aceptaciones = aceptaciones;

        if( this.firma.CoordenadasManuales > 0) {
            Intent intent = new Intent(DocDirectoActivity.this, PagesActivity.class);
            intent.putExtra("Pages", documento.Paginas);
            intent.putExtra("Position", 0);
            mStartForResultPages.launch(intent);
        }else{
            iniciarRecogidaFirma();
        }
    }

    ActivityResultLauncher<Intent> mStartForResultPages = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();

                        // A missing "Pages" extra gives an empty page list, and a missing
                        // "Position" extra gives index 0.
                        ArrayList<Integer> paginas = new ArrayList<Integer>();
                        if(intent.hasExtra("Pages")){
                            String serializado = intent.getStringExtra("Pages");

                            // Realizamos el mismo proceso que para las firmas
                            Type itemsListType = new TypeToken< ArrayList<Integer> >() {}.getType();
                            paginas = new Gson().fromJson(serializado, itemsListType);
                        }

                        Integer position = 0;
                        if(intent.hasExtra("Position")){
                            position = intent.getIntExtra("Position", 0);
                        }

                        trasElegirPaginas(paginas, position);
                    }else{
                        limpiarDatosFirma();
                    }
                }
            });


    /**
     * Collects one page list per manual coordinate by relaunching the picker with the next index.
     * With CoordenadasManuales = 2, position 0 is stored and 0 >= 1 is false, so the picker opens
     * for position 1. Position 1 is then stored, 1 >= 1 is true, and the chain moves on.
     */
    public void trasElegirPaginas(ArrayList<Integer> paginas, Integer posicion){
        // add(index, element) inserts at that index, so the index may not exceed the current size.
        // Positions arriving in order 0, 1, 2 are each appended at the end.
        this.posicionesManuales.add(posicion, paginas);

        // Si no quedan más coordenadas manuales por aplicar:
        if(posicion >= this.firma.CoordenadasManuales - 1){
            // The recipients screen appears only when the viewer enables the send-email button and
            // the signature does not lock its notification email. Otherwise capture starts with
            // the recipients taken from the signature.
            if(this.visor.BotonEnviarCorreoEstado && this.firma.FirmNotificacionEmailBloqueado == false){
                Intent intent = new Intent(DocDirectoActivity.this, DestinatariosMailActivity.class);
                intent.putExtra("Destinatarios", this.destinatariosCorreo);
                mStartForResultDestinatariosCorreo.launch(intent);

            }else{
                iniciarRecogidaFirma();
            }
        }else{
            Intent intent = new Intent(DocDirectoActivity.this, PagesActivity.class);
            intent.putExtra("Pages", documento.Paginas);
            intent.putExtra("Position", posicion + 1);
            mStartForResultPages.launch(intent);
        }
    }

    ActivityResultLauncher<Intent> mStartForResultDestinatariosCorreo = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();

                        // An OK result without the extra sets the recipients to an empty string,
                        // replacing the signature's default.
                        String destinatarios = "";
                        if(intent.hasExtra("Destinatarios")){
                            destinatarios = intent.getStringExtra("Destinatarios");
                        }

                        trasElegirDestinatariosCorreo(destinatarios);
                    }else{
                        limpiarDatosFirma();
                    }
                }
            });

    /**
     * Replaces the prefilled recipients with the chosen ones, then starts capture.
     */
    public void trasElegirDestinatariosCorreo(String destinatarios){
        this.destinatariosCorreo = destinatarios;
        iniciarRecogidaFirma();
    }

    // Se limpian los datos de la firma
    private void limpiarDatosFirma(){
        this.firma = null;
        this.campoFirmante = "";
        this.campoRazon = "";
        this.campoLocalizacion = "";
        this.campoInformacion = "";
        this.aceptaciones = null;
        this.destinatariosCorreo = "";
        this.posicionesManuales = new ArrayList<ArrayList<Integer>>();
    }

    // Detiene la recogida de firma
    public void detenerRecogidaFirma(Boolean limpiarDatos){
        this.laySignaturePreviewContainer.setVisibility(View.GONE);
        this.laySignaturePreview.removeAllViews();

        actualizarVisibilidadBotonFirmar();

        if(limpiarDatos){
            limpiarDatosFirma();
        }
    }

    // Inicia la recogida de firma
    private void iniciarRecogidaFirma(){
        this.laySignaturePreviewContainer.setVisibility(View.VISIBLE);
        this.layBotonFirmar.setVisibility(View.GONE);

        this.laySignaturePreview.removeAllViews();

        // Se define el control donde aparecerá la firma
        GradiantCaptureSignature control = new GradiantCaptureSignature(getApplicationContext());

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // DisplayMetrics.DENSITY_DEFAULT is 160, so this is the horizontal scale from
        // density-independent units to pixels.
        Float dpi = displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;

        // Se define el tamaño y el color
        Integer size = Math.round(Float.parseFloat(String.valueOf(firma.FirmTrazoGrosor))*dpi);
        control.setSignatureInking(Color.parseColor(firma.FirmTrazoColorWeb), size);

        this.laySignaturePreview.addView(control);
        control.setEventListener(new ISignatureCaptureListener() {
            @Override
            public void onSignatureFinished(RawSignature rawSignature) {
                // A null or empty stroke set is ignored, leaving the control in place so the user
                // can keep drawing.
                if(rawSignature!=null && !rawSignature.empty()){
                    AlertDialog alertDialog = new AlertDialog.Builder(DocDirectoActivity.this, R.style.CustomAlertDialog).create();
                    alertDialog.setTitle("Firma trazada");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Se ha capturado la firma correctamente.\nSi la firma no es correcta, puede intentar trazarla de nuevo.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Aplicar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Captura de la imagen
                            final Bitmap firmaBitmap = Bitmap.createBitmap(control.getWidth(), control.getHeight(), Bitmap.Config.ARGB_8888);
                            final Canvas canvas = new Canvas(firmaBitmap);
                            control.draw(canvas);

                            dialog.dismiss();
                            detenerRecogidaFirma(false);

                            // Se procede a aplicar la firma a la imagen seleccionada
                            aplicarFirma(rawSignature, firmaBitmap);
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Cancelling stops capture and discards the whole chain, so the next
                            // tap on the sign button starts again from the picker.
                            detenerRecogidaFirma(true);
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Retrying keeps the chain data, so the new control is inked from the
                            // same signature.
                            detenerRecogidaFirma(false);
                            iniciarRecogidaFirma();
                        }
                    });

                    // AlertDialog.getButton only returns the button once the dialog is shown, so
                    // the neutral button is recoloured in the show listener.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button buttonCancelar = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                            buttonCancelar.setTextColor(getResources().getColor(R.color.signLI));
                            buttonCancelar.invalidate();
                        }
                    });

                    alertDialog.show();
                }
            }

            @Override
            public void onSignatureStarted() {

            }

            @Override
            public void onSignatureReady() {

            }
        });
    }

    /**
     * Writes every artifact of one applied signature into the document's unpacked folder, named
     * after firma.Identificador so reapplying the same signature replaces its files. A progress
     * dialog is shown first and hidden on both the success and the exception path. An exception
     * ends with a toast, and files written before it stay in the folder.
     */
    public void aplicarFirma(RawSignature rawSignature, Bitmap bitmap){
        // Se intenta realizar la aplicación de la firma al documento
        // Se muestra la carga
        ProgressDialogHelper.mostrarCarga(self, "Por favor, espere...");

        // Se obtiene la ruta de los datos descomprimidos del documento para actualizarlos:
        File ruta = SignatureStorage.ObtenerRutaOutDescomprimidoDocumento(this, this.idVisor, this.idPerfil, this.documento.Id);

        try {
            // Se preparan los parámetros para aplicar la firma:
            Signature signature = SignaturePreprocessor.getSignatureFromRawSignature(rawSignature);
            FeaturesSet rawSignatureFeatureSet = signature.getRawFeaturesSet();
            FeaturesSet normSignatureFeatureSet = signature.getNormFeaturesSet();

            BiometricData bioData = new BiometricData();
            bioData.rawSignature = rawSignature;
            bioData.signature = signature;
            bioData.rawSignatureFeatureSet = rawSignatureFeatureSet;
            bioData.normSignatureFeatureSet = normSignatureFeatureSet;

            // Se crea la carpeta si no existe
            if(!ruta.exists()){
                ruta.mkdirs();
            }

            // Se guarda el objeto InfoAsignación en XML en el fichero identificado por el identificador de la firma con extensión XML:
            String nombreFichero = this.firma.Identificador + ".xml";

            String rutaFicheroAsignacion = ruta.getPath() + File.separator + nombreFichero;
            File ficheroAsignacion = new File(rutaFicheroAsignacion);
            // Any file left from an earlier application of the same signature is removed before
            // the new one is written.
            if(ficheroAsignacion.exists()){
                ficheroAsignacion.delete();
            }

            ficheroAsignacion =  new File(rutaFicheroAsignacion);
            ficheroAsignacion.createNewFile();

            Serializer serializerAsignacion = new Persister();
            // The assignment XML carries the four entered fields plus the final recipients.
            InfoAsignacion infoAsignacion = InfoAsignacion.fromStrings(campoFirmante,campoRazon,campoLocalizacion, campoInformacion);
            infoAsignacion.FirmNotificacionEmail = this.destinatariosCorreo;
            serializerAsignacion.write(infoAsignacion, ficheroAsignacion);

            // Se guardan los datos biométricos en XML en el fichero identificado por el identificador de la firma con prefijo F de features y extensión XML:
            nombreFichero = "F_" + firma.Identificador + ".xml";

            String rutaFicheroFirma = ruta.getPath() + File.separator  + nombreFichero;
                File ficheroFirma = new File(rutaFicheroFirma);
            if(ficheroFirma.exists()){
                ficheroFirma.delete();
            }

            ficheroFirma =  new File(rutaFicheroFirma);
            ficheroFirma.createNewFile();

            Serializer serializerFeatures = new Persister();
            serializerFeatures.write(bioData, ficheroFirma);

            // Se guarda el objeto Aceptaciones en XML en el fichero identificado por el identificador de la firma con prefijo A de aceptaciones y extensión XML:
            nombreFichero = "A_" + firma.Identificador + ".xml";
            String rutaFicheroAceptaciones = ruta.getPath() + File.separator + nombreFichero;
            File ficheroAceptaciones = new File(rutaFicheroAceptaciones);
            if(ficheroAceptaciones.exists()){
                ficheroAceptaciones.delete();
            }

            ficheroAceptaciones =  new File(rutaFicheroAceptaciones);
            ficheroAceptaciones.createNewFile();

            Serializer serializerAceptaciones = new Persister();
            InfoAceptaciones infoAceptaciones = InfoAceptaciones.fromHashMap(aceptaciones);
            serializerAceptaciones.write(infoAceptaciones, ficheroAceptaciones);

            // Se guarda el objeto SDK en XML en el fichero identificado por sdk.xml:
            nombreFichero = "sdk.xml";
            String rutaFicheroSDK = ruta.getPath() + File.separator + nombreFichero;
            File ficheroSDK = new File(rutaFicheroSDK);
            if(ficheroSDK.exists()){
                ficheroSDK.delete();
            }

            ficheroSDK =  new File(rutaFicheroSDK);
            ficheroSDK.createNewFile();

            Serializer serializerSDK = new Persister();
            serializerSDK.write(SdkInfo.getSdkInfo(), ficheroSDK);

            // Se guarda la imagen de la firma en formato PNG en el fichero identificado por el identificador de la firma con prefijo I de imagen y extensión PNG:
            nombreFichero = "I_" + firma.Identificador + ".png";
            String rutaFicheroImagen = ruta.getPath() + File.separator + nombreFichero;
            File ficheroImagen = new File(rutaFicheroImagen);
            if(ficheroImagen.exists()){
                ficheroImagen.delete();
            }

            FileOutputStream ficheroImagenSalida = new FileOutputStream(ficheroImagen);
            // PNG is lossless, and Android ignores the quality argument for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ficheroImagenSalida);

            ficheroImagenSalida.close();

            // Se guarda el objeto posicionesManuales en txt en el fichero identificado por el identificador de la firma con prefijo P de posiciones y extensión txt:
            nombreFichero = "P_" + this.firma.Identificador + ".txt";
            String rutaFicheroPosiciones = ruta.getPath() + File.separator + nombreFichero;
            File ficheroPosiciones = new File(rutaFicheroPosiciones);
            if(ficheroPosiciones.exists()){
                ficheroPosiciones.delete();
            }

            ficheroPosiciones =  new File(rutaFicheroPosiciones);
            ficheroPosiciones.createNewFile();

            // Stored as JSON, e.g. [[1],[1]] for two manual coordinates both placed on page 1.
            String textoPosiciones = new Gson().toJson(this.posicionesManuales);

            // A failure writing the positions is only logged, and the method carries on to refresh
            // the buttons.
            try (FileOutputStream salidaFichero = new FileOutputStream(ficheroPosiciones)) {
                salidaFichero.write(textoPosiciones.getBytes());
            } catch (IOException e) {
                Log.e("Exception", "Error during pages info writing: " + e.toString());
            }

            // Refreshes the upload and sign controls once this signature's files are written, then
            // closes the capture panel and clears the chain.
            actualizarVisibilidadBotonSubir();
            actualizarVisibilidadBotonFirmar();

            ProgressDialogHelper.ocultarCarga();
            detenerRecogidaFirma(true);

            // When the viewer is set to move the document out after the last signature and
            // everything is now signed, the upload button's click logic runs as if tapped, taking
            // the online or offline path described there.
            if(this.visor.UltimaFirmaMoverDocumentoSalida && documento.todoFirmado(self, this.idVisor, this.perfil)){
                abButtonUpload.performClick();
            }
        } catch(Exception e) {
            ProgressDialogHelper.ocultarCarga();
            Toast.makeText(this,"Ha ocurrido un error durante la aplicación de la firma.\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Zips the unpacked folder into the document's output file, encodes it, and sends it with an
     * MD5 hash for the profile and document ids under the configured user. The progress text moves
     * from compressing to deleting local data.
     */
    public void subir(){
        SignatureWS signatureWS = WSInstances.getSignature(self);
        ProgressDialogHelper.mostrarCarga(self, "Comprimiendo archivos...");

        // Se obtiene el usuario
        Config config = ConfigManager.getConfig(this.self);

        // Se obtienen la carpeta con los datos descomprimidos y el zip de destino:
        File carpetaOrigen = SignatureStorage.ObtenerRutaOutDescomprimidoDocumento(this, this.idVisor, this.idPerfil, this.documento.Id);
        File archivoDestino = SignatureStorage.ObtenerRutaOutDocumento(this, this.idVisor, this.idPerfil, this.documento.Id);

        // A leftover zip is deleted first, so the archive is built only from the current files and
        // not added to old entries.
        if(archivoDestino.exists()){
            archivoDestino.delete();
        }

        // Each file directly inside the folder becomes one entry, added with default zip
        // parameters.
        if(carpetaOrigen.listFiles().length > 0){
            try {
                ZipFile zip = new ZipFile(archivoDestino);
                ZipParameters zipParameters = new ZipParameters();

                File[] files = carpetaOrigen.listFiles();
                for (File file : files) {
                    zip.addFile(file, zipParameters);
                }
            }catch(Exception e){
                // A partial zip is not sent; the document stays pending for a later upload.
                ProgressDialogHelper.ocultarCarga();
                documento.marcarPendienteDeSubir(self, idVisor, idPerfil);
                Toast.makeText(this, "Ha ocurrido un error durante la compresión de los archivos.\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Se convierte el zip a cadena B64:
        String contenidoB64 = FileSystemHelper.File2B64(archivoDestino);
        // Both the Base64 content and the hash are computed from the same zip file.
        String hash = FileSystemHelper.File2MD5(archivoDestino);

        // Se realiza la subida al servicio web:
        signatureWS.DocumentoSubir(config.UserId, String.valueOf(this.idPerfil), String.valueOf(this.documento.Id), contenidoB64, hash, new SignatureWS.DocumentoSubirCallback() {
            @Override
            public void done(Boolean result) {
                // On success, the document id is removed from the profile's local document list
                // and its local directory is deleted; then OK returns to the previous screen
                // through atras(). On failure, the document is marked pending and the user stays
                // on this screen.
                if(result){
                    // Se marca la carga
                    ProgressDialogHelper.actualizarCarga(self, "Eliminando datos locales...");

                    // Se elimina el ID del documento de la lista de documentos locales del perfil:
                    HashMap<Integer, ArrayList<Integer> > listaDocumentos = LocalRepository.obtenerRelacionesDocumentosPerfil(self);
                    // The relation map is read, edited and written back as a whole.
                    ArrayList<Integer>  documentosPerfil = listaDocumentos.get(idPerfil);
                    documentosPerfil.remove(documento.Id);
                    listaDocumentos.put(idPerfil, documentosPerfil);

                    LocalRepository.establecerRelacionesDocumentosPerfil(self, listaDocumentos);

                    // Se eliminan todos los datos locales del documento de la ruta:
                    File rutaDocumento = SignatureStorage.ObtenerRutaDocumento(self, idVisor, idPerfil, documento.Id);
                    FileSystemHelper.removeDirectory(rutaDocumento);

                    ProgressDialogHelper.ocultarCarga();

                    AlertDialog alertDialog = new AlertDialog.Builder(DocDirectoActivity.this, R.style.CustomAlertDialog).create();
                    alertDialog.setTitle("Documento subido");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("El documento y sus firmas han sido subidos correctamente.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            atras();
                        }
                    });
                    alertDialog.show();
                }else{
                    ProgressDialogHelper.ocultarCarga();

                    // No se pudo subir el documento, se marca como pendiente de subir:
                    documento.marcarPendienteDeSubir(self, idVisor, idPerfil);

                    AlertDialog alertDialog = new AlertDialog.Builder(DocDirectoActivity.this, R.style.CustomAlertDialog).create();
                    alertDialog.setTitle("No subido");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Ha ocurrido un problema al tratar de subir el documento y este no ha podido ser subido.\nEl documento ha sido marcado como pendiente de subir y se subirá cuando sea posible de forma automática.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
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
     * Empty bodies satisfy the PDF viewer listener interfaces, since this screen shows its content
     * in an ImageView.
     */
    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void loadComplete(int i) {

    }
}
