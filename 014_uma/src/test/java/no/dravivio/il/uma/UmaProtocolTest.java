package no.dravivio.il.uma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import no.dravivio.common.msg.ApplicationException;
import no.dravivio.mgt.security.AxxLoginException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the UMA protocol as the client keeps them, against an NE that answers with the
 * given bytes: fixed-length fields (user 20, password 20, community 6 characters, each followed by
 * NUL) and replies of response code, error code and fields.
 */
public class UmaProtocolTest {

    /** An address of its own, at the same ports as the stand-in NE of the other tests. */
    private static final String IP = "127.0.0.15";

    private ServerSocket uma;
    private ServerSocket check;
    private volatile byte[] request;
    private volatile byte[] reply;

    @Before
    public void listen() throws Exception {
        UmaTestNE.get();
        InetAddress ip = InetAddress.getByName(IP);
        uma = new ServerSocket(UmaTestNE.port(UmaClient.UMA_PORT), 5, ip);
        check = new ServerSocket(UmaTestNE.port(UmaClient.UMA_CONN_PORT), 5, ip);
        Thread t = new Thread(new Runnable() {
            public void run() {
                answer();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Accepts the connection check, then answers one request with the reply bytes. */
    private void answer() {
        try {
            check.accept().close();
            try (Socket s = uma.accept()) {
                s.setSoTimeout(500);
                InputStream in = s.getInputStream();
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                try {
                    for (int n; (n = in.read(buf)) > 0;) {
                        got.write(buf, 0, n);
                    }
                } catch (IOException endOfRequest) {
                    // the client waits for the reply
                }
                request = got.toByteArray();
                s.getOutputStream().write(reply);
            }
        } catch (IOException e) {
            // closed by the test
        }
    }

    @After
    public void close() throws IOException {
        uma.close();
        check.close();
        UmaClient.removeClient(IP);
    }

    private static byte[] field(String value, int size) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.ISO_8859_1), size + 1);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    @Test
    public void fieldsHaveFixedLengthsEndedByNul() throws Exception {
        reply = concat(new byte[] {(byte) 0xCC, 0}, field("abc123", 6));
        UmaClient client = UmaClient.createClient(IP, "admin", "secret");
        assertEquals("abc123", client.startSession(false).getCommunity());
        assertArrayEquals(concat(new byte[] {(byte) 0x99}, field("admin", 20), field("secret", 20)), request);
    }

    @Test
    public void valuesLongerThanTheirFieldsAreNotSent() throws Exception {
        UmaClient client = UmaClient.createClient(IP, "admin", "secret");
        try {
            client.addUser("abcdefghijklmnopqrstu", "pw", UmaClient.OBSERVER, false);
            fail("user of 21 characters sent");
        } catch (ApplicationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("5 - 20"));
        }
        try {
            client.changePassword("admin", "abcdefghijklmnopqrstu");
            fail("password of 21 characters sent");
        } catch (UmaException e) {
            assertEquals(UmaException.UMA_ERROR_INVALID_PASSWORD, e.getErrorCode());
        }
        try {
            client.changePassword("admin", "secret", "abcdefghijklmnopqrstu", "abcdefghijklmnopqrstu");
            fail("new password of 21 characters sent");
        } catch (UmaException e) {
            assertEquals(UmaException.UMA_ERROR_INVALID_PASSWORD, e.getErrorCode());
        }
        assertEquals(null, request);
    }

    @Test
    public void errorCodeOfTheReplyIsTheException() throws Exception {
        reply = new byte[] {(byte) 0xCC, UmaException.UMA_ERROR_SESSION_TABLE_FULL};
        try {
            UmaClient.createClient(IP, "admin", "secret").startSession(false);
            fail("session started");
        } catch (UmaException e) {
            assertEquals(UmaException.UMA_ERROR_SESSION_TABLE_FULL, e.getErrorCode());
            assertEquals("Maximum number of sessions exceeded", e.getMessage());
        }
    }

    @Test
    public void replyToAnotherRequestIsNoUmaError() throws Exception {
        reply = new byte[] {(byte) 0xEE, 0};
        try {
            UmaClient.createClient(IP, "admin", "secret").startSession(false);
            fail("session started");
        } catch (IOException e) {
            assertFalse(e instanceof UmaException);
            assertTrue(e.getMessage(), e.getMessage().startsWith("Expected response code 0x"));
        }
    }

    @Test
    public void lockedOutUserIsALoginFailureOfItsOwn() throws Exception {
        reply = new byte[] {(byte) 0xCC, UmaException.UMA_ERROR_USER_LOCKED_OUT};
        try {
            new UmaDiscovery().connect(IP, null, "admin", "secret");
            fail("logged in");
        } catch (AxxLoginException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("User locked out!"));
            assertFalse(UmaClient.isClientOf(IP));
        }
    }
}
