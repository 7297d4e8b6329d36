/*
 * Checks that the manifest's application is MainApplication with its notification channel, that
 * LmsAppPackage yields its modules by name in list order, and that the launcher activity starts
 * and creates the React instance.
 */
package com.galtenex.lmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startsFromManifestAndRegistersTheSixModules() {
        // The cast fails if the manifest names a different application class.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Looks up the channel by the same string resource that onCreate uses for its id.
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.default_notification_channel_id)));

        List<String> names = new ArrayList<>();
        for (NativeModule module : new AppHost().modules) {
            names.add(module.getName());
        }
        // Compares module names, which differ from some class names, in the order LmsAppPackage
        // lists them.
        assertEquals(List.of("NativeBridge", "CustomDialogModule", "DialCallModule", "ScheduleBlocker",
                "ShareFileAndroid", "SyncAdapterModuleWork"), names);
    }

    @Test
    public void launcherActivityStarts() {
        // setup drives the activity through create, start and resume.
        ActionBarHomeActivity activity = Robolectric.buildActivity(ActionBarHomeActivity.class).setup().get();
        assertEquals("LMSReactNative", activity.getMainComponentName());
        // hasInstance is true only after the host has built its instance manager.
        assertTrue(((MainApplication) activity.getApplication()).getReactNativeHost().hasInstance());
    }
}
