/*
 * Runs the sign-in screen, and from it the device deactivation. On creation it disables the OK
 * button and asks the signature web service whether it is reachable. Only a positive answer
 * enables login. Any other outcome offers either a restart through SplashActivity or deactivation.
 * doLogin sends the user name and pin and, on a positive user id, stores the user in the saved
 * Config and moves on to VisoresActivity. desactivarDispositivo chains several asynchronous
 * license-service calls, then clears the stored session fields and local storage. It finally
 * restarts at SplashActivity. All callbacks reach the activity through the shared self field.
 */
package es.pelladex.signature.dfsignature.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.filesystem.LocalRepository;
import es.pelladex.signature.dfsignature.filesystem.SignatureSincronizador;
import es.pelladex.signature.dfsignature.helpers.ProgressDialogHelper;
import es.pelladex.signature.dfsignature.ws.LicenseWS;
import es.pelladex.signature.dfsignature.ws.SignatureWS;
import es.pelladex.signature.dfsignature.ws.WSInstances;
import es.pelladex.signature.dfsignature.ws.WebServiceAvailableTask;

public class LoginActivity extends AppCompatActivity {
    EditText txtUsuario = null;
    EditText txtPin = null;
    Button btnOk = null;
    AppCompatTextView btnDesactivar = null;

    AppCompatImageView abButtonInfo = null;

    /**
     * Holds this activity so the anonymous listeners and callbacks can pass it to helpers. It is
     * assigned in onCreate before comprobarConexion runs, because that method reads it at once.
     */
    Activity self = null;

    /**
     * Shows a loading indicator, then asks the signature service for availability; each callback
     * hides the indicator before acting. Only a true result enables btnOk. A false result or an
     * exception shows a non-cancelable dialog, so the user must pick retry or deactivate.
     */
    private void comprobarConexion()
    {
        ProgressDialogHelper.mostrarCarga(self, "Comprobando disponiblidad del servicio web...");

        WSInstances.getSignature(self).checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
            @Override
            public void onSuccess(Boolean isAvailable)
            {
                ProgressDialogHelper.ocultarCarga();
                if (!isAvailable) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this, R.style.CustomAlertDialog).create();
                    alertDialog.setTitle("Sin conexión");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("No se ha podido establecer la conexión contra el servicio web necesaria para el inicio de sesión.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Reintentar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.hide();
                            // Retry does not re-run the check in place: it starts SplashActivity
                            // and finishes this screen, so the whole start-up sequence runs again.
                            startActivity(new Intent(LoginActivity.this, SplashActivity.class));
                            finish();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Desactivar dispositivo", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.hide();
                            // Deactivation is offered here because without the service the user
                            // cannot log in and would otherwise be stuck on this screen.
                            desactivarDispositivo();
                        }
                    });
                    alertDialog.show();
                } else {
                    // This is the only place the OK button is enabled, so a login request can
                    // never be sent before the service has answered as available.
                    btnOk.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Exception e) {
                ProgressDialogHelper.ocultarCarga();
                final AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this, R.style.CustomAlertDialog).create();
                alertDialog.setTitle("Sin conexión");
                alertDialog.setCancelable(false);
                // Same dialog as the unavailable case, but the exception message is appended so
                // the user sees why the check failed.
                alertDialog.setMessage("No se ha podido establecer la conexión contra el servicio web necesaria para el inicio de sesión.\nSe ha recibido el siguiente error: " + e.getMessage());
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Reintentar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.hide();
                        startActivity(new Intent(LoginActivity.this, SplashActivity.class));
                        finish();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Desactivar dispositivo", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.hide();
                        desactivarDispositivo();
                    }
                });
                alertDialog.show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtUsuario = findViewById(R.id.txtUsuario);
        txtPin = findViewById(R.id.txtPin);
        btnOk = findViewById(R.id.btnOK);
        btnDesactivar = findViewById(R.id.abButtonDesactivar);

        // Kept disabled until comprobarConexion confirms the service is reachable; pressing OK
        // earlier would send credentials to a service that may not answer.
        btnOk.setEnabled(false);

        // Must be set before comprobarConexion, which passes self to the loading helper and the
        // web service lookup.
        self = this;

        comprobarConexion();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        btnDesactivar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                desactivarDispositivo();
            }
        });

        txtPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing the keyboard's Go action on the pin field goes through
                // btnOk.performClick, so it follows the same doLogin path as a tap. Returning
                // false leaves the event unconsumed for default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    btnOk.performClick();
                }
                return false;
            }
        });

        abButtonInfo = findViewById(R.id.abButtonInfo);
        abButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.CustomAlertDialog);

                // The content view is passed as parent only so the dialog layout's parameters
                // resolve. attachToRoot is false, so the view is not added to the screen; the
                // AlertDialog hosts it.
                ViewGroup viewGroup = findViewById(android.R.id.content);
                View dialogView = LayoutInflater.from(v.getContext()).inflate(R.layout.dialog_info, viewGroup, false);

                final ImageView btnClose = dialogView.findViewById(R.id.btnClose);
                final TextView txtInfoNumSerie = dialogView.findViewById(R.id.txtInfoNumSerie);
                final TextView txtInfoSrv = dialogView.findViewById(R.id.txtInfoSrv);
                final TextView txtInfoUser = dialogView.findViewById(R.id.txtInfoUser);
                final LinearLayout layInfoUser = dialogView.findViewById(R.id.layInfoUser);

                builder.setView(dialogView);
                builder.setCancelable(true);

                final AlertDialog alertDialog = builder.create();

                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    alertDialog.dismiss();
                }
                });

                // Config is read at click time, so the dialog shows the serial number and service
                // URL as currently saved. The user row is hidden on this screen.
                Config config = ConfigManager.getConfig(self);
                txtInfoNumSerie.setText(config.SerialNum);
                txtInfoSrv.setText(config.ServiceURL);

                layInfoUser.setVisibility(View.GONE);

                alertDialog.show();
            }
        });
    }

    private void doLogin()
    {
        // Reads both fields as typed; the strings are not trimmed, so a name of only spaces counts
        // as filled in.
        final String nombre = txtUsuario.getText().toString();
        final String pin = txtPin.getText().toString();

        // Both values must be non-empty before any request is made. Otherwise the "Faltan campos"
        // dialog explains what is missing and nothing is sent.
        if (!nombre.isEmpty() && !pin.isEmpty())
        {
            ProgressDialogHelper.mostrarCarga(self, "Comprobando credenciales...");

            WSInstances.getSignature(self).UsuarioIdentificadorObtener(nombre, pin, new SignatureWS.UsuarioIdentificadorObtenerCallback() {
                @Override
                public void done(Integer userId) {
                    ProgressDialogHelper.ocultarCarga();

                    // A user id greater than zero means the credentials were accepted. Zero or a
                    // negative value shows the "Credenciales inválidas" dialog and leaves the
                    // fields as they are so the user can correct them.
                    if (userId > 0) {
                        Config config = ConfigManager.getConfig(self);
                        // The id is stored as text and the name upper-cased; for example, id 42
                        // and name "abc" are saved as "42" and "ABC".
                        config.UserId = String.valueOf(userId);
                        config.UserName = nombre.toUpperCase();
                        // The updated Config is saved before leaving, so later screens that load
                        // it find the logged-in user.
                        ConfigManager.saveConfig(self, config);

                        startActivity(new Intent(LoginActivity.this, VisoresActivity.class));
                        // Finishing removes the login screen from the back stack, so Back from
                        // VisoresActivity does not return here.
                        finish();
                    }
                    else {
                        final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this, R.style.CustomAlertDialog).create();
                        dialog.setTitle("Credenciales inválidas");
                        dialog.setCancelable(false);
                        dialog.setMessage("No se ha podido iniciar sesión usando las credenciales que has proporcionado.\nVuelve a intentarlo tras revisar los datos introducidos.");
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int which) {
                                dialog.hide();
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }
        else {
            final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog).create();
            alertDialog.setTitle("Faltan campos");
            alertDialog.setCancelable(false);
            alertDialog.setMessage("No se han proporcionado un nombre de usuario y/o pin.\nVuelve a intentarlo tras revisar los datos introducidos.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int which) {
                    alertDialog.hide();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Asks for confirmation, then runs the deactivation chain. First CargarURL on the license
     * service, then its availability check, then DispositivoDesactivar with the saved client id
     * and serial number. Each step runs inside the previous step's callback, so they happen
     * strictly in that order. Cancelling re-runs comprobarConexion.
     */
    private void desactivarDispositivo()
    {
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog).create();
        alertDialog.setTitle("Desactivar");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Se perderán las firmas pendientes de subir al servicio web de firmado.\n¿Estás seguro de que quieres desactivar el dispositivo?");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si, desactivar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                alertDialog.hide();

                // The loading indicator stays up across the chained calls and is hidden once
                // DispositivoDesactivar answers.
                ProgressDialogHelper.mostrarCarga(self, "Desactivando dispositivo...");
                WSInstances.getLicenses(self).CargarURL(new LicenseWS.CargarURLCallback() {
                    @Override
                    public void done(String URL) {
                        WSInstances.getLicenses(self).checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
                            @Override
                            public void onSuccess(Boolean isAvailable) {
                                if (isAvailable) {
                                    Config config = ConfigManager.getConfig(self);
                                    // The client id and serial number are captured before the
                                    // request, because the deactivation request identifies the
                                    // device by these two values.
                                    final String clientId = config.ClientId;
                                    final String serialNum = config.SerialNum;

                                    WSInstances.getLicenses(self).DispositivoDesactivar(clientId, serialNum, new LicenseWS.DispositivoDesactivarCallback() {
                                        @Override
                                        public void done(Boolean deactivated) {
                                            ProgressDialogHelper.ocultarCarga();

                                            if (deactivated) {
                                                // Config is reloaded inside the callback, and UserId
                                                // is copied out before it is cleared. The copy is
                                                // still needed for the request that unmarks that
                                                // user's downloaded documents.
                                                Config config = ConfigManager.getConfig(self);
                                                final String idUsuario = config.UserId;
                                                // Clears the client, user and service URL and marks
                                                // the device inactive. SerialNum is left in place.
                                                config.ClientId = null;
                                                config.UserName = null;
                                                config.ServiceURL = null;
                                                config.Active = false;
                                                config.UserId = null;

                                                // Saving the cleared Config comes before the local
                                                // cleanup and the restart, so SplashActivity starts
                                                // with the inactive state.
                                                ConfigManager.saveConfig(self, config);

                                                final SignatureWS sws = WSInstances.getSignature(self);
                                                if (sws != null) {
                                                    // The unmark request runs in the background and both
                                                    // of its outcomes are ignored. The cleanup and
                                                    // restart below do not wait for it, and a failure
                                                    // here does not stop deactivation.
                                                    sws.checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
                                                        @Override
                                                        public void onSuccess(Boolean isAvailable) {
                                                            if (isAvailable) {
                                                                sws.DocumentosDesmarcarDescargados(idUsuario, new SignatureWS.DocumentoMarcarDescargadoCallback() {
                                                                    @Override
                                                                    public void done(Boolean deleted) {}
                                                                });
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Exception e) {}
                                                    });
                                                }

                                                // Removes locally stored signature files and
                                                // repository data for the deactivated device.
                                                SignatureSincronizador.limpiarStorage(self);
                                                LocalRepository.limpiarRepository(self);

                                                // Restarts the app flow at SplashActivity and closes
                                                // this screen.
                                                startActivity(new Intent(LoginActivity.this, SplashActivity.class));
                                                finish();
                                            } else {
                                                final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this, R.style.CustomAlertDialog).create();
                                                dialog.setTitle("No desactivado");
                                                dialog.setCancelable(false);
                                                dialog.setMessage("No se ha podido desactivar su licencia.\nAsegurate de tener conexión a internet e inténtalo de nuevo.");
                                                // This dialog has no button and cannot be cancelled,
                                                // so it stays until the activity is left some other
                                                // way.
                                                dialog.show();
                                            }
                                        }
                                    });
                                } else {
                                    final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this, R.style.CustomAlertDialog).create();
                                    dialog.setTitle("Sin conexión");
                                    dialog.setCancelable(false);
                                    dialog.setMessage("No se ha podido establecer la conexión contra el servicio web de licencias para la desactivación.\nAsegurate de tener conexión a internet e inténtalo de nuevo.");
                                    dialog.show();
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this, R.style.CustomAlertDialog).create();
                                dialog.setTitle("Sin conexión");
                                dialog.setCancelable(false);
                                dialog.setMessage("No se ha podido establecer la conexión contra el servicio web de licencias para la desactivación.\nAsegurate de tener conexión a internet e inténtalo de nuevo.");
                                dialog.show();
                            }
                        });
                    }
                });

            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No, cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                alertDialog.hide();
                // Cancelling runs the availability check again. Deactivation can be reached from
                // the no-connection dialog, and this gives the user a fresh check and a working OK
                // button if the service is now reachable.
                comprobarConexion();
            }
        });

        alertDialog.show();
    }
}
