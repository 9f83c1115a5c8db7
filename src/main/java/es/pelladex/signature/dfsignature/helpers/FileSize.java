/*
 * Turns a byte count into text in the largest binary unit (steps of 1024) that the size exceeds,
 * rounded to a whole number and optionally followed by the unit name. The public overload picks
 * the unit and the private ones divide and round.
 */
package es.pelladex.signature.dfsignature.helpers;

public class FileSize {

    public enum UnidadMedidaTipo {
        Bytes,
        KB,
        MB,
        GB,
        TB
    }

    /**
     * The larger units are derived from _Byte once, at class initialisation, so a later change to
     * _Byte does not affect them.
     */
    public static long _Byte = 1;
    private static long _KB	= 1024 * _Byte;
    private static long _MB	= 1024 * _KB;
    private static long _GB	= 1024 * _MB;
    private static long _TB	= 1024 * _GB;

    public static String FormatearTamanho(double size, boolean conUnidad) {
        // Upper bounds are inclusive: 1024 stays in Bytes as '1024.0 Bytes', while 1536 falls in
        // KB, 1536/1024 = 1.5 rounds to 2 and gives '2.0 KB'.
        if (size <= _KB)
            return FormatearTamanho(size, UnidadMedidaTipo.Bytes, conUnidad);
        else if (size > _KB && size <= _MB)
            return FormatearTamanho(size, UnidadMedidaTipo.KB, conUnidad);
        else if (size > _MB && size <= _GB)
            return FormatearTamanho(size, UnidadMedidaTipo.MB, conUnidad);
        else if (size > _GB && size <= _TB)
            return FormatearTamanho(size, UnidadMedidaTipo.GB, conUnidad);
        else
            return FormatearTamanho(size, UnidadMedidaTipo.TB, conUnidad);
    }

    private static String FormatearTamanho(double size, UnidadMedidaTipo unidad, boolean conUnidad) {
        switch (unidad) {
            case Bytes:
                // Bytes are not rounded, so a fractional size keeps its decimals.
                return (conUnidad ?  String.valueOf(size) + " Bytes" : String.valueOf(size));
            case KB:
                return FormatearTamanhoKB(size, conUnidad);
            case MB:
                return FormatearTamanhoMB(size, conUnidad);
            case GB:
                return FormatearTamanhoGB(size, conUnidad);
            case TB:
            default:
                return FormatearTamanhoTB(size, conUnidad);
        }
    }

    private static String FormatearTamanhoKB(double size, boolean conUnidad) {
        // Math.round gives a whole number, but it is stored as double, so the text ends in .0,
        // such as '3.0'.
        double res = Math.round(size / _KB);
        return (conUnidad ?  String.valueOf(res) + " KB" : String.valueOf(res));
    }

    private static String FormatearTamanhoMB(double size, boolean conUnidad) {
        double res = Math.round(size / _MB);
        return (conUnidad ?  String.valueOf(res) + " MB" : String.valueOf(res));
    }

    private static String FormatearTamanhoGB(double size, boolean conUnidad) {
        double res = Math.round(size / _GB);
        return (conUnidad ?  String.valueOf(res) + " GB" : String.valueOf(res));
    }

    private static String FormatearTamanhoTB(double size, boolean conUnidad) {
        double res = Math.round(size / _TB);
        return (conUnidad ?  String.valueOf(res) + " TB" : String.valueOf(res));
    }
}
