// Stands for the licence gateway (LicenseWS.gatewayURL): ObtenerEndPoint tells where the licence
// service is, as {"URI": "<licence service URL>?WSDL"}.
package services;

import com.google.gson.JsonObject;

import java.util.Map;

final class LicenceGateway implements Soap.Service {
    private final String licenceUrl;

    LicenceGateway(String licenceUrl) {
        this.licenceUrl = licenceUrl;
    }

    @Override
    public Soap.Reply call(String operation, Map<String, String> params) {
        if (!"ObtenerEndPoint".equals(operation)) return null;
        JsonObject o = new JsonObject();
        o.addProperty("URI", licenceUrl + "?WSDL");
        if (ServiceStandIns.verbose) System.out.println("[pasarela] ObtenerEndPoint -> " + licenceUrl);
        return Soap.Reply.ok(0, Soap.json(o));
    }
}
