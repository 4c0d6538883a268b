package app.network;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AccountsData;
import com.galridex.reader.activity.ProfileActivity;
import com.galridex.reader.utility.AppSettingsStore;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ApiClientRefreshSessionTest {

    @Test
    public void anExpiredSessionIsRenewedSilentlyAndTheRequestGoesThrough() throws Exception {
        backend();
        signIn("nila@example.com", "Session123");
        // The token is kept before expiry so that the assertion below can show a different one is
        // in use afterwards.
        String expired = ApplicationLevel.getInstance().getSessionAuthToken();
        Backend.get().expireSession("user-8");

        // As the discussion screens open the profile editor.
        ProfileActivity profile = launch(ProfileActivity.class, new Intent().putExtra("IS_ZOOM", true));
        ((EditText) profile.findViewById(R.id.inner_container).findViewWithTag("city")).setText("Thrissur");
        profile.findViewById(R.id.save_button).performClick();
        waitFor(() -> "Thrissur".equals(AccountsData.user("user-8").optString("city")));

        assertNotEquals(expired, ApplicationLevel.getInstance().getSessionAuthToken());
        assertTrue(AppSettingsStore.getInstance(profile).isLoggedIn());
        assertEquals("user-8", ApplicationLevel.getInstance().getUserId());
    }

    @Test
    public void anOpenedStreamReachesTheCallerStillReadable() throws Exception {
        Backend backend = backend();
        String domain = backend.data().getJSONObject("organisation").getJSONObject("response").getJSONArray("domainName").getString(0);
        // The API base URL is read from the reader.api.url system property, and the path is
        // appended to it.
        InputStream stream = ApiClient.openStream(new URL(System.getProperty("reader.api.url") + "organisation/settings?domain=" + domain));
        assertTrue(IOUtils.toString(stream, StandardCharsets.UTF_8).contains(domain));
    }
}
