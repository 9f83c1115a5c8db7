/*
 * Activates this device's licence: it shows the stored serial number split into four
 * read-only-style fields, collects a three-part client id and a device name, then runs a chain of
 * asynchronous LicenseWS calls started from each previous callback. The chain checks that the
 * client exists and whether this serial is already activated; if not, it checks the remaining
 * activations and then calls DispositivoActivar. On success Active, ClientId and ServiceURL are
 * written through ConfigManager, and the success dialog's OK opens LoginActivity and closes this
 * screen. The progress dialog is shown once before the first call, and each branch that ends the
 * chain hides it before showing its alert.
 */
package es.pelladex.signature.dfsignature.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.helpers.ProgressDialogHelper;
import es.pelladex.signature.dfsignature.ws.LicenseWS;
import es.pelladex.signature.dfsignature.ws.WSInstances;

import java.lang.reflect.Field;

public class LicenseActivity extends AppCompatActivity {

    EditText numSerieA = null;
    EditText numSerieB = null;
    EditText numSerieC = null;
    EditText numSerieD = null;
    EditText idClienteA = null;
    EditText idClienteB = null;
    EditText idClienteC = null;
    EditText txtNombreDispositivo = null;
    Button btnAceptar = null;
    /**
     * Activity reference used as the context for ConfigManager, WSInstances and the progress
     * dialog inside the nested callbacks.
     */
    Activity self = null;

    /**
     * Returns "A-B-C" only when all three parts have text, otherwise ""; e.g. "12","34","56" gives
     * "12-34-56", while "12","","56" gives "". Text is not trimmed, so a part of only spaces
     * counts as filled.
     */
    public String ObtenerIdClienteInsertado() {
        if (idClienteA.getText().toString().isEmpty() ||
                idClienteB.getText().toString().isEmpty() ||
                idClienteC.getText().toString().isEmpty()) {

            return "";
        } else {
            return idClienteA.getText().toString() +
                    "-" +
                    idClienteB.getText().toString() +
                    "-" +
                    idClienteC.getText().toString();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        self = this;
        // Inicializar UI
        numSerieA = (EditText)findViewById(R.id.txtNumeroSerieA);
        numSerieB = (EditText)findViewById(R.id.txtNumeroSerieB);
        numSerieC = (EditText)findViewById(R.id.txtNumeroSerieC);
        numSerieD = (EditText)findViewById(R.id.txtNumeroSerieD);

        idClienteA = (EditText)findViewById(R.id.txtIdentificadorClienteA);
        idClienteB = (EditText)findViewById(R.id.txtIdentificadorClienteB);
        idClienteC = (EditText)findViewById(R.id.txtIdentificadorClienteC);

        txtNombreDispositivo = (EditText)findViewById(R.id.txtNombreDispositivo);

        btnAceptar = (Button)findViewById(R.id.btnOK);

        // Obtener y procesar número de serie
        String serial = ConfigManager.getConfig(self).SerialNum;
        // The stored serial must have at least four '-'-separated parts, since parts 0 to 3 are
        // read directly; any parts beyond the fourth are not shown.
        String[] partesSerie = serial.split("-");
        numSerieA.setText(partesSerie[0]);
        numSerieB.setText(partesSerie[1]);
        numSerieC.setText(partesSerie[2]);
        numSerieD.setText(partesSerie[3]);

        // Fallback name kept if reading Build throws; otherwise the model alone, or "BRAND MODEL"
        // when the brand is non-empty.
        String nombreDispositivo = "Dispositivo Android";
        try {
            nombreDispositivo = android.os.Build.MODEL;
            if (android.os.Build.BRAND != null && !android.os.Build.BRAND.equals("")) {
                nombreDispositivo = android.os.Build.BRAND + " " + android.os.Build.MODEL;
            }
        } catch (Exception ex) {

        }
        // Setting both hint and text means that if the user clears the field the suggestion still
        // shows, and the activation step falls back to the same Build-derived name.
        txtNombreDispositivo.setHint(nombreDispositivo);
        txtNombreDispositivo.setText(nombreDispositivo);

        idClienteC.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The Go action on the last client-id field submits the form like pressing accept;
                // returning false leaves the event unconsumed.
                if(i == EditorInfo.IME_ACTION_GO){
                    btnAceptar.performClick();
                }

                return false;
            }
        });
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Validar el identificador de cliente
                final String idCliente = ObtenerIdClienteInsertado();

                // An incomplete client id is rejected locally, before the progress dialog or any
                // network call.
                if (idCliente.isEmpty()) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            LicenseActivity.this, R.style.CustomAlertDialog).create();

                    alertDialog.setTitle("Sin identificador de cliente");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("No se ha proporcionado un identificador de cliente válido.\n" +
                            "Comprueba tu identificador de cliente e intentalo de nuevo.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Hiding the alert leaves the user on the form to correct the
                                    // id and try again.
                                    alertDialog.hide();
                                }
                            });
                    alertDialog.show();
                } else {
                    // Comprobar que el cliente existe
                    ProgressDialogHelper.mostrarCarga(self, "Comprobando cliente...");
                    WSInstances.getLicenses(self).ClienteExiste(idCliente, new LicenseWS.ClienteExisteCallback() {
                        @Override
                        public void done(Boolean existeCliente) {
                            // Unknown client: the chain stops here and nothing is written to the
                            // configuration.
                            if (!existeCliente) {
                                ProgressDialogHelper.ocultarCarga();
                                final AlertDialog alertDialog = new AlertDialog.Builder(
                                        LicenseActivity.this, R.style.CustomAlertDialog).create();

                                alertDialog.setTitle("Cliente inválido");
                                alertDialog.setCancelable(false);
                                alertDialog.setMessage("No se ha encontrado ningún cliente con el identificador proporcionado.\n" +
                                        "Comprueba tu identificador de cliente e intentalo de nuevo.");
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.hide();
                                            }
                                        });
                                alertDialog.show();
                            } else {
                                // Comprobar si el dispositivo ya está activado
                                WSInstances.getLicenses(self).DispositivoEstaActivado(idCliente,
                                        ConfigManager.getConfig(self).SerialNum,
                                        new LicenseWS.DispositivoEstaActivadoCallback() {
                                            @Override
                                            public void done(Boolean activado) {
                                                // Not yet activated: the remaining activations are
                                                // checked first so no activation is attempted when
                                                // none are left.
                                                if (!activado) {
                                                    WSInstances.getLicenses(self).ClienteActivacionesRestantes(idCliente,
                                                            ConfigManager.getConfig(self).SerialNum,
                                                            new LicenseWS.ClienteActivacionesRestantesCallback() {
                                                                @Override
                                                                public void done(Boolean existe, int activacionesRestantes) {
                                                                    // existe false means the server could not report a
                                                                    // count, which is treated as a failure separate from
                                                                    // having zero left.
                                                                    if (!existe) {
                                                                        ProgressDialogHelper.ocultarCarga();
                                                                        final AlertDialog alertDialog = new AlertDialog.Builder(
                                                                                LicenseActivity.this, R.style.CustomAlertDialog).create();

                                                                        alertDialog.setTitle("Sin activaciones");
                                                                        alertDialog.setCancelable(false);
                                                                        alertDialog.setMessage("No se ha podido determinar el número de activaciones restantes para su cliente.\n" +
                                                                                "Comprueba tu identificador de cliente e intentalo de nuevo.");
                                                                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                                                                new DialogInterface.OnClickListener() {
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        alertDialog.hide();
                                                                                    }
                                                                                });
                                                                        alertDialog.show();
                                                                    } else if (activacionesRestantes <= 0) {
                                                                        // Reached when the count is known but not positive;
                                                                        // e.g. 0 stops here, while 1 goes on to activation.
                                                                        ProgressDialogHelper.ocultarCarga();
                                                                        final AlertDialog alertDialog = new AlertDialog.Builder(
                                                                                LicenseActivity.this, R.style.CustomAlertDialog).create();

                                                                        alertDialog.setTitle("Sin activaciones");
                                                                        alertDialog.setCancelable(false);
                                                                        alertDialog.setMessage("No dispones de activaciones restantes para su cliente.\n" +
                                                                                "Desactiva otros dispositivos o contrata más activaciones e intentalo de nuevo.");
                                                                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                                                                new DialogInterface.OnClickListener() {
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        alertDialog.hide();
                                                                                    }
                                                                                });
                                                                        alertDialog.show();
                                                                    } else {

                                                                        // An empty name field falls back to the
                                                                        // Build-derived name, e.g. "Google Pixel", or just
                                                                        // the model when the brand is empty.
                                                                        String nombreDispositivoActivar = txtNombreDispositivo.getText().toString();
                                                                        if (nombreDispositivoActivar.isEmpty()) {
                                                                            nombreDispositivoActivar = android.os.Build.MODEL; // e.g. Pixel
                                                                            if (android.os.Build.BRAND != null && !android.os.Build.BRAND.equals("")) {
                                                                                nombreDispositivoActivar = android.os.Build.BRAND + " " + android.os.Build.MODEL; // e.g. Google Pixel
                                                                            }
                                                                        }

                                                                        // Picks the public VERSION_CODES field at index
                                                                        // SDK_INT + 1 and uses its name; e.g. SDK_INT 30
                                                                        // reads index 31. Any exception, including an index
                                                                        // past the end, leaves "Indeterminado".
                                                                        Field[] fields = android.os.Build.VERSION_CODES.class.getFields();
                                                                        String codeName = "Indeterminado";
                                                                        try {
                                                                            codeName = fields[android.os.Build.VERSION.SDK_INT + 1].getName();
                                                                        } catch(Throwable ex) {
                                                                            codeName = "Indeterminado";
                                                                        }
                                                                        // When no name was found the fallback text is "Build
                                                                        // " plus SDK_INT + 1; e.g. SDK_INT 30 gives "Build
                                                                        // 31".
                                                                        if(codeName.equals("Indeterminado")){
                                                                            try{
                                                                                codeName = "Build " + String.valueOf(android.os.Build.VERSION.SDK_INT + 1);
                                                                            }catch(Throwable ex){
                                                                                codeName = "Indeterminado";
                                                                            }
                                                                        }
                                                                        // Sends the client id, the stored serial, the device
                                                                        // name and the version label to register this
                                                                        // device.
                                                                        WSInstances.getLicenses(self).DispositivoActivar(idCliente,
                                                                                ConfigManager.getConfig(self).SerialNum,
                                                                                nombreDispositivoActivar,
                                                                                codeName,
                                                                                new LicenseWS.DispositivoActivarCallback() {
                                                                                    @Override
                                                                                    public void done(Boolean activado, int activacionesRestantes) {

                                                                                        // Both null and false count as failure; the early
                                                                                        // return leaves the saved configuration unchanged.
                                                                                        if (activado == null || !activado) {
                                                                                            ProgressDialogHelper.ocultarCarga();
                                                                                            final AlertDialog alertDialog = new AlertDialog.Builder(
                                                                                                    LicenseActivity.this, R.style.CustomAlertDialog).create();

                                                                                            alertDialog.setTitle("Dispositivo no activado");
                                                                                            alertDialog.setCancelable(false);
                                                                                            alertDialog.setMessage("No se ha podido activar el dispositivo.\n" +
                                                                                                    "Comprueba tu identificador de cliente e intentalo de nuevo.");
                                                                                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                                                                                    new DialogInterface.OnClickListener() {
                                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                                            alertDialog.hide();
                                                                                                        }
                                                                                                    });
                                                                                            alertDialog.show();
                                                                                            return;
                                                                                        }

                                                                                        // Active and ClientId are saved before the service
                                                                                        // URL is requested, so they persist even if the
                                                                                        // ClienteUriObtener callback does not run.
                                                                                        Config config = ConfigManager.getConfig(self);
                                                                                        config.Active = true;
                                                                                        config.ClientId = idCliente;

                                                                                        ConfigManager.saveConfig(self, config);

                                                                                        WSInstances.getLicenses(self).ClienteUriObtener(idCliente, new LicenseWS.ClienteUriObtenerCallback() {
                                                                                            @Override
                                                                                            public void done(String serviceUrl) {
                                                                                                // The configuration is loaded again rather than
                                                                                                // reusing the earlier object, and only ServiceURL is
                                                                                                // changed before saving.
                                                                                                Config config =
                                                                                                        ConfigManager.getConfig(self);
                                                                                                config.ServiceURL = serviceUrl;
                                                                                                ConfigManager.saveConfig(self, config);
                                                                                                ProgressDialogHelper.ocultarCarga();

                                                                                                final AlertDialog alertDialog = new AlertDialog.Builder(
                                                                                                        LicenseActivity.this,R.style.CustomAlertDialog).create();

                                                                                                alertDialog.setTitle("Dispositivo activado");
                                                                                                alertDialog.setCancelable(false);
                                                                                                // This count comes from DispositivoActivar's
                                                                                                // callback, whose parameter shadows the one from
                                                                                                // ClienteActivacionesRestantes.
                                                                                                alertDialog.setMessage("Tu dispositivo ha sido activado correctamente.\n" +
                                                                                                        "Dispones de " + String.valueOf(activacionesRestantes) + " activaciones restantes.");
                                                                                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                                                                                        new DialogInterface.OnClickListener() {
                                                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                                                alertDialog.hide();
                                                                                                                // Finishing after starting LoginActivity keeps this
                                                                                                                // screen out of the back stack once the device is
                                                                                                                // active.
                                                                                                                startActivity(new Intent(LicenseActivity.this,LoginActivity.class));
                                                                                                                finish();
                                                                                                            }
                                                                                                        });
                                                                                                alertDialog.show();
                                                                                            }
                                                                                        });

                                                                                    }
                                                                                });


                                                                    }
                                                                }
                                                            });
                                                } else {
                                                    // Ya está activado, actualizar la url de servicio
                                                    WSInstances.getLicenses(self).ClienteUriObtener(idCliente, new LicenseWS.ClienteUriObtenerCallback() {
                                                        @Override
                                                        public void done(String serviceUrl) {
                                                            // Already-activated path: ServiceURL, Active and
                                                            // ClientId are set together and saved once, with no
                                                            // activation or count request.
                                                            Config config =
                                                                    ConfigManager.getConfig(self);
                                                            config.ServiceURL = serviceUrl;
                                                            config.Active = true;
                                                            config.ClientId = idCliente;
                                                            ConfigManager.saveConfig(self, config);
                                                            ProgressDialogHelper.ocultarCarga();

                                                            final AlertDialog alertDialog = new AlertDialog.Builder(
                                                                    LicenseActivity.this,R.style.CustomAlertDialog).create();

                                                            alertDialog.setTitle("Dispositivo activado");
                                                            alertDialog.setCancelable(false);
                                                            // No remaining-activations figure is shown here
                                                            // because this path never asks for one.
                                                            alertDialog.setMessage("Tu dispositivo ha sido activado correctamente.");
                                                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            alertDialog.hide();
                                                                            // Same exit as a fresh activation: open
                                                                            // LoginActivity and close this screen.
                                                                            startActivity(new Intent(LicenseActivity.this,LoginActivity.class));
                                                                            finish();
                                                                        }
                                                                    });
                                                            alertDialog.show();
                                                        }
                                                    });
                                                }

                                            }
                                        });
                            }
                        }
                    });
                }
            }
        });
    }
}
