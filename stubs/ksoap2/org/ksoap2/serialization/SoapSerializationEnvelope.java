// A small stand-in for ksoap2-android, which is not served here: only what the app calls.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Writes the request envelope and holds the text of the reply's result element once
 * HttpTransportSE.call has read it.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: parameter elements take the operation's namespace (otherwise none). */
    public boolean dotNet;

    private SoapObject request;
    private Object response;

    /** Only SOAP 1.1 (VER11) is written, whatever the version. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    /** The text of the result element of the last reply (empty for an empty element). */
    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV)
          .append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
          .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>");
        if (request != null) {
            sb.append('<').append(request.getName()).append(" xmlns=\"")
              .append(escape(request.getNamespace())).append("\">");
            for (PropertyInfo p : request.getProperties()) {
                sb.append('<').append(p.getName());
                if (!dotNet) sb.append(" xmlns=\"\"");
                if (p.getValue() == null) {
                    sb.append(" xsi:nil=\"true\"/>");
                } else {
                    sb.append('>').append(escape(String.valueOf(p.getValue())))
                      .append("</").append(p.getName()).append('>');
                }
            }
            sb.append("</").append(request.getName()).append('>');
        }
        sb.append("</soap:Body></soap:Envelope>");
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
}
