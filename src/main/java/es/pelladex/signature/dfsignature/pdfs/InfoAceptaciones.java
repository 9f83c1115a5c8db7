/*
 * fromHashMap copies each key's identifier and short text with its accepted flag into one
 * Aceptacion entry. Simple XML then writes the list inline, so each Aceptacion element sits
 * directly under the root.
 */
package es.pelladex.signature.dfsignature.pdfs;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureAceptacion;

/**
 * Each acceptance shown for one signature slot and whether the signer accepted it, written as
 * A_n.xml next to the slot's signature.
 */
@Root
public class InfoAceptaciones {
    @Root
    public static class Aceptacion {
        @Element(required = false)
        public String Identificador = null;
        /**
         * Identificador and TextoCorto are optional, so a null field is left out when written.
         * Aceptada is required.
         */
        @Element(required = false)
        public String TextoCorto = null;
        @Element
        public Boolean Aceptada = false;
    }

    @ElementList(inline = true, required = false)
    public ArrayList<Aceptacion> Aceptaciones = new ArrayList<>();

    public static InfoAceptaciones fromHashMap(HashMap<SignatureAceptacion, Boolean> aceptaciones) {
        InfoAceptaciones info = new InfoAceptaciones();
        // Entries follow HashMap iteration order, so the written order need not match the order in
        // which the acceptances were shown.
        for (Map.Entry<SignatureAceptacion, Boolean> entry : aceptaciones.entrySet()) {
            Aceptacion a = new Aceptacion();
            a.Identificador = entry.getKey().Identificador;
            a.TextoCorto = entry.getKey().TextoCorto;
            a.Aceptada = entry.getValue();
            info.Aceptaciones.add(a);
        }
        return info;
    }
}
