/*
 * Plain mutable holder for a token, key strings, a confirmation flag, a WSConfig and two integer
 * lists, with no logic of its own.
 */
package es.pelladex.signature.dfsignature.ws;

import java.util.ArrayList;

public class Token {
    public String token = null;
    public String date = null;

    public String publica = null;
    public String exponente = null;
    public String clave = null;
    public Boolean claveConfirmada = false;
    public String semilla = null;

    public WSConfig config = null;

    ArrayList<Integer> encryptOut = new ArrayList<>();
    ArrayList<Integer> decryptIn = new ArrayList<>();
}
