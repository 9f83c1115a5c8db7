// Stands for the SOAP 1.1 (.NET ASMX style) layer of the licence gateway, licence service and
// signature service: reads the operation and its string parameters from a request envelope and
// writes the reply, whose single result element holds a WebServiceResponse as JSON.
package services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class Soap {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String NS = "https://ws.service.example/";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private Soap() { }

    /** One service: answers an operation with its parameters, or null for an unknown operation. */
    interface Service {
        Reply call(String operation, Map<String, String> params);
    }

    /** The WebServiceResponse the app reads. */
    static final class Reply {
        int operacion;
        String identificador = "";
        boolean fallido;
        String contenido = "";
        int resultado = 1;

        static Reply ok(int op, String contenido) {
            Reply r = new Reply();
            r.operacion = op;
            r.contenido = contenido == null ? "" : contenido;
            return r;
        }

        static Reply failed(int op, String why) {
            Reply r = ok(op, why);
            r.fallido = true;
            r.resultado = -1;
            return r;
        }

        String toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("Operacion", operacion);
            o.addProperty("Identificador", identificador);
            o.addProperty("Fallido", fallido);
            o.addProperty("Contenido", contenido);
            o.addProperty("Resultado", resultado);
            return json(o);
        }
    }

    /** The operation element's local name and its children's texts (null for xsi:nil). */
    static final class Request {
        String operation;
        final Map<String, String> params = new LinkedHashMap<>();
    }

    static Request parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element env = doc.getDocumentElement();
        if (!ENV.equals(env.getNamespaceURI()) || !"Envelope".equals(env.getLocalName()))
            throw new IllegalArgumentException("Not a SOAP 1.1 envelope");
        Element soapBody = null;
        for (Element e : children(env)) if ("Body".equals(e.getLocalName())) soapBody = e;
        if (soapBody == null || children(soapBody).length == 0)
            throw new IllegalArgumentException("SOAP body without an operation");
        Element op = children(soapBody)[0];
        Request r = new Request();
        r.operation = op.getLocalName();
        for (Element p : children(op)) {
            boolean nil = "true".equals(p.getAttributeNS(XSI, "nil"));
            r.params.put(p.getLocalName(), nil ? null : p.getTextContent());
        }
        return r;
    }

    static String reply(String operation, Reply reply) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + "<" + operation + "Response xmlns=\"" + NS + "\"><" + operation + "Result>"
                + escape(reply.toJson()) + "</" + operation + "Result></" + operation + "Response>"
                + "</soap:Body></soap:Envelope>";
    }

    static String fault(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + "<soap:Fault><faultcode>soap:" + code + "</faultcode><faultstring>" + escape(message)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    /** JSON text with every non-ASCII character written as a \\u escape, so any charset reads it. */
    static String json(JsonElement e) {
        String s = GSON.toJson(e);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch > 0x7e) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.toString();
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static Element[] children(Element parent) {
        java.util.List<Element> l = new java.util.ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) l.add((Element) n);
        return l.toArray(new Element[0]);
    }
}
