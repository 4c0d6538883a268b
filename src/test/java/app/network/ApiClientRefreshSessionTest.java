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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ApiClientRefreshSessionTest {

    @Test
    public void anExpiredSessionIsRenewedSilentlyAndTheRequestGoesThrough() throws Exception {
        backend();
        signIn("nila@example.com", "Session123");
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
}
