/*
 * Checks the IdVirtual plugin end to end against a local virtual-id server. It covers the answer
 * for a CPF and session, the layout of its identifier, the request posted to the server, and the
 * return codes for bad input. Setup installs a keystore provider, fixes the device id and clears
 * two singletons, so each test starts as a fresh process would. The server's url reaches the code
 * through the virtualid.url system property, which is set before each test and cleared after it.
 * Answers can come after the call returns, so a helper polls for them.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import app.crypto.PrefsDbHelper;

import br.com.elnoza.cartoes.PageTest;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import host.AndroidKeyStoreProvider;
import host.VirtualIdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VirtualIdTest extends PageTest {

    private VirtualIdServer server;

    @Before
    public void phone() throws Exception {
        // The phone's parts: its keystore and its id; a new process, so the singletons open anew.
        AndroidKeyStoreProvider.install();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Setting each class's static instance field to null makes the next use rebuild it against
        // this test's keystore and device id.
        for (Class<?> single : new Class<?>[]{MobileIdHelper.class, PrefsDbHelper.class}) {
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new VirtualIdServer();
        System.setProperty("virtualid.url", server.url());
    }

    @After
    public void stopServer() {
        server.close();
        // Clearing the property keeps this server's url from leaking into later tests.
        System.clearProperty("virtualid.url");
    }

    /**
     * Polls up to 300 times at 10 ms, about 3 s, for the first answer. It then waits 50 ms more
     * and adds any later answers, so a second answer to the same call shows in the count.
     */
    private List<String> idVirtual(String request) throws InterruptedException {
        List<String> answers = call("IdVirtual", "getIdVirtual", request);
        for (int i = 0; i < 300 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            answers = answers();
        }
        Thread.sleep(50);
        answers.addAll(answers());
        return answers;
    }

    private static JSONObject body(String script) throws Exception {
        return new JSONObject(text(script));
    }

    @Test
    public void identifierIsTheProfileBoundToEachSession() throws Exception {
        List<String> first = idVirtual("{\"cpf\":\"12345678900\",\"idSessao\":\"abc123\"}");
        assertEquals(1, first.size());
        JSONObject answer = body(first.get(0));
        assertEquals(0, answer.getInt("codigoRetorno"));
        // The identifier is Base64 without line breaks and decodes to 350 bytes.
        byte[] profile = Base64.decode(answer.getString("identificador"), Base64.NO_WRAP);
        assertEquals(350, profile.length);

        List<String> second = idVirtual("{\"cpf\":\"12345678900\",\"idSessao\":\"def456\"}");
        assertEquals(1, second.size());
        byte[] again = Base64.decode(body(second.get(0)).getString("identificador"), Base64.NO_WRAP);
        // bytes 22 to 70 are the device part; 2 to 22 the hash bound to the session
        assertArrayEquals(Arrays.copyOfRange(profile, 22, 70), Arrays.copyOfRange(again, 22, 70));
        assertFalse(Arrays.equals(Arrays.copyOfRange(profile, 2, 22), Arrays.copyOfRange(again, 2, 22)));

        // The post is sent in the background, so it is awaited for up to about 3 s before its SOAP
        // operation is checked.
        for (int i = 0; i < 300 && server.posts().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(server.posts().get(0).contains("<scp:getVirtualId>"));
    }

    @Test
    public void errorsAnswerTheirCodesOnce() throws Exception {
        // A missing idSessao is answered with code 23 at once, with no polling. An unknown action
        // answers 19.
        List<String> missing = call("IdVirtual", "getIdVirtual", "{\"cpf\":\"1\"}");
        assertEquals(23, body(missing.get(0)).getInt("codigoRetorno"));
        assertEquals(19, body(call("IdVirtual", "other", "{}").get(0)).getInt("codigoRetorno"));

        // An empty session id fails with code 11 and its message, answered once. Repeating the
        // request again yields exactly one answer.
        List<String> empty = idVirtual("{\"cpf\":\"1\",\"idSessao\":\"\"}");
        assertEquals(1, empty.size());
        assertEquals(11, body(empty.get(0)).getInt("codigoRetorno"));
        assertEquals("Nonce parameter is empty or null.", body(empty.get(0)).getString("mensagem"));
        assertEquals(1, idVirtual("{\"cpf\":\"1\",\"idSessao\":\"\"}").size());
    }
}
