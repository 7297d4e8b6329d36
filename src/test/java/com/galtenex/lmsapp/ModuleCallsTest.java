/*
 * Calls each module method the JS app uses and checks what it causes: intents, dialogs, toasts,
 * permission requests and callbacks. Every test starts with a new AppHost and a launcher activity
 * that React Native treats as current, because some methods start activities from it. Callback
 * arguments collect in callbacks in arrival order. Contacts data comes from a DeviceProvider set
 * up per test.
 */
package com.galtenex.lmsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;
import com.galtenex.lmsapp.modules.listDialog.CustomDialogModule;
import com.galtenex.lmsapp.modules.makeCall.DialCallModule;
import com.galtenex.lmsapp.modules.shareFile.ShareFileIntentModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleCallsTest {
    /**
     * The two runtime permissions asked for after the overlay step, in the order the request lists
     * them.
     */
    private static final String[] ASKED = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private AppHost host;
    /**
     * Each entry is one callback's argument array, read by index.
     */
    private final List<Object[]> callbacks = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        resume();
    }

    /** A new launcher activity that React Native makes the current one. */
    private Activity resume() {
        // setup brings the activity to resumed, and onHostResume then makes it the runtime's
        // current activity.
        Activity activity = Robolectric.buildActivity(ActionBarHomeActivity.class).setup().get();
        host.js.onHostResume(activity);
        return activity;
    }

    private PermissionsRequest asked(Activity activity) {
        // Null while the activity has not asked for any permission.
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void overlayPermissionAsksForTheOverlayThenTheOthersOnce() {
        BridgeModule bridge = host.module(BridgeModule.class);
        Activity first = host.js.getCurrentActivity();
        // Overlay is not granted yet, so the bridge only opens the overlay settings for this app,
        // for a result, and asks for no other permission.
        bridge.overlayPermission("en");
        ShadowActivity.IntentForResult overlay = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), overlay.intent.getDataString());
        // The request code has to match for the result below to continue the flow.
        assertEquals(BridgeModule.OVERLAY_RESULT_CODE, overlay.requestCode);
        assertNull(asked(first));

        // RESULT_OK for that code makes the bridge ask for both permissions and save the done
        // flag.
        host.js.onActivityResult(first, BridgeModule.OVERLAY_RESULT_CODE, Activity.RESULT_OK, null);
        assertArrayEquals(ASKED, asked(first).requestedPermissions);
        assertTrue(host.app.getSharedPreferences(BridgeModule.APP_PREF, 0).getBoolean(BridgeModule.PERMISSION_WORK_DONE, false));

        Activity later = resume();
        // With the flag saved, a newly resumed activity is asked for nothing.
        bridge.overlayPermission("en");
        assertNull(asked(later));

        // With the preferences cleared and overlay already granted, the bridge skips the settings
        // screen and asks for the permissions directly.
        host.app.getSharedPreferences(BridgeModule.APP_PREF, 0).edit().clear().commit();
        ShadowSettings.setCanDrawOverlays(true);
        bridge.overlayPermission("en");
        assertArrayEquals(ASKED, asked(later).requestedPermissions);
    }

    @Test
    public void permissionsCountOnlyWhenAllAreGranted() {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // One of the two is granted, so the check fails: every permission in the array must be
        // granted.
        assertFalse(BridgeModule.hasPermissions(host.app, ASKED));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(BridgeModule.hasPermissions(host.app, ASKED));
    }

    @Test
    public void notificationSettingsOpenForTheApp() {
        host.module(BridgeModule.class).openNotificationSettings();
        // The settings intent is started from the current activity, not from the application.
        Intent settings = shadowOf(host.js.getCurrentActivity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(host.app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Package and uid are also sent under the plain keys app_package and app_uid, besides the
        // platform extra.
        assertEquals(host.app.getPackageName(), settings.getStringExtra("app_package"));
        assertEquals(host.app.getApplicationInfo().uid, settings.getIntExtra("app_uid", -1));
    }

    @Test
    public void listDialogCallsBackWithTheTappedIndex() {
        // Shows the items in their given order under the title, with the callback receiving the
        // choice.
        host.module(CustomDialogModule.class).showListDialog(JavaOnlyArray.of("Hot", "Warm", "Cold"), "Status",
                args -> callbacks.add(args));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getCount());
        assertEquals("Warm", dialog.getListView().getItemAtPosition(1));
        // Tapping position 1 calls back once with that index as the only argument.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertArrayEquals(new Object[]{1}, callbacks.get(0));
    }

    /**
     * The number and contact name never change; only the dial mode, the messaging option and the
     * language vary.
     */
    private void makeCall(boolean dialer, boolean whatsapp, String lang) {
        host.module(DialCallModule.class).makeCall("08123456789", dialer, whatsapp, lang, "Budi", args -> callbacks.add(args));
    }

    @Test
    public void phoneCallsOpenTheDialerOrCallDirectly() {
        // Dialer flag on: ACTION_DIAL with a tel: URI, which opens the dialer without placing the
        // call.
        makeCall(true, false, "en");
        Intent dial = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:08123456789", dial.getDataString());
        // Dialer flag off: ACTION_CALL, which places the call directly.
        makeCall(false, false, "en");
        assertEquals(Intent.ACTION_CALL, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void whatsappCallUsesTheContactsWhatsappRow() {
        // The data table has one row with _id 42; the first array gives the column names.
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY)
                .put("data", new Object[]{"_id"}, new Object[]{42L});
        makeCall(false, true, "en");
        // The callback gets true, and a call intent is started for that row.
        assertArrayEquals(new Object[]{true}, callbacks.get(0));
        Intent call = shadowOf(host.app).getNextStartedActivity();
        // The call targets the contacts data URI built from id 42.
        assertEquals("content://com.android.contacts/data/42", call.getDataString());
        assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.voip.call", call.getType());
        assertEquals("com.whatsapp", call.getPackage());
    }

    @Test
    public void whatsappCallWithoutRowWarnsInTheLeadsLanguage() {
        // Only phone_lookup has rows, so a query on data gets null back from DeviceProvider.
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY)
                .put("phone_lookup", new Object[]{"_id"}, new Object[]{5L});
        // Language ID and a null language give different warning texts, and both calls report
        // false.
        makeCall(false, true, "ID");
        assertArrayEquals(new Object[]{false}, callbacks.get(0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tidak dapat"));
        makeCall(false, true, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to call"));
        // Neither failed attempt starts any activity.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void whatsappCallToUnsavedNumberOffersToAddTheContact() {
        // With no contacts provider set up, the number is treated as unsaved and a dialog offers
        // to add it.
        makeCall(false, true, "en");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs due looper work so the event emitted on the click gets recorded.
        AppHost.idleFor(0);
        List<Object> event = host.js.calls("RCTDeviceEventEmitter", "emit").get(0);
        assertEquals("LOG_EVENT", event.get(0));
        // The event is LOG_EVENT, and the name field in its payload says which action was logged.
        assertEquals("SaveContact", ((ReadableMap) event.get(1)).getString("name"));
        Intent editor = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, editor.getAction());
        // The contact editor opens with the number prefilled exactly as dialled.
        assertEquals("08123456789", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void shareSendsThePathAsText() {
        // The path is sent as the text body of a plain-text share, wrapped in a chooser titled
        // Share Detail.
        host.module(ShareFileIntentModule.class).shareImage("/sdcard/quote.pdf");
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals("Share Detail", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("/sdcard/quote.pdf", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Price Quote", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
