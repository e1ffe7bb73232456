package com.elvetro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

/** MainActivity's WebView client: routing, offline page, hand-offs, courier and printing. */
@RunWith(RobolectricTestRunner.class)
public class WebViewClientTest {
    private static final String HOME = "https://panel-host.example/app";
    private static final String MAC = "mac=00:11:22:aa:bb:cc&";
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Panel.start(new Intent());
        web = Panel.webView(activity);
        client = shadowOf(web).getWebViewClient();
        shadowOf(activity).getNextStartedActivity(); // the permission request
    }

    private boolean override(String url, boolean mainFrame) {
        return client.shouldOverrideUrlLoading(web, Panel.request(url, mainFrame));
    }

    @Test
    public void linkRouting() {
        assertFalse(override(HOME + "/x", true));
        assertFalse(override("https://tienda.panel-host.example/y", true));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(override("https://other.example/z", true));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/z", outside.getDataString());
        assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(outside.getComponent());

        assertTrue(override("javascript:alert(1)", true));
        assertEquals("Enlace no permitido en la app", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(override("https://other.example/z", false));

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(override("https://other.example/z", true));
        assertEquals("No hay una app instalada para abrir este enlace",
                ShadowToast.getTextOfLatestToast());
    }

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void offlineFallback() {
        String offline = "https://localhost/offline.html";
        client.onPageStarted(web, HOME + "/lento", null);
        wait(19);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        wait(1);
        assertEquals(offline, shadowOf(web).getLastLoadedUrl());

        web.loadUrl(HOME);
        client.onPageStarted(web, HOME + "/a", null);
        client.onPageFinished(web, HOME + "/a");
        client.onPageStarted(web, HOME + "/b", null);
        client.onReceivedError(web, Panel.request(HOME + "/b", true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "sin red"; }
        });
        client.onPageStarted(web, "https://other.example/", null);
        wait(25);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageHandOffs() {
        activity.getSharedPreferences(VicorMessagingService.PREFS, 0).edit()
                .putString("token", "fcm_token_0123456789abcdef").commit();
        client.onPageFinished(web, HOME);
        assertEquals("window.__vicorSilent=false;", shadowOf(web).getLastEvaluatedJavascript());
        Panel.idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .startsWith("window.__vicorPushToken='fcm_token_0123456789abcdef';"));

        web.evaluateJavascript("nada", null);
        web.loadUrl("https://other.example/");
        client.onPageFinished(web, "https://other.example/");
        Panel.idle();
        assertEquals("nada", shadowOf(web).getLastEvaluatedJavascript());
    }

    /** Status and body of a request that a page makes. */
    private String fetch(String page, String path) throws IOException {
        client.onPageStarted(web, page, null);
        WebResourceResponse response = client.shouldInterceptRequest(web,
                Panel.request("https://panel-host.example" + path, false));
        return response.getStatusCode() + " " + response.getMimeType() + " "
                + new String(response.getData().readAllBytes());
    }

    @Test
    public void courierRequests() throws Exception {
        Panel.answer("/api/app/courier/envios?pedido=15", "application/json",
                "{\"guia\":\"X15\"}".getBytes());
        assertEquals("200 application/json {\"guia\":\"X15\"}",
                fetch(HOME + "/pedidos", "/__vicor/courier/envios?pedido=15"));
        assertTrue(fetch(HOME, "/__vicor/courier/nada").startsWith("404 "));
        assertTrue(fetch("https://other.example/", "/__vicor/courier/envios?pedido=15")
                .startsWith("403 application/json {\"ok\":false,\"error\":\""));
    }

    /** A one-page PDF, 200 x 100 points, with a black bar from 20 to 40 points from the top. */
    private static byte[] document() throws IOException {
        try (PDDocument pdf = new PDDocument();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(new PDRectangle(200, 100));
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                content.addRect(0, 60, 200, 20);
                content.fill();
            }
            pdf.save(out);
            return out.toByteArray();
        }
    }

    private byte[] printed;

    /** Answer to a page's print request; what the printer got goes to printed. */
    private String print(String page, String query) throws Exception {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = activity.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:AA:BB:CC").createRfcommSocketToServiceRecord(null);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                sink.transferTo(received);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        String answer = fetch(page, "/__vicor/imprimir?" + query);
        reader.join(answer.endsWith("{\"ok\":true}") ? 10000 : 200);
        printed = received.toByteArray();
        return answer;
    }

    @Test
    public void printing() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        String ruta = "/imprimir/pdf/venta/" + UUID.randomUUID();
        Panel.answer(ruta + "?tamano=80", "application/pdf", document());
        Panel.answer(ruta + "?tamano=58", "application/pdf", document());

        for (int row : new int[] {72, 48}) {
            String tamano = row == 72 ? "80" : "58";
            assertEquals("200 application/json {\"ok\":true}",
                    print(HOME, MAC + "ruta=" + ruta + "&tamano=" + tamano));
            int rows = row * 8 / 2; // half as high as wide, in three bands of 96 rows or two
            assertEquals(2 + rows / 96 * (8 + 96 * row) + 7, printed.length);
            assertArrayEquals(new byte[] {0x1b, 0x40, 0x1d, 0x76, 0x30, 0, (byte) row, 0, 96, 0},
                    Arrays.copyOf(printed, 10));
            for (int percent : new int[] {5, 30, 60}) {
                byte[] expected = new byte[row];
                if (percent == 30) Arrays.fill(expected, (byte) 0xff); // in the bar
                int start = 10 + rows * percent / 100 * row;
                assertArrayEquals(expected, Arrays.copyOfRange(printed, start, start + row));
            }
            assertArrayEquals(new byte[] {0x1b, 0x64, 4, 0x1d, 0x56, 0x42, 0},
                    Arrays.copyOfRange(printed, printed.length - 7, printed.length));
        }

        String refused = " application/json {\"ok\":false,\"error\":\"";
        assertTrue(print(HOME, "mac=nada&ruta=" + ruta).startsWith("400" + refused));
        assertEquals(0, printed.length);
        assertTrue(print(HOME, MAC + "ruta=" + ruta.replace("venta", "factura"))
                .startsWith("400" + refused));
        assertEquals(0, printed.length);
        assertTrue(print("https://other.example/", MAC + "ruta=" + ruta).startsWith("403" + refused));
        assertEquals(0, printed.length);
    }
}
