/*
 * Every element is optional, so Simple XML leaves out null fields when writing and leaves absent
 * elements null when reading.
 */
package es.pelladex.signature.dfsignature.pdfs;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * What the signer gave for one signature slot, written as n.xml next to the slot's signature.
 */
@Root
public class InfoAsignacion {
    @Element(required = false)
    public String Firmante = null;
    @Element(required = false)
    public String Razon = null;
    @Element(required = false)
    public String Localizacion = null;
    @Element(required = false)
    public String Informacion = null;
    @Element(required = false)
    public String FirmNotificacionEmail = null;

    /**
     * FirmNotificacionEmail is not set here and stays null until a caller assigns it.
     */
    public static InfoAsignacion fromStrings(String firmante, String razon, String localizacion, String informacion) {
        InfoAsignacion info = new InfoAsignacion();
        info.Firmante = firmante;
        info.Razon = razon;
        info.Localizacion = localizacion;
        info.Informacion = informacion;
        return info;
    }
}
