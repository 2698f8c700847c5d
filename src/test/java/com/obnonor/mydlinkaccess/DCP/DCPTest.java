package com.obnonor.mydlinkaccess.DCP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/** DCP datagrams as DCPService sends them, against the protocol's known vectors. */
@RunWith(RobolectricTestRunner.class)
public class DCPTest {

    private ServiceController<DCPService> service;
    private DCPService.DCPBinder binder;
    private DatagramSocket device;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(DCPService.class).create();
        binder = (DCPService.DCPBinder) service.get().onBind(null);
        // Created unbound so that SO_REUSEADDR can be set before bind; the 5 s timeout makes
        // receive throw instead of hanging when nothing arrives.
        device = new DatagramSocket(null);
        device.setReuseAddress(true);
        device.setSoTimeout(5000);
        device.bind(new InetSocketAddress("127.0.0.3", 5978));
    }

    @After
    public void tearDown() {
        device.close();
        service.destroy();
    }

    private byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        device.receive(packet);
        // The buffer is 1500 bytes; copying only getLength bytes lets assertArrayEquals compare
        // the exact datagram size.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private static byte[] datagram(String headerHex, String payload) {
        // Two hex characters per byte, so an odd-length string loses its last character; "ff"
        // parses to 255 and the cast gives (byte) -1.
        byte[] header = new byte[headerHex.length() / 2];
        for (int i = 0; i < header.length; i++) {
            header[i] = (byte) Integer.parseInt(headerHex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] body = payload.getBytes(StandardCharsets.US_ASCII);
        // copyOf zero-fills to the full length and the ASCII body is then placed right after the
        // header.
        byte[] all = Arrays.copyOf(header, header.length + body.length);
        System.arraycopy(body, 0, all, header.length, body.length);
        return all;
    }

    @Test
    public void discoveryRequestIsFramedInDcpAlphabet() throws Exception {
        DCP dcp = new DCP(DCP.CMD_DISCOVERY);
        dcp.setArg("M", "FF:FF:FF:FF:FF:FF");
        dcp.setArg("D", "ALL");
        dcp.send(binder, "127.0.0.3");

        assertArrayEquals(datagram("0028ffffffffffff000000000000", "b04JbjUgykust+ust+ust+ust+ust+ustVhZhkHb"), receive());
    }

    @Test
    public void discoveryRequestLengthUsesAsciiDigitsInAPersianLocale() throws Exception {
        Locale saved = Locale.getDefault();
        try {
            // A Persian default locale formats numbers with non-ASCII digits, yet the expected
            // bytes equal those of the test above, so the length must still be written in ASCII
            // digits.
            Locale.setDefault(Locale.forLanguageTag("fa"));
            DCP dcp = new DCP(DCP.CMD_DISCOVERY);
            dcp.setArg("M", "FF:FF:FF:FF:FF:FF");
            dcp.setArg("D", "ALL");
            dcp.send(binder, "127.0.0.3");

            assertArrayEquals(datagram("0028ffffffffffff000000000000",
                    "b04JbjUgykust+ust+ust+ust+ust+ustVhZhkHb"), receive());
        } finally {
            // Restored in finally so that a failed assertion does not leave later tests running in
            // this locale.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void infoRequestIsSignedWithCryptedPassword() throws Exception {
        DCP dcp = new DCP(DCP.CMD_MYDLINK_INFO);
        dcp.setArg("M", "001122334455");
        dcp.setArg("D", "MODEL");
        dcp.setArg("G", "1");
        // With a password and destination set, the expected payload is longer and differs from the
        // discovery payload.
        dcp.setPassword("admin");
        dcp.setDst("001122334455");
        dcp.send(binder, "127.0.0.3");

        assertArrayEquals(datagram("0058001122334455000000000000",
                "g0bJd4MlgwcUcgfLs2mOrimPooAisjNxzzeqaT4HxrJnwxvCrIcRmXmJlnk7hntVyKcZi2xAbcvTyEbUbFrDggdM"), receive());
    }

    @Test
    public void discoveryReplyDecodesNameFromStandardBase64() {
        // Parses an incoming reply instead of sending; the asserts expect M to gain colons and N
        // to be decoded from standard Base64.
        DCP dcp = DCP.fromBytes(datagram("0038001122334455000000000000",
                "gwqJbjUgyjqGt0eHt0fNt0bBt0hVt0kFtVhZjkZenkGCj0F1psHFpl9gyh$$"));

        assertEquals(DCP.CMD_DISCOVERY, dcp.getCommand());
        assertEquals("00:11:22:33:44:55", dcp.getArg("M"));
        assertEquals("MODEL", dcp.getArg("D"));
        assertEquals("mynas", dcp.getArg("N"));
    }
}
