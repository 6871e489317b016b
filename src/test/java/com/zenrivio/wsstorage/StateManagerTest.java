/*
 * Robolectric tests for how StateManager stores the user PIN and safe SIM numbers, and for the AES
 * helper it uses. setUp clears the singletons before each test, so every getInstance call builds a
 * fresh instance that reads its state back from SharedPreferences, as after an app restart.
 */
package com.zenrivio.wsstorage;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.encryption.TokenEncryptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StateManagerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        ConfigTestSupport.restart();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pinIsStoredAsTokenEncryptedAndSurvivesRestart() throws Exception {
        StateManager sm = StateManager.getInstance(context);
        sm.setUserPin("123456", true);
        String key = sm.getDeviceKey();

        // A second restart makes the new instance load the device key and PIN from storage rather
        // than from memory.
        ConfigTestSupport.restart();
        StateManager fresh = StateManager.getInstance(context);
        assertEquals(key, fresh.getDeviceKey());
        assertEquals(TokenEncryptor.encrypt("123456"), fresh.getUserPin());

        // The raw preference holds the token-encrypted PIN wrapped again with AES under the device
        // key, so two layers are applied on write.
        String raw = context.getSharedPreferences("QuaveVexAppConfig", 0).getString("UserPIN", null);
        assertNotEquals(TokenEncryptor.encrypt("123456"), raw);
        assertEquals(TokenEncryptor.encrypt("123456"), AESEncryption.decrypt(raw, key));
    }

    @Test
    public void shortPinIsRejected() {
        StateManager sm = StateManager.getInstance(context);
        // Five digits is rejected and leaves an empty PIN, while six digits are accepted above.
        sm.setUserPin("12345", true);
        assertEquals("", sm.getUserPin());
    }

    @Test
    public void safeSimIsFoundByItsCiphertext() {
        StateManager sm = StateManager.getInstance(context);
        assertFalse(sm.isSafeSim("310260000000001"));
        sm.addSafeSim("310260000000001");
        assertTrue(sm.isSafeSim("310260000000001"));
        assertFalse(sm.isSafeSim("310260000000002"));
    }

    @Test
    public void aesRoundTripIsDeterministic() {
        String c1 = AESEncryption.encrypt("hello", "some device key");
        // The same text and key must give the same ciphertext every time.
        assertEquals(c1, AESEncryption.encrypt("hello", "some device key"));
        assertNotEquals(c1, AESEncryption.encrypt("hello", "another key"));
        assertEquals("hello", AESEncryption.decrypt(c1, "some device key"));
    }
}
