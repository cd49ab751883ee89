/*
 * Tests AlmlLicense's licence check under Robolectric by making every ALMLClient built during a
 * test a Mockito mock. Each mock's bind returns a chosen code, and its authorizeLicense calls back
 * at once with a chosen result, licence and optInfo and the fixed CREATE_TIME. One RSA key pair
 * signs the licences that should pass, and a second pair makes ones that should fail. Each test
 * then checks the result code, the tag at the end of the user message and the text of the log. The
 * static helpers are public because AuHelperTest imports them to build the same market and
 * licences.
 */
package com.lanretix.market.alml.sample.licensesample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;

import com.lanretix.market.alml.lib.ALMLClient;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the licence check, with the market played by a mocked ALMLClient. */
@RunWith(RobolectricTestRunner.class)
public class AlmlLicenseTest {

    /**
     * Handed to every callback as createTime; a licence passes only when its plaintext is
     * CREATE_TIME followed by the package name, and the reverse order fails.
     */
    public static final String CREATE_TIME = "20261216064000";
    /**
     * Generated once when the class loads and shared with AuHelperTest, so licences and
     * publicKey() always come from the same pair.
     */
    public static final KeyPair KEYS = newKeys();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The package name that a licence's plaintext must end with.
     */
    private final String packageName = context.getPackageName();

    /** The market as a test sets it: every ALMLClient built binds with bindResult and answers so. */
    public static MockedConstruction<ALMLClient> market(int bindResult, int result, String licence,
            Map<String, Object> optInfo) {
        // Intercepts every new ALMLClient until the returned object is closed, so callers must
        // close it (try-with-resources) or later code keeps getting mocks; the lambda runs once
        // per constructed client.
        return Mockito.mockConstruction(ALMLClient.class, (client, construction) -> {
            when(client.bind(any())).thenReturn(bindResult);
            doAnswer(call -> {
                // Argument 1 is the callback, and it runs synchronously on the calling thread, so
                // the answer has arrived before authorizeLicense returns.
                call.<ALMLClient.IALMLClientCallback>getArgument(1)
                        .onAuthorizeLicenseResult(result, licence, CREATE_TIME, optInfo);
                // doAnswer on a void method still needs a return value, and null serves.
                return null;
            }).when(client).authorizeLicense(anyString(), any(), anyInt(), anyString());
        });
    }

    /** A licence as the licence server makes it: plaintext encrypted under its private key, Base64. */
    public static String licence(PrivateKey key, String plaintext) throws Exception {
        // Encrypting with the private key means only the matching public key can decrypt it; with
        // PKCS#1 padding the plaintext must fit in the modulus length minus 11 bytes, or doFinal
        // throws.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * X.509 encoding of the shared public key in Base64, the form AlmlLicense takes as its key.
     */
    public static String publicKey() {
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    public static Map<String, Object> apass(int status) {
        // The only optInfo entry the tests use; singletonMap is immutable.
        return Collections.singletonMap("apassStatus", status);
    }

    private static KeyPair newKeys() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            // Wrapped as unchecked so it can initialise a static field; a failure here makes the
            // class fail to load.
            throw new IllegalStateException(e);
        }
    }

    /** Runs one check against the market and returns the AlmlLicense that took the answer. */
    private AlmlLicense check(MockedConstruction<ALMLClient> market, String key) {
        // Closing even when an assertion fails keeps the mock from leaking into the next loop
        // iteration.
        try (MockedConstruction<ALMLClient> m = market) {
            AlmlLicense license = new AlmlLicense(context, key);
            // The answer has already come by this point, because the mocked callback ran inside
            // the request.
            assertTrue(license.requestLicense());
            assertTrue(license.isResponsed());
            return license;
        }
    }

    @Test
    public void bindFailuresGiveTheirMessagesAndSendNoRequest() {
        // Parallel arrays, read by index: -1 has its own message, while -2, -99 and an unknown -7
        // share ALB-1 and differ only in the log.
        int[] codes = {-1, -2, -99, -7};
        String[] messages = {"au Marketアプリがインストールされていないか", "システムエラー(ALB-1)",
                "システムエラー(ALB-1)", "システムエラー(ALB-1)"};
        String[] logs = {"ALML_MARKET_APP_NOTHING(-1)", "ALML_PERMISSION_ERROR(-2)",
                "ALML_APPLICATION_ERROR(-99)", "unknown result(-7)"};
        for (int i = 0; i < codes.length; i++) {
            try (MockedConstruction<ALMLClient> m = market(codes[i], 0, null, null)) {
                AlmlLicense license = new AlmlLicense(context, publicKey());
                assertFalse(license.requestLicense());
                assertTrue(license.getUserMessage(), license.getUserMessage().startsWith(messages[i]));
                assertTrue(license.getLog(), license.getLog().contains(logs[i]));
                // The first client built by this AlmlLicense; never() proves that no licence
                // request follows a failed bind.
                verify(m.constructed().get(0), never()).authorizeLicense(anyString(), any(), anyInt(), anyString());
            }
        }
    }

    @Test
    public void marketErrorCodesGiveTheirMessages() {
        // Bind succeeds here and the market answers with the error. Known codes end the message
        // with (AL-n), while an unknown code such as -50 ends it with a bare (-50) and is logged
        // as unknown result.
        int[] codes = {-1, -2, -5, -93, -50};
        String[] tags = {"(AL-1)", "(AL-2)", "(AL-5)", "(AL-93)", "(-50)"};
        String[] logs = {"ALML_CONNECT_ERROR(-1)", "ALML_SERVER_ERROR(-2)", "ALML_UPDATING(-5)",
                "ALML_DISABLED_AUIDSETTING(-93)", "unknown result(-50)"};
        for (int i = 0; i < codes.length; i++) {
            AlmlLicense license = check(market(0, codes[i], null, null), publicKey());
            assertEquals(codes[i], license.getResultCode());
            assertTrue(license.getUserMessage(), license.getUserMessage().endsWith(tags[i]));
            assertTrue(license.getLog(), license.getLog().contains(logs[i]));
        }
    }

    @Test
    public void licencesThatFailVerificationEndInMinus99() throws Exception {
        KeyPair other = newKeys();
        // Four failures: no licence, a licence from the other key (decryption fails), the right
        // key with the plaintext in reverse order, and an empty public key. apass(1) in each
        // leaves the licence alone to decide.
        String[][] cases = {
                {null, publicKey(), "[license null]"},
                {licence(other.getPrivate(), CREATE_TIME + packageName), publicKey(), "BadPaddingException"},
                {licence(KEYS.getPrivate(), packageName + CREATE_TIME), publicKey(), "[not equal("},
                {licence(KEYS.getPrivate(), CREATE_TIME + packageName), "", "[publickey decode error]"}};
        for (String[] c : cases) {
            AlmlLicense license = check(market(0, 0, c[0], apass(1)), c[1]);
            // The market answered 0, yet a failed verification turns the result into -99.
            assertEquals(-99, license.getResultCode());
            assertTrue(license.getUserMessage(), license.getUserMessage().endsWith("(AL-99)"));
            assertTrue(license.getLog(), license.getLog().contains(c[2]));
        }
    }

    @Test
    public void apassStatusDecidesMembership() throws Exception {
        String valid = licence(KEYS.getPrivate(), CREATE_TIME + packageName);
        // Statuses 2 and 0 give 0, while -1 and 5 give -99, even though the log shows the licence
        // itself passed in every case; getApassStatus returns the status given unchanged.
        int[] statuses = {2, 0, -1, 5};
        int[] results = {0, 0, -99, -99};
        String[] tags = {"(AL-0)", "(AL-0)", "(AL-99)", "(AL-99)"};
        for (int i = 0; i < statuses.length; i++) {
            AlmlLicense license = check(market(0, 0, valid, apass(statuses[i])), publicKey());
            assertEquals(results[i], license.getResultCode());
            assertEquals(statuses[i], license.getApassStatus());
            assertTrue(license.getUserMessage(), license.getUserMessage().endsWith(tags[i]));
            assertTrue(license.getLog(), license.getLog().contains("license check:OK"));
        }
    }
}
