package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.AppSettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenActivityTest {

    @Test
    public void goodCredentialsOpenHomeWithTheSessionSaved() throws Exception {
        backend();
        LoginScreenActivity login = signIn("asha@example.com", "reader123");

        assertTrue(AppSettingsStore.getInstance(login).isLoggedIn());
        assertEquals("user-1", ApplicationLevel.getInstance().getUserId());
        assertEquals(HomeScreenActivity.class.getName(), nextScreen(login).getComponent().getClassName());
    }
}
