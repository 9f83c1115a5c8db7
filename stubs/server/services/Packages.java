// Stands for the signature service's document packaging: the .pdfs package the app downloads (a zip
// holding documento.pdf, miniatura.png and F_<slot>.xml for each slot signed elsewhere), and the
// conversion of an uploaded photo into a document (the photo on a one-page PDF, and a thumbnail).
package services;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Packages {
    private Packages() { }

    /** The .pdfs package of a document folder; signedSlots are the slots already signed elsewhere. */
    static byte[] pdfs(Path documentDir, List<String> signedSlots) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            add(zip, "documento.pdf", Files.readAllBytes(documentDir.resolve("documento.pdf")));
            Path thumb = documentDir.resolve("miniatura.png");
            add(zip, "miniatura.png", Files.exists(thumb) ? Files.readAllBytes(thumb) : thumbnail(null));
            for (String slot : signedSlots)
                add(zip, "F_" + slot + ".xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Firma Identificador=\""
                        + slot + "\" Origen=\"servicio\"/>\n").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static void add(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Entry names of a zip, or null when the bytes are not a zip with at least one entry. Read from
     * the central directory: zip4j stores an empty file with a data descriptor, which
     * ZipInputStream refuses.
     */
    static List<String> zipEntries(byte[] data) {
        List<String> names = new ArrayList<>();
        Path tmp = null;
        try {
            tmp = Files.createTempFile("paquete", ".zip");
            Files.write(tmp, data);
            try (ZipFile zip = new ZipFile(tmp.toFile())) {
                zip.stream().forEach(e -> names.add(e.getName()));
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (tmp != null) tmp.toFile().delete();
        }
        return names.isEmpty() ? null : names;
    }

    static int countPages(byte[] pdf) {
        Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        int n = 0;
        while (m.find()) n++;
        return Math.max(n, 1);
    }

    /** A photo as a document: [0] the PDF, [1] the PNG thumbnail. Unreadable images get a text page. */
    static byte[][] photoDocument(byte[] image, String name) throws IOException {
        BufferedImage img = null;
        try {
            img = ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException | RuntimeException ignored) {
            // not an image format the JDK reads
        }
        if (img == null) return new byte[][]{textPdf("Imagen: " + name), thumbnail(null)};
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(img, 0, 0, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpeg", jpeg);
        return new byte[][]{imagePdf(jpeg.toByteArray(), rgb.getWidth(), rgb.getHeight()), thumbnail(rgb)};
    }

    /** A PNG of at most 120 pixels a side; a grey page sketch when there is no image. */
    static byte[] thumbnail(BufferedImage img) throws IOException {
        int w = 85, h = 120;
        if (img != null) {
            double s = Math.min(120.0 / img.getWidth(), 120.0 / img.getHeight());
            w = Math.max(1, (int) Math.round(img.getWidth() * s));
            h = Math.max(1, (int) Math.round(img.getHeight() * s));
        }
        BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = t.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (img != null) {
            g.drawImage(img, 0, 0, w, h, null);
        } else {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.setColor(Color.GRAY);
            g.drawRect(0, 0, w - 1, h - 1);
            for (int y = 15; y < h - 10; y += 10) g.drawLine(10, y, w - 10, y);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(t, "png", out);
        return out.toByteArray();
    }

    /** One A4 page with the JPEG fitted inside a 20-point margin. */
    static byte[] imagePdf(byte[] jpeg, int width, int height) {
        double s = Math.min(555.0 / width, 802.0 / height);
        String draw = String.format(java.util.Locale.ROOT, "q %.2f 0 0 %.2f %.2f %.2f cm /Im0 Do Q",
                width * s, height * s, (595 - width * s) / 2, (842 - height * s) / 2);
        Pdf pdf = new Pdf();
        pdf.object("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.object("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>");
        pdf.stream("<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", jpeg);
        pdf.stream("<<", draw.getBytes(StandardCharsets.ISO_8859_1));
        return pdf.finish();
    }

    /** One A4 page with a line of text in Helvetica. */
    static byte[] textPdf(String text) {
        String safe = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        Pdf pdf = new Pdf();
        pdf.object("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.object("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>");
        pdf.object("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        pdf.stream("<<", ("BT /F1 18 Tf 60 760 Td (" + safe + ") Tj ET").getBytes(StandardCharsets.ISO_8859_1));
        return pdf.finish();
    }

    /** Writes numbered objects with a correct cross-reference table. */
    private static final class Pdf {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final List<Integer> offsets = new ArrayList<>();

        Pdf() {
            write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        }

        void object(String body) {
            offsets.add(out.size());
            write(offsets.size() + " 0 obj\n" + body + "\nendobj\n");
        }

        /** dictStart is the dictionary without its closing ">>"; /Length is added here. */
        void stream(String dictStart, byte[] data) {
            offsets.add(out.size());
            write(offsets.size() + " 0 obj\n" + dictStart + " /Length " + data.length + " >>\nstream\n");
            out.write(data, 0, data.length);
            write("\nendstream\nendobj\n");
        }

        byte[] finish() {
            int xref = out.size();
            StringBuilder sb = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
            sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
              .append(xref).append("\n%%EOF\n");
            write(sb.toString());
            return out.toByteArray();
        }

        private void write(String s) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
        }
    }
}
