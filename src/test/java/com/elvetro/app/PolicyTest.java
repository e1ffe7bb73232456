package com.elvetro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvetro.app.LinkPolicy.Kind;
import com.elvetro.app.UpdatePolicy.Decision;

import org.junit.Test;

import java.util.Arrays;

/** The pure rules that the jobs rest on. */
public class PolicyTest {

    @Test
    public void links() {
        assertTrue(LinkPolicy.isOwnHost("Tienda.PANEL-HOST.example"));
        assertFalse(LinkPolicy.isOwnHost("otropanel-host.example"));
        assertFalse(LinkPolicy.isOwnHost("panel-host.example.other.example"));
        assertEquals(Kind.BLOCKED, LinkPolicy.classify("http://panel-host.example/app"));
        for (String url : new String[] {"http://other.example/", "mailto:ana@other.example",
                "tel:+34600000000"}) {
            assertEquals(url, Kind.EXTERNAL, LinkPolicy.classify(url));
        }
        for (String url : new String[] {"intent://x#Intent;end", "file:///sdcard/a",
                "data:text/html,x", "content://a/b", "https://a b/", null}) {
            assertEquals(url, Kind.BLOCKED, LinkPolicy.classify(url));
        }
    }

    @Test
    public void courierAndPrintUrls() {
        assertEquals("https://tienda.panel-host.example/api/app/courier",
                CourierPolicy.endpointFor("https://tienda.panel-host.example/app/x"));
        for (String page : new String[] {"http://panel-host.example/app", "::", null}) {
            assertNull(page, CourierPolicy.endpointFor(page));
        }
        String page = "https://panel-host.example/app";
        String uuid = "0f8e2a6c-1b2d-4e3f-8a9b-0c1d2e3f4a5b";
        assertEquals("https://panel-host.example/imprimir/pdf/cocina/" + uuid + "?tamano=58",
                PrinterPolicy.pdfUrl(page, "/imprimir/pdf/cocina/" + uuid, "57"));
        assertNull(PrinterPolicy.pdfUrl(page, "/imprimir/pdf/venta/" + uuid.toUpperCase(), "80"));
        assertNull(PrinterPolicy.pdfUrl(page, "/imprimir/pdf/venta/" + uuid + "/x", "80"));
        assertFalse(PrinterPolicy.validMac("AA-BB-CC-DD-EE-FF"));
    }

    @Test
    public void rasterPadsRowsAndShortensTheLastBand() {
        boolean[] black = new boolean[9 * 100];
        black[8] = true;
        byte[] out = PrinterPolicy.raster(9, 100, black);
        assertArrayEquals(new byte[] {0x1d, 0x76, 0x30, 0, 2, 0, 96, 0, 0, (byte) 0x80},
                Arrays.copyOfRange(out, 2, 12));
        assertArrayEquals(new byte[] {0x1d, 0x76, 0x30, 0, 2, 0, 4, 0},
                Arrays.copyOfRange(out, 202, 210));
        assertFalse(PrinterPolicy.isBlack(0x7F000000));
        assertEquals("\"a\\\"\\u003c\\u000a\"", PrinterPolicy.json("a\"<\n"));
    }

    @Test
    public void pushLinksTokensAndUpdates() {
        for (String bad : new String[] {"//other.example/app", "/app/../admin", "/app\\x",
                "/admin", "/app/" + "x".repeat(300)}) {
            assertEquals(bad, PushLink.HOME, PushLink.resolve(bad));
        }
        assertFalse(PushLink.validToken("fcm_token_0123456789'abcdef"));
        assertEquals(Decision.REQUIRED, UpdatePolicy.decide(1, 3, 2));
        assertEquals(Decision.NONE, UpdatePolicy.decide(3, 3, 0));
    }
}
