// A small stand-in for ksoap2-android, which is not served here: only what the app calls.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * SOAP 1.1 over HTTP POST. call() sends the envelope with the SOAPAction header within the
 * timeout (connect and read) and stores the text of the reply's result element in the envelope.
 * A SOAP Fault or an HTTP error ends in IOException, XML that cannot be parsed in
 * XmlPullParserException.
 */
public class HttpTransportSE {
    /** Kept for the callers; this stand-in records nothing extra. */
    public boolean debug;

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] body = envelope.toXml().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            con.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body);
            }
            int status = con.getResponseCode();
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            byte[] reply = in == null ? new byte[0] : readAll(in);

            // An error reply is read only when it is XML, for the SOAP Fault it may carry.
            String type = con.getContentType();
            boolean xml = type == null || type.toLowerCase(Locale.ROOT).contains("xml");
            Element bodyElement = null;
            if (reply.length > 0 && (status < 400 || xml)) {
                try {
                    bodyElement = body(reply);
                } catch (XmlPullParserException e) {
                    if (status >= 400) throw new IOException("HTTP request failed, HTTP status: " + status);
                    throw e;
                }
            }
            Element first = bodyElement == null ? null : firstChild(bodyElement);
            if (first != null && "Fault".equals(first.getLocalName())) {
                Element fs = child(first, "faultstring");
                throw new IOException("SOAP Fault: " + (fs != null ? fs.getTextContent() : first.getTextContent()));
            }
            if (status >= 400) throw new IOException("HTTP request failed, HTTP status: " + status);
            if (first == null) throw new XmlPullParserException("SOAP reply without a body element");
            Element result = firstChild(first);
            // The result element's text is stored as a plain String, whereas ksoap2 itself stores
            // a SoapPrimitive or SoapObject here. Callers that only use toString() see the same
            // text either way.
            envelope.setResponse(result == null ? "" : result.getTextContent());
        } finally {
            con.disconnect();
        }
    }

    private static Element body(byte[] xml) throws XmlPullParserException, IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            try {
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // not offered by this parser
            }
            f.setExpandEntityReferences(false);
            DocumentBuilder builder = f.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler() {
                @Override
                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            Document doc = builder.parse(new ByteArrayInputStream(xml));
            Element env = doc.getDocumentElement();
            Element body = env == null ? null : child(env, "Body");
            if (body == null || !SoapEnvelope.ENV.equals(env.getNamespaceURI()))
                throw new XmlPullParserException("Not a SOAP 1.1 envelope");
            return body;
        } catch (SAXException | ParserConfigurationException e) {
            throw new XmlPullParserException("Unparsable SOAP reply: " + e.getMessage());
        }
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
        return null;
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int r; (r = is.read(buf)) != -1; ) out.write(buf, 0, r);
            return out.toByteArray();
        }
    }
}
