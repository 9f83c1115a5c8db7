/*
 * Shows one stored PDF document of a profile and runs the steps that apply its pattern's
 * signatures and upload the result. onCreate reads the visor, profile and document ids from the
 * launching intent, loads their stored metadata and the PDF bytes, and either displays the PDF or
 * offers to force a new download. Applying a signature is a chain of activity results: pick a
 * signature, then optional fields, acceptances, manual pages per coordinate and mail recipients,
 * and finally stroke capture. The fields firma, campo*, aceptaciones, posicionesManuales and
 * destinatariosCorreo carry state along that chain and are reset on any cancelled step.
 * aplicarFirma writes the captured data as files into the document's output folder, and subir zips
 * that folder and sends it, or marks the document as pending upload.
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

import com.github.barteksc.pdfviewer.PDFView;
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

/**
 * Implements the PDFView page-change and load-complete listeners so it can be passed to the PDF
 * loader; both callbacks are empty here.
 */
public class DocActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener {

    ImageView btnBack;
    AppCompatTextView abTitle;
    Button btnOK;
    FrameLayout laySignaturePreview;
    RelativeLayout laySignaturePreviewContainer;
    LinearLayout layBotonFirmar;
    PDFView pdfView;
    ImageView abButtonUpload;

    /**
     * Ids come from the launching intent; 0 or a negative value means the level is unknown and
     * makes atras return to the matching list screen.
     */
    Integer idVisor = 0;
    Integer idPerfil = 0;
    Integer idDocumento = 0;
    /**
     * Metadata parsed from local storage in onCreate; every later method reads these, so they must
     * be set before any button handler runs.
     */
    SignatureVisor visor = null;
    SignaturePerfil perfil = null;
    SignatureDocumento documento = null;
    LinearLayout laySinConexion = null;
    /**
     * Alias of this activity for use inside anonymous listeners, where this refers to the listener
     * object.
     */
    Activity self = null;
    Toolbar tb = null;
    /**
     * One list of page numbers per manual coordinate, stored at the index of that coordinate by
     * trasElegirPaginas and written as JSON to the P_ file by aplicarFirma.
     */
    ArrayList<ArrayList<Integer>> posicionesManuales = new ArrayList<ArrayList<Integer>>();
    /**
     * Starts as the chosen signature's FirmNotificacionEmail and may be replaced on the recipients
     * screen; aplicarFirma copies it into the InfoAsignacion file.
     */
    String destinatariosCorreo = "";
    /**
     * Signer, reason, location and information values for the signature in progress, filled by
     * trasIntroducirCampos and written to the signature's info XML.
     */
    String campoFirmante = "";
    String campoRazon = "";
    String campoLocalizacion = "";
    String campoInformacion = "";
    /**
     * Signature slot chosen in the current flow; null whenever no signing flow is running.
     */
    SignatureFirma firma = null;
    /**
     * Acceptance answers for the current signature; trasIntroducirCampos passes an empty map when
     * the signature has none.
     */
    HashMap<SignatureAceptacion, Boolean> aceptaciones = null;

    /**
     * Navigates one level up according to which ids are known and finishes this activity so it
     * does not stay in the back stack. For example idVisor 3 with idPerfil 0 opens
     * PerfilesActivity with IdVisor 3, while both ids set opens DocsActivity with both.
     */
    private void atras(){
        if (this.idVisor <= 0){
            Intent goBack = new Intent(this, VisoresActivity.class);
            startActivity(goBack);
            finish();
            return;
        }

        if (this.idPerfil <= 0){
            Intent goBack = new Intent(this, PerfilesActivity.class);
            goBack.putExtra("IdVisor", this.idVisor);
            startActivity(goBack);
            finish();
            return;
        }

        Intent goBack = new Intent(this, DocsActivity.class);
        goBack.putExtra("IdVisor", this.idVisor);
        goBack.putExtra("IdPerfil", this.idPerfil);
        startActivity(goBack);
        finish();
    }

    /**
     * Back press relaunches the parent list with its ids through atras instead of only popping
     * this activity.
     */
    @Override
    public void onBackPressed() { atras(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.self = this;
        setContentView(R.layout.activity_doc);

        //References
        this.pdfView = findViewById(R.id.pdfView);
        this.abTitle = findViewById(R.id.abTitle);
        this.btnOK = findViewById(R.id.btnOK);
        this.btnBack = findViewById(R.id.btnBack);
        this.laySignaturePreview = findViewById(R.id.laySignaturePreview);
        this.laySignaturePreviewContainer = findViewById(R.id.laySignaturePreviewContainer);
        this.layBotonFirmar = findViewById(R.id.layFirmar);
        this.abButtonUpload = findViewById(R.id.abBtnUpload);
        this.tb = findViewById(R.id.toolBar);
        this.laySinConexion = findViewById(R.id.laySinConexion);

        // The offline banner follows the static connection flag held by VisoresActivity, which
        // other screens and the upload handler below also change.
        if (VisoresActivity.conectado)
            this.laySinConexion.setVisibility(View.GONE);
        else
            this.laySinConexion.setVisibility(View.VISIBLE);

        this.idDocumento = 0;

        Intent iin = getIntent();
        this.idVisor = iin.getIntExtra("IdVisor", 0);
        this.idPerfil = iin.getIntExtra("IdPerfil", 0);
        this.idDocumento = iin.getIntExtra("IdDocumento", 0);

        // Leaving before the storage lookups means they never run with a missing id.
        if (this.idVisor <= 0 || this.idPerfil <= 0 || this.idDocumento <= 0){
            atras();
            return;
        }

        // Each storage call first builds the path for the ids and then parses the object stored
        // there.
        this.visor = SignatureStorage.ObtenerVisor(SignatureStorage.ObtenerRutaVisor(this.self, this.idVisor));
        this.perfil = SignatureStorage.ObtenerPerfil(SignatureStorage.ObtenerRutaPerfil(this.self, this.idVisor, this.idPerfil));
        // This is the folder of the unpacked input document; the PDF itself is read from
        // documento.pdf inside it.
        File pdf = SignatureStorage.ObtenerRutaInDescomprimidoDocumento(this.self, this.idVisor, this.idPerfil, this.idDocumento);
        this.documento = SignatureStorage.ObtenerDocumento(SignatureStorage.ObtenerRutaDocumento(this.self, this.idVisor, this.idPerfil, this.idDocumento));
        this.abTitle.setText(this.documento.Nombre);

        // bytesPDF stays null when the folder or file is missing or unreadable, or when reading
        // throws, because the exception is swallowed; the empty-document dialog below handles all
        // those cases alike.
        byte[] bytesPDF = null;
        try {
            if (pdf != null) {
                if (pdf.exists()) {
                    String nombrePDF = pdf.getPath() + File.separator + "documento.pdf";
                    File docPath = new File(nombrePDF);
                    if (docPath.exists() && docPath.canRead())
                        bytesPDF = SignatureStorage.File2ByteArray(docPath);
                }
            }
        } catch (Exception e) {
        }

        if (this.idDocumento > 0) {
            // A missing or zero-length PDF shows a non-cancelable dialog; when online it offers to
            // force a new download, otherwise it only explains and goes back.
            if (bytesPDF == null || bytesPDF.length == 0) {
                final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog).create();
                alertDialog.setTitle("El documento no se encuentra disponible");
                alertDialog.setCancelable(false);

                if (VisoresActivity.conectado) {
                    alertDialog.setMessage("Los datos del documento aun no han podido ser cargados por lo que este no puede ser mostrado. Es posible que esto se deba a que el documento se ha descargado erróneamente. ¿Deseas forzar de nuevo la descarga del documento?");
                    alertDialog.setButton(AlertDialog.BUTTON1, "Sí", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // The user id from the stored config identifies who asks the service
                            // to unmark the document.
                            final Config cfg = ConfigManager.getConfig(self);
                            final SignatureWS sws = WSInstances.getSignature(self);

                            // When no web service instance is returned, pressing Sí only dismisses
                            // the dialog and the user stays on this screen.
                            if (sws != null) {
                                ProgressDialogHelper.mostrarCarga(self, "Comprobando conexión");
                                // Availability is checked first; only a true result sends the
                                // request that unmarks the document as downloaded, with the
                                // profile and document ids sent as strings.
                                sws.checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
                                    @Override
                                    public void onSuccess(Boolean data) {
                                        ProgressDialogHelper.ocultarCarga();
                                        if (data) {
                                            sws.DocumentoDesmarcarDescargado(cfg.UserId, String.valueOf(idPerfil), String.valueOf(idDocumento), new SignatureWS.DocumentoMarcarDescargadoCallback() {
                                                @Override
                                                public void done(Boolean data) {
                                                    // A false answer keeps the document unmarked and
                                                    // returns to the list after the user confirms.
                                                    if (!data) {
                                                        final AlertDialog alertDialog = new AlertDialog.Builder(DocActivity.this, R.style.CustomAlertDialog).create();
                                                        alertDialog.setTitle("No forzado");
                                                        alertDialog.setCancelable(false);
                                                        alertDialog.setMessage("No se ha podido forzar la descarga del documento. Comprueba tu conexión e inténtelo de nuevo más tarde.");
                                                        alertDialog.setButton(AlertDialog.BUTTON1, "OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                atras();
                                                            }
                                                        });
                                                        alertDialog.show();
                                                    } else {
                                                        // On success the app restarts from the root
                                                        // VisoresActivity and this activity finishes.
                                                        Intent allLaunch = new Intent(DocActivity.this, VisoresActivity.class);
                                                        startActivity(allLaunch);
                                                        finish();
                                                    }
                                                }
                                            });
                                        } else {
                                            final AlertDialog alertDialog = new AlertDialog.Builder(DocActivity.this, R.style.CustomAlertDialog).create();
                                            alertDialog.setTitle("No forzado");
                                            alertDialog.setCancelable(false);
                                            alertDialog.setMessage("No se ha podido forzar la descarga del documento. Comprueba tu conexión e inténtelo de nuevo más tarde.");
                                            alertDialog.setButton(AlertDialog.BUTTON1, "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    atras();
                                                }
                                            });
                                            alertDialog.show();
                                        }
                                    }

                                    // A failed availability check is treated like an unavailable
                                    // service: same dialog, then back.
                                    @Override
                                    public void onFailure(Exception e) {
                                        ProgressDialogHelper.ocultarCarga();
                                        final AlertDialog alertDialog = new AlertDialog.Builder(DocActivity.this, R.style.CustomAlertDialog).create();
                                        alertDialog.setTitle("No forzado");
                                        alertDialog.setCancelable(false);
                                        alertDialog.setMessage("No se ha podido forzar la descarga del documento. Comprueba tu conexión e inténtelo de nuevo más tarde.");
                                        alertDialog.setButton(AlertDialog.BUTTON1, "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                atras();
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                });
                            }

                        }
                    });

                    // Declining the forced download simply returns to the parent list.
                    alertDialog.setButton(AlertDialog.BUTTON2, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            atras();
                        }
                    });
                } else {
                    // Offline there is no way to request the download again, so only an OK button
                    // is offered.
                    alertDialog.setMessage("Los datos del documento aun no han podido ser cargados por lo que este no puede ser mostrado.");
                    alertDialog.setButton(AlertDialog.BUTTON1, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            atras();
                        }
                    });
                }
                alertDialog.show();

                // Returning here skips the PDF loading and all button wiring below.
                return;
            }

            // Loads the PDF from memory with annotations rendered and 10 units between pages,
            // registering this activity as page-change and load listener.
            pdfView.fromBytes(bytesPDF)
                    .enableAnnotationRendering(true)
                    .spacing(10)
                    .onPageChange(this)
                    .onLoad(this)
                    .load();
        }

        // Boton firma
        this.laySignaturePreviewContainer.setVisibility(View.GONE);
        // The sign button and its counter depend on how many of the pattern's signatures are
        // already applied.
        actualizarVisibilidadBotonFirmar();

        // Campos
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the state of any earlier flow before a new one starts;
                // destinatariosCorreo is not reset here because trasElegirFirma overwrites it.
                firma = null;
                campoFirmante = "";
                campoRazon = "";
                campoLocalizacion = "";
                campoInformacion = "";
                aceptaciones = null;
                posicionesManuales = new ArrayList<ArrayList<Integer>>();

                // The signature picker is launched only when the pattern has at least one
                // signature; otherwise a dialog explains that none are available.
                if (perfil.PatronFirmado.Firmas.size() > 0) {
                    Intent iout = new Intent(DocActivity.this, SignaturesActivity.class);
                    iout.putExtra("Perfil", perfil.serializar());
                    iout.putExtra("Documento", documento.serializar());
                    iout.putExtra("IdVisor", idVisor);
                    mStartForResultFirma.launch(iout);
                } else {
                    final AlertDialog alertDialog = new AlertDialog.Builder(DocActivity.this, R.style.CustomAlertDialog).create();
                    alertDialog.setTitle("Sin firmas");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("El patrón asociado al documento no tiene firmas disponibles o estas no han podido ser cargadas.");
                    alertDialog.setButton(AlertDialog.BUTTON1, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // Atras
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                atras();
            }
        });

        // Subir documento
        this.abButtonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online, the service is checked before uploading; a false or failed check
                // switches the shared flag to offline, shows the banner and marks the document
                // pending instead.
                if (VisoresActivity.conectado){
                    final SignatureWS sws = WSInstances.getSignature(self);
                    ProgressDialogHelper.mostrarCarga(self, "Comprobando disponibilidad del servicio web...");

                    sws.checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
                        @Override
                        public void onSuccess(Boolean data) {
                            ProgressDialogHelper.ocultarCarga();
                            if (data) {
                                laySinConexion.setVisibility(View.GONE);
                                subir();
                            } else {
                                VisoresActivity.conectado = false;
                                laySinConexion.setVisibility(View.VISIBLE);
                                documento.marcarPendienteDeSubir(self, idVisor, idPerfil);
                                actualizarVisibilidadBotonSubir();
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            ProgressDialogHelper.ocultarCarga();
                            VisoresActivity.conectado = false;
                            laySinConexion.setVisibility(View.VISIBLE);
                            documento.marcarPendienteDeSubir(self, idVisor, idPerfil);
                            actualizarVisibilidadBotonSubir();
                        }
                    });
                } else {
                    // Offline, the button toggles the pending-upload mark, and the icon refresh
                    // below shows the new state.
                    if (documento.pendienteDeSubir(self, idVisor, idPerfil)) {
                        documento.desmarcarPendienteDeSubir(self, idVisor, idPerfil);
                    } else {
                        documento.marcarPendienteDeSubir(self, idVisor, idPerfil);
                    }

                    actualizarVisibilidadBotonSubir();
                }
            }
        });

        // Sets the initial visibility and icon of the upload button once the document is loaded.
        actualizarVisibilidadBotonSubir();
    }

    /**
     * The upload button appears only when at least one signature is stored locally; its icon shows
     * cancel_upload while the document is pending and upload otherwise, which makes the offline
     * toggle visible.
     */
    private void actualizarVisibilidadBotonSubir(){
        int aplicadas = documento.firmasAplicadasLocal(self, idVisor, perfil);
        if (aplicadas > 0) {
            this.abButtonUpload.setVisibility(View.VISIBLE);

            if (documento.pendienteDeSubir(self, idVisor, idPerfil))
                this.abButtonUpload.setImageResource(R.drawable.cancel_upload);
            else
                this.abButtonUpload.setImageResource(R.drawable.upload);

        } else {
            this.abButtonUpload.setVisibility(View.GONE);
        }
    }

    /**
     * The sign area stays visible while fewer signatures are applied than the pattern holds, and
     * the label shows the count, for example "Aplicar firmas (1/3)" after one of three.
     */
    private void actualizarVisibilidadBotonFirmar(){
        int aplicadas = documento.firmasAplicadas(this.self, this.visor.Id, this.perfil);
        if (aplicadas < this.perfil.PatronFirmado.Firmas.size()) {
            this.layBotonFirmar.setVisibility(View.VISIBLE);
            this.btnOK.setText("Aplicar firmas ("+ documento.firmasAplicadas(this.self, this.visor.Id, this.perfil) +"/"+ this.perfil.PatronFirmado.Firmas.size() +")");
        } else {
            this.layBotonFirmar.setVisibility(View.GONE);
        }
    }

    /**
     * First step after the picker; seeds the recipients from the signature and either opens the
     * fields screen or continues at once with the signature's own default field values.
     */
    public void trasElegirFirma(SignatureFirma f) {
        this.firma = f;
        this.destinatariosCorreo = this.firma.FirmNotificacionEmail;

        if (this.firma.debeMostrarCampos()){
            Intent ifirma = new Intent(DocActivity.this, CamposActivity.class);
            ifirma.putExtra("Perfil", this.perfil.serializar());
            ifirma.putExtra("Firma", f.serializar());
            mStartForResultCampos.launch(ifirma);
        }
        else
            trasIntroducirCampos(this.firma.FirmFirmante, this.firma.FirmRazon, this.firma.FirmLocalizacion, this.firma.FirmInformacion);
    }

    /**
     * Stores the field values; the acceptances screen opens only when the signature has
     * acceptances, otherwise the flow continues with an empty map.
     */
    public void trasIntroducirCampos(String firmante, String razon, String localizacion, String informacion) {
        this.campoFirmante = firmante;
        this.campoRazon = razon;
        this.campoLocalizacion = localizacion;
        this.campoInformacion = informacion;

        if (this.firma.Aceptaciones.size() > 0) {
            Intent iaceptaciones = new Intent(DocActivity.this, AceptacionesActivity.class);
            iaceptaciones.putExtra("Perfil", this.perfil.serializar());
            iaceptaciones.putExtra("Firma", this.firma.serializar());
            mStartForResultAceptaciones.launch(iaceptaciones);
        } else {
            trasAceptaciones(new HashMap<SignatureAceptacion, Boolean>());
        }
    }

    /**
     * A signature with manual coordinates starts the page chooser at position 0; otherwise stroke
     * capture starts directly.
     */
    public void trasAceptaciones(HashMap<SignatureAceptacion, Boolean> aceptaciones){
        this.aceptaciones = aceptaciones;

        if (this.firma.CoordenadasManuales > 0){
            Intent paginas = new Intent(DocActivity.this, PagesActivity.class);
            paginas.putExtra("Pages", this.documento.Paginas);
            paginas.putExtra("Position", 0);
            mStartForResultPages.launch(paginas);
        } else {
            iniciarRecogidaFirma();
        }
    }

    /**
     * Called once per manual coordinate. With CoordenadasManuales 2, position 0 stores its pages
     * and opens the chooser for position 1, and position 1 meets the limit and ends the loop. The
     * recipients screen is reached only from here, and only when the visor enables mail sending
     * and the signature's notification address is not locked.
     */
    public void trasElegirPaginas(ArrayList<Integer> paginas, Integer position) {
        // Positions arrive in order 0, 1, 2 and so on, so each list is inserted at the current end
        // of posicionesManuales.
        this.posicionesManuales.add(position, paginas);
        if (position >= this.firma.CoordenadasManuales - 1) {
            if (this.visor.BotonEnviarCorreoEstado && !this.firma.FirmNotificacionEmailBloqueado) {
                Intent intentDestinatarios = new Intent(DocActivity.this, DestinatariosMailActivity.class);
                intentDestinatarios.putExtra("Destinatarios", this.destinatariosCorreo);
                mStartForResultDestinatariosCorreo.launch(intentDestinatarios);
            } else {
                iniciarRecogidaFirma();
            }
        } else {
            Intent igetPages = new Intent(this, PagesActivity.class);
            igetPages.putExtra("Pages", this.documento.Paginas);
            igetPages.putExtra("Position", position + 1);
            mStartForResultPages.launch(igetPages);
        }
    }

    /**
     * Replaces the recipients taken from the signature with those typed by the user, then starts
     * capture.
     */
    public void trasElegirDestinatariosCorreo(String destinatarios){
        this.destinatariosCorreo = destinatarios;
        iniciarRecogidaFirma();
    }

    /**
     * Clears every value of the signing flow; called on any cancelled step and after a signature
     * has been applied.
     */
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

    /**
     * Hides the capture pad, drops its view and recomputes the sign button; only a cancel also
     * clears the flow state.
     */
    public void detenerRecogidaFirma(Boolean cancel) {
        this.laySignaturePreviewContainer.setVisibility(View.GONE);
        this.laySignaturePreview.removeAllViews();
        actualizarVisibilidadBotonFirmar();

        if (cancel)
            limpiarDatosFirma();
    }

    /**
     * Builds a fresh capture view for each attempt; removing earlier views first keeps retries
     * from stacking pads.
     */
    private void iniciarRecogidaFirma(){
        this.laySignaturePreviewContainer.setVisibility(View.VISIBLE);
        this.layBotonFirmar.setVisibility(View.GONE);
        this.laySignaturePreview.removeAllViews();
        final GradiantCaptureSignature gradiantCaptureSignature = new GradiantCaptureSignature(getApplicationContext());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Stroke width is the signature's thickness scaled by the screen's horizontal dpi over the
        // 160 dpi baseline. For example thickness 2 on a 320 dpi screen gives 2 × 2 = 4 pixels.
        Integer inkWidth = Math.round(Float.parseFloat(String.valueOf(this.firma.FirmTrazoGrosor)) * (dm.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for other strings.
        gradiantCaptureSignature.setSignatureInking(Color.parseColor(this.firma.FirmTrazoColorWeb), inkWidth);
        this.laySignaturePreview.addView(gradiantCaptureSignature);
        gradiantCaptureSignature.setEventListener(new ISignatureCaptureListener() {
            @Override
            public void onSignatureStarted() {
            }

            @Override
            public void onSignatureReady() {
            }

            @Override
            public void onSignatureFinished(final RawSignature rawSignature) {
                // A null or empty capture opens no dialog, so the pad simply stays open for
                // another attempt.
                if (rawSignature != null && !rawSignature.empty()) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(DocActivity.this, R.style.CustomAlertDialog).create();
                    alertDialog.setTitle("Firma trazada");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Se ha capturado la firma correctamente.\nSi la firma no es correcta, puede intentar trazarla de nuevo.");
                    alertDialog.setButton(AlertDialog.BUTTON1, "Aplicar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The pad is drawn into an ARGB_8888 bitmap of its current size before
                            // detenerRecogidaFirma removes it from the layout.
                            Bitmap b = Bitmap.createBitmap(gradiantCaptureSignature.getWidth(), gradiantCaptureSignature.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(b);
                            gradiantCaptureSignature.draw(canvas);

                            dialog.dismiss();
                            // Passing false keeps firma and the field values, which aplicarFirma
                            // still needs; aplicarFirma clears them itself when it finishes.
                            detenerRecogidaFirma(false);
                            aplicarFirma(rawSignature, b);
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON3, "Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancelar drops the whole flow, so signing starts again from the
                            // picker.
                            detenerRecogidaFirma(true);
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON2, "Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Reintentar keeps the chosen signature and its data and only opens a
                            // new, empty pad.
                            detenerRecogidaFirma(false);
                            iniciarRecogidaFirma();
                        }
                    });

                    // AlertDialog.getButton returns the button only once the dialog is shown, so
                    // the Cancelar color is set in the show listener.
                    alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            Button b = alertDialog.getButton(AlertDialog.BUTTON3 );
                            b.setTextColor(getResources().getColor(R.color.signLI));
                            b.invalidate();
                        }
                    });

                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Derives the biometric feature sets from the raw strokes and writes one file of each kind,
     * named after firma.Identificador, into the document's output folder. Each file is deleted
     * first, so applying the same signature again replaces its files. Any exception hides the
     * progress and shows a toast; files written before it stay in the folder.
     */
    public void aplicarFirma(RawSignature rawSignature, Bitmap b){
        ProgressDialogHelper.mostrarCarga(self, "Por favor, espere...");

        File carpetaFirmas = SignatureStorage.ObtenerRutaOutDescomprimidoDocumento(this, this.idVisor, this.idPerfil, this.documento.Id);

        try {
            // Preprocessing turns the raw strokes into a signature from which both the raw and the
            // normalized feature sets are read.
            Signature sig = SignaturePreprocessor.getSignatureFromRawSignature(rawSignature);
            FeaturesSet rawFeaturesSet = sig.getRawFeaturesSet();
            FeaturesSet normFeaturesSet = sig.getNormFeaturesSet();
            BiometricData bdat = new BiometricData();
            bdat.rawSignature = rawSignature;
            bdat.signature = sig;
            bdat.rawSignatureFeatureSet = rawFeaturesSet;
            bdat.normSignatureFeatureSet = normFeaturesSet;

            if (!carpetaFirmas.exists())
                carpetaFirmas.mkdirs();

            // Información del firmante
            String nombreXMLInfoAsignacion = carpetaFirmas.getPath() + File.separator + this.firma.Identificador + ".xml";
            File archivoInfoAsignadoAnterior = new File(nombreXMLInfoAsignacion);
            if (archivoInfoAsignadoAnterior.exists())
                archivoInfoAsignadoAnterior.delete();

            File archivoInfoAsignado = new File(nombreXMLInfoAsignacion);
            archivoInfoAsignado.createNewFile();

            InfoAsignacion infoAsignacion = InfoAsignacion.fromStrings(this.campoFirmante, this.campoRazon, this.campoLocalizacion, this.campoInformacion);
            infoAsignacion.FirmNotificacionEmail = this.destinatariosCorreo;

            // Simple XML's Persister serializes the annotated object to the file that was just
            // created.
            Serializer serializer = new Persister();
            serializer.write(infoAsignacion, archivoInfoAsignado);

            // Firma
            String nombreXMLFirma = carpetaFirmas.getPath() + File.separator + "F_" + this.firma.Identificador + ".xml";
            File archivoFirmaAnterior = new File(nombreXMLFirma);
            if (archivoFirmaAnterior.exists())
                archivoFirmaAnterior.delete();

            File archivoFirma = new File(nombreXMLFirma);
            archivoFirma.createNewFile();
            Serializer serializerFirma = new Persister();
            serializerFirma.write(bdat, archivoFirma);

            // Aceptaciones
            String nombreAceptaciones = carpetaFirmas.getPath() + File.separator + "A_" +  this.firma.Identificador + ".xml";
            File archivoAceptacionesAnterior = new File(nombreAceptaciones);
            if (archivoAceptacionesAnterior.exists())
                archivoAceptacionesAnterior.delete();

            File archivoAceptaciones = new File(nombreAceptaciones);
            archivoAceptaciones.createNewFile();
            Serializer serializerAceptaciones = new Persister();
            InfoAceptaciones infoAceptaciones = InfoAceptaciones.fromHashMap(aceptaciones);
            serializerAceptaciones.write(infoAceptaciones, archivoAceptaciones);

            // Información del SDK
            String nombreXMLLicencia = carpetaFirmas.getPath() + File.separator + "sdk.xml";
            File archivoLicenciaAnterior = new File(nombreXMLLicencia);
            if (archivoLicenciaAnterior.exists())
                archivoLicenciaAnterior.delete();

            File archivoLicencia = new File(nombreXMLLicencia);
            archivoLicencia.createNewFile();
            Serializer serializerLicencia = new Persister();
            SdkInfo infoLicencia = SdkInfo.getSdkInfo();
            serializerLicencia.write(infoLicencia, archivoLicencia);

            // Imagen firma
            String nombreImagenFirma = carpetaFirmas.getPath() + File.separator + "I_" + this.firma.Identificador + ".png";
            File imagenFirma = new File(nombreImagenFirma);
            if (imagenFirma.exists())
                imagenFirma.delete();

            FileOutputStream fileOutputStream = new FileOutputStream(imagenFirma);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();

            // Páginas manuales
            String nombreXMLPaginasManuales = carpetaFirmas.getPath() + File.separator + "P_" + this.firma.Identificador + ".txt";
            File archivoPaginasManualesAnterior = new File(nombreXMLPaginasManuales);
            if (archivoPaginasManualesAnterior.exists())
                archivoPaginasManualesAnterior.delete();

            // Páginas manuales texto
            File archivoPaginasManuales = new File(nombreXMLPaginasManuales);
            archivoPaginasManuales.createNewFile();

            // For two coordinates with pages 1 and 2, then page 3, this gives [[1,2],[3]]; a
            // signature without manual coordinates gives [].
            String jsonPosicionesManuales = new Gson().toJson(posicionesManuales);

            // A failure writing the page file is only logged and does not stop the apply step.
            try (FileOutputStream stream = new FileOutputStream(archivoPaginasManuales)) {
                stream.write(jsonPosicionesManuales.getBytes());
            } catch (IOException e) {
                Log.e("Exception", "Error during pages info writing: " + e.toString());
            }

            // Refreshing after the files exist lets both counters include the signature just
            // applied.
            actualizarVisibilidadBotonSubir();
            actualizarVisibilidadBotonFirmar();
            ProgressDialogHelper.ocultarCarga();
            detenerRecogidaFirma(true);

            // When the visor moves a document on its last signature and every signature is
            // applied, the upload starts by pressing the upload button, reusing its online and
            // offline handling.
            if (this.visor.UltimaFirmaMoverDocumentoSalida && this.documento.todoFirmado(this.self, this.idVisor, this.perfil)){
                this.abButtonUpload.performClick();
            }
        } catch (Exception e){
            ProgressDialogHelper.ocultarCarga();
            Toast.makeText(this, "Ha ocurrido un error durante la aplicación de la firma.\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Deletes any earlier archive and zips the top-level files of the output folder into it, then
     * sends the archive as base64 with its MD5. On success the document is removed from the
     * profile's stored list and its local folder is deleted; on failure it is marked pending
     * upload.
     */
    public void subir(){
        final SignatureWS sws = WSInstances.getSignature(this.self);
        ProgressDialogHelper.mostrarCarga(self, "Comprimiendo archivos...");

        Config c = ConfigManager.getConfig(this.self);

        File carpetaOut = SignatureStorage.ObtenerRutaOutDescomprimidoDocumento(this.self, this.idVisor, this.idPerfil, this.documento.Id);
        File archivoOut = SignatureStorage.ObtenerRutaOutDocumento(this.self, this.idVisor, this.idPerfil, this.documento.Id);
        if (archivoOut.exists())
            archivoOut.delete();

        // Zipping happens only when the output folder has at least one file.
        if (carpetaOut.listFiles().length > 0){
            try{
                // zip4j appends each file to the archive with default parameters.
                ZipFile zipFile = new ZipFile(archivoOut);
                ZipParameters zipParamethers = new ZipParameters();

                File[] files = carpetaOut.listFiles();
                for (File f : files) {
                    zipFile.addFile(f, zipParamethers);
                }
            } catch (Exception e){
                // A partial archive is not sent; the document stays pending for a later upload.
                ProgressDialogHelper.ocultarCarga();
                documento.marcarPendienteDeSubir(self, idVisor, idPerfil);
                Toast.makeText(this, "Ha ocurrido un error durante la compresión de los archivos.\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Content and checksum are both computed from the same archive file.
        String docb64 = FileSystemHelper.File2B64(archivoOut);
        String docmd5 = FileSystemHelper.File2MD5(archivoOut);

        // Salida
        sws.DocumentoSubir(c.UserId, String.valueOf(this.idPerfil), String.valueOf(this.documento.Id), docb64, docmd5, new SignatureWS.DocumentoSubirCallback() {
            @Override
            public void done(Boolean subido) {
                if (subido) {
                    ProgressDialogHelper.actualizarCarga(self, "Eliminando datos locales...");
                    // The stored map links each profile id to its document ids; removing this
                    // document and saving the map takes it out of the profile's local list.
                    HashMap<Integer, ArrayList<Integer>> relaciones = LocalRepository.obtenerRelacionesDocumentosPerfil(self);
                    ArrayList<Integer> documentosPerfil = relaciones.get(idPerfil);
                    documentosPerfil.remove(documento.Id);
                    relaciones.put(idPerfil, documentosPerfil);
                    LocalRepository.establecerRelacionesDocumentosPerfil(self, relaciones);
                    // Deletes the document's whole local folder after the relation is saved.
                    FileSystemHelper.removeDirectory(SignatureStorage.ObtenerRutaDocumento(self, idVisor, idPerfil, documento.Id));

                    ProgressDialogHelper.ocultarCarga();
                    final AlertDialog alertDialog = new AlertDialog.Builder(DocActivity.this, R.style.CustomAlertDialog).create();
                    alertDialog.setTitle("Documento subido");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("El documento y sus firmas han sido subidos correctamente.");
                    alertDialog.setButton(AlertDialog.BUTTON1, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            atras();
                        }
                    });
                    alertDialog.show();
                } else {
                    // A refused upload leaves the local files untouched and only sets the pending
                    // mark, so the same files can be sent later.
                    ProgressDialogHelper.ocultarCarga();
                    documento.marcarPendienteDeSubir(self, idVisor, idPerfil);

                    final AlertDialog alertDialog = new AlertDialog.Builder(DocActivity.this, R.style.CustomAlertDialog).create();
                    alertDialog.setTitle("No subido");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Ha ocurrido un problema al tratar de subir el documento y este no ha podido ser subido.\nEl documento ha sido marcado como pendiente de subir y se subirá cuando sea posible de forma automática.");
                    alertDialog.setButton(AlertDialog.BUTTON1, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });
    }

    //region Listeners

    @Override
    public void loadComplete(int nbPages) { }

    @Override
    public void onPageChanged(int page, int pageCount) { }

    //endregion

    //region Intents

    ActivityResultLauncher<Intent> mStartForResultFirma = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Continues with the chosen signature only on RESULT_OK with a Firma extra; any
                // other result clears the flow.
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        SignatureFirma selectedFirma;
                        Intent iin = result.getData();

                        if (iin.hasExtra("Firma")) {
                            selectedFirma = SignatureFirma.deserializar(iin.getStringExtra("Firma"));
                            trasElegirFirma(selectedFirma);
                        } else {
                            limpiarDatosFirma();
                        }
                    } else {
                        limpiarDatosFirma();
                    }
                }
            });

    /**
     * Launchers are registered as field initializers, so registration runs while the activity is
     * constructed, before it starts, as the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> mStartForResultCampos = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Signer and reason fall back to the signature's defaults and location and
                    // information to empty strings when the fields screen returns no value for
                    // them.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent iin = result.getData();
                        String strFirmante = firma.FirmFirmante;
                        String strRazon = firma.FirmRazon;
                        String strLocalizacion = "";
                        String strInformacion = "";

                        if (iin.hasExtra("FirmFirmante"))
                            strFirmante = iin.getStringExtra("FirmFirmante");

                        if (iin.hasExtra("FirmRazon"))
                            strRazon = iin.getStringExtra("FirmRazon");

                        if (iin.hasExtra("FirmLocalizacion"))
                            strLocalizacion = iin.getStringExtra("FirmLocalizacion");

                        if (iin.hasExtra("FirmInformacion"))
                            strInformacion = iin.getStringExtra("FirmInformacion");

                        trasIntroducirCampos(strFirmante, strRazon, strLocalizacion, strInformacion);
                    } else {
                        limpiarDatosFirma();
                    }
                }
            });

    ActivityResultLauncher<Intent> mStartForResultAceptaciones = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Acceptance answers arrive as a JSON map read with Gson; a missing extra
                    // continues with an empty map.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent iin = result.getData();
                        HashMap<SignatureAceptacion, Boolean> retornado = new HashMap<>();

                        if (iin.hasExtra("Aceptaciones")) {
                            Type type = new TypeToken<HashMap<SignatureAceptacion, Boolean>>(){}.getType();
                            retornado = new Gson().fromJson(iin.getStringExtra("Aceptaciones"), type);
                        }

                        trasAceptaciones(retornado);
                    } else {
                        limpiarDatosFirma();
                    }
                }
            });

    ActivityResultLauncher<Intent> mStartForResultPages = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A result without Position is treated as coordinate 0, and one without Pages
                    // stores an empty page list.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent iin = result.getData();
                        ArrayList<Integer> paginas = new ArrayList<>();
                        Integer posicion = 0;

                        if (iin.hasExtra("Pages")) {
                            Type tOpciones = new TypeToken<ArrayList<Integer>>(){}.getType();
                            paginas = new Gson().fromJson(iin.getStringExtra("Pages"), tOpciones);
                        }

                        if (iin.hasExtra("Position")) {
                            posicion = iin.getIntExtra("Position", 0);
                        }

                        trasElegirPaginas(paginas, posicion);
                    } else {
                        limpiarDatosFirma();
                    }
                }
            });

    ActivityResultLauncher<Intent> mStartForResultDestinatariosCorreo = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A missing Destinatarios extra continues with no recipients, replacing those
                    // taken from the signature.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent iin = result.getData();
                        String destinatarios = "";

                        if (iin.hasExtra("Destinatarios"))
                            destinatarios = iin.getStringExtra("Destinatarios");

                        trasElegirDestinatariosCorreo(destinatarios);
                    } else {
                        limpiarDatosFirma();
                    }
                }
            });

    //endregion
}
