/*
 * Turns a paper width setting into a dot count and a size label, checks a printer MAC address,
 * builds the PDF URL for a print path on the courier endpoint's host, encodes a black-and-white
 * pixel grid as ESC/POS raster bands, and escapes strings for embedding in JSON. The methods keep
 * no state; pdfUrl uses width for its query value and CourierPolicy for the host.
 */
package com.elvetro.app;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/** Pure printer policy: paper widths, print URLs and ESC/POS raster output. */
public final class PrinterPolicy {
    public static final int MAX_ROWS = 12000;
    /**
     * Rows per GS v 0 block; a 200-row image is sent as bands of 96, 96 and 8 rows.
     */
    public static final int BAND_ROWS = 96;
    /**
     * Accepts only one of five document kinds followed by a lowercase hyphenated UUID, anchored at
     * both ends, so query strings, extra segments and uppercase hex all fail.
     */
    private static final Pattern PRINT_PATH = Pattern.compile(
            "^/imprimir/pdf/(pedido|venta|comprobante|proforma|cocina)/"
                    + "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    /**
     * Six colon-separated pairs of uppercase hex; validMac uppercases first, so lowercase input
     * also passes, while dashes or missing pairs do not.
     */
    private static final Pattern MAC =
            Pattern.compile("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$");

    private PrinterPolicy() {}

    public static int dots(String paperWidth) {
        // Any value other than exactly "80", null included, falls back to the narrow 384-dot
        // paper.
        return "80".equals(paperWidth) ? 576 : 384;
    }

    public static String width(String paperWidth) {
        // Normalises to one of two labels, so the tamano query only ever carries 80 or 58.
        return "80".equals(paperWidth) ? "80" : "58";
    }

    public static boolean validMac(String mac) {
        return mac != null && MAC.matcher(mac.toUpperCase(Locale.ROOT)).matches();
    }

    /** Only print paths ending in a UUID resolve, to a URL on the courier endpoint's host. */
    public static String pdfUrl(String courier, String path, String paper) {
        // Null or non-matching paths stop here, before any endpoint lookup.
        if (path == null || !PRINT_PATH.matcher(path).matches()) return null;
        String endpoint = CourierPolicy.endpointFor(courier);
        // An unknown courier has no endpoint and yields null, the same case onPanel reports as
        // false.
        if (endpoint == null) return null;
        try {
            // Only the endpoint's host is kept; its scheme, port and path are dropped and https is
            // forced. A malformed endpoint makes URI throw, which returns null.
            return "https://" + new URI(endpoint).getHost() + path
                    + "?tamano=" + width(paper);
        } catch (Exception ignore) {
            return null;
        }
    }

    public static boolean onPanel(String courier) {
        return CourierPolicy.endpointFor(courier) != null;
    }

    /**
     * 1-bpp raster as ESC/POS GS v 0 commands, split into bands of
     * BAND_ROWS rows, followed by a feed and a cut.
     */
    public static byte[] raster(int width, int height, boolean[] black) {
        // Rounds the width up to whole bytes, eight pixels per byte: 576 dots give 72 bytes, a
        // 577-dot width gives 73.
        int widthBytes = (width + 7) / 8;
        // Sized for the pixel bytes plus room for the header and trailer commands, so the buffer
        // rarely has to grow.
        ByteArrayOutputStream out = new ByteArrayOutputStream(widthBytes * height + 64);
        out.write(0x1b);
        out.write(0x40);
        for (int top = 0; top < height; top += BAND_ROWS) {
            int rows = Math.min(BAND_ROWS, height - top);
            out.write(0x1d);
            out.write(0x76);
            out.write(0x30);
            out.write(0x00);
            // Each band header gives bytes per row, then row count, each as low byte then high
            // byte.
            out.write(widthBytes & 0xff);
            out.write((widthBytes >> 8) & 0xff);
            out.write(rows & 0xff);
            out.write((rows >> 8) & 0xff);
            for (int row = top; row < top + rows; row++) {
                for (int byteIndex = 0; byteIndex < widthBytes; byteIndex++) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = byteIndex * 8 + bit;
                        // Padding bits past the right edge stay white; black is read row-major, so
                        // it must hold at least width times height entries.
                        if (x < width && black[row * width + x]) {
                            // The leftmost pixel of each byte goes to the most significant bit: x
                            // = 0 sets 0x80, x = 7 sets 0x01.
                            value |= 0x80 >> bit;
                        }
                    }
                    out.write(value);
                }
            }
        }
        out.write(0x1b);
        out.write(0x64);
        out.write(0x04);
        out.write(0x1d);
        out.write(0x56);
        out.write(0x42);
        out.write(0x00);
        return out.toByteArray();
    }

    public static boolean isBlack(int argb) {
        // Pixels with alpha under 128 count as white whatever their colour.
        if (((argb >>> 24) & 0xff) < 0x80) return false;
        int red = (argb >> 16) & 0xff;
        int green = (argb >> 8) & 0xff;
        int blue = argb & 0xff;
        // Weighted brightness in integer math, dark below 150: pure red gives 255*299/1000 = 76,
        // so black; a grey of 160 gives 160, so white.
        return (red * 299 + green * 587 + blue * 114) / 1000 < 150;
    }

    public static String json(String value) {
        // Null becomes the bare JSON literal null, not a quoted string.
        if (value == null) return "null";
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"', '\\' -> out.append('\\').append(c);
                default -> {
                    if (c < 0x20 || c == '<' || c == '>' || c == '&'
                            || c == 0x2028 || c == 0x2029) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.append('"').toString();
    }
}
