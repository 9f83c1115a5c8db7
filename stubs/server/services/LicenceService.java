// Stands for the licence service (the URL the gateway gives): the token handshake works, and every
// licence method refuses, so no device is ever activated or deactivated here.
package services;

import com.google.gson.JsonObject;

final class LicenceService extends TokenService {
    static final int CLIENTE_EXISTE = 4000;
    static final int CLIENTE_ACTIVACIONES_RESTANTES = 4102;
    static final int CLIENTE_PERMITIDO_NEGATIVOS = 4203;
    static final int CLIENTE_URI_OBTENER = 4252;
    static final int DISPOSITIVO_ESTA_ACTIVADO = 4600;
    static final int DISPOSITIVO_ACTIVAR = 4602;
    static final int DISPOSITIVO_DESACTIVAR = 4603;

    LicenceService(JsonObject settings) {
        super("licencias", settings);
    }

    @Override
    Soap.Reply method(int method, JsonObject params) {
        switch (method) {
            case CLIENTE_EXISTE:
            case DISPOSITIVO_ESTA_ACTIVADO:
            case CLIENTE_PERMITIDO_NEGATIVOS:
                return Soap.Reply.ok(method, "false");
            case CLIENTE_ACTIVACIONES_RESTANTES:
            case DISPOSITIVO_ACTIVAR:
            case CLIENTE_URI_OBTENER:
                return Soap.Reply.failed(method, "Licencia no disponible");
            case DISPOSITIVO_DESACTIVAR:
                return Soap.Reply.ok(method, "-1");
            default:
                return Soap.Reply.failed(method, "Método desconocido");
        }
    }
}
