package com.ralrenex.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.ralrenex.Device;
import com.ralrenex.data.DownloaderService;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.entities.User;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void loginAcceptsTheRightPasswordOnly() {
        User registered = NetworkUtilities.register("ann@example.com", "right-one", "solo", Device.app());
        assertEquals(0, registered.role);

        User user = NetworkUtilities.login("Ann@Example.com", "right-one", Device.app());
        assertEquals(0, user.role);
        assertTrue(user.displayName.length() > 0);
        assertEquals(registered.id, user.id);

        assertEquals(761, NetworkUtilities.login("ann@example.com", "wrong-one", Device.app()).role);
    }

    @Test
    public void projectsDownloadFillsTheProvider() throws Exception {
        Device.signedIn("bob@example.com");
        String token = NetworkUtilities.login("bob@example.com", "secret1", Device.app()).displayName;
        HttpPost post = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/add/");
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
                new BasicNameValuePair("token", token), new BasicNameValuePair("name", "Shop app"))));
        assertEquals(200, new DefaultHttpClient().execute(post).getStatusLine().getStatusCode());

        Device.app().startService(new Intent(Device.app(), DownloaderService.class).putExtra("extra_item_type", 701));
        Device.runServices();

        Cursor c = Device.app().getContentResolver().query(Uri.parse(LaunchProvider.CONTENT_URI + "/101"),
                new String[]{"name"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Shop app", c.getString(0));
        c.close();
    }
}
