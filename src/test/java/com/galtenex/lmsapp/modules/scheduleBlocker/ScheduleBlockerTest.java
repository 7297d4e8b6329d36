/*
 * Robolectric tests for the lead blocker popup, driven through an AppHost. showBlocker asks the
 * module to show a popup for a fixed lead. shownPopup then starts the service that was requested
 * and returns the newest overlay window, so each test calls them in that order before acting on
 * views. Each test's state lives in the fields: the host, the service controller (used later by
 * assertClosed) and the media players the code creates. Results are read back from the shadows:
 * started activities and services, alarms, toasts and the JS events the runtime stub recorded.
 */
package com.galtenex.lmsapp.modules.scheduleBlocker;

import static com.galtenex.lmsapp.AppHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.bridge.ReadableMap;
import com.galtenex.lmsapp.ActionBarHomeActivity;
import com.galtenex.lmsapp.AppHost;
import com.galtenex.lmsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScheduleBlockerTest {
    private AppHost host;
    /**
     * Set by shownPopup. The first test reuses it to send a second start command to the same
     * service instance.
     */
    private ServiceController<ScheduleBlockerService> popup;
    /**
     * Filled by the create listener in setUp, in creation order, so index 0 is the first sound
     * played in a test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // Overlay drawing is reported as allowed, so the popup can add its window through the
        // window manager.
        ShadowSettings.setCanDrawOverlays(true);
        // Registers the raw blocker sound with a 400 ms duration and no preparation delay. That is
        // shorter than the 500 ms showBlocker waits, so the first test can expect the player to
        // have reached END.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.galtenex.lmsapp/" + R.raw.blocker),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private void showBlocker(String lang, String deepLink) {
        // Lead 7, "Budi", phone 08123456789. Tests compare against these values in alarm extras,
        // dial and SMS URIs, and JS events.
        host.module(ScheduleBlockerModule.class).showBlocker("Budi", "Jakarta", "Avanza", "08123456789", 7, "E-7", lang, deepLink);
        // These 500 ms also show up in the alarm time expected by
        // showBlockerWhileThePopupRunsSetsAnAlarm: now + 500 + 30_000.
        idleFor(500);
    }

    /** Starts the popup service that was asked for, as Android would, and returns its window. */
    private View shownPopup() {
        // getNextStartedService pops the intent. Each call consumes one start request, and a test
        // that expects none can assert null.
        Intent start = shadowOf(host.app).getNextStartedService();
        popup = Robolectric.buildService(ScheduleBlockerService.class, start).create().startCommand(0, 1);
        return window();
    }

    private View window() {
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(host.app.getSystemService(WindowManager.class))).getViews();
        // The last view is the most recently added. null when none are left is what assertClosed
        // relies on.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private static String text(View window, int id) {
        // The cast fails if the id is not a TextView in this window.
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /**
     * Makes ActivityManager report ScheduleBlockerService as running. The tests show that while it
     * runs, a new showBlocker or snooze alarm schedules an alarm instead of starting the service.
     */
    private void running() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(host.app, ScheduleBlockerService.class);
        shadowOf(host.app.getSystemService(ActivityManager.class)).setServices(List.of(info));
    }

    private ScheduledAlarm nextAlarm() {
        return shadowOf(host.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    private Intent alarmIntent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private List<String> logEvents() {
        List<String> names = new ArrayList<>();
        // Only LOG_EVENT emissions count; their payload map's "name" is collected in emit order.
        for (List<Object> event : host.js.calls("RCTDeviceEventEmitter", "emit")) {
            if (event.get(0).equals("LOG_EVENT")) {
                names.add(((ReadableMap) event.get(1)).getString("name"));
            }
        }
        return names;
    }

    private void assertClosed() {
        // Gives the closing time to run before checking that the window is gone and the service
        // stopped itself.
        idleFor(400);
        assertNull(window());
        assertTrue(shadowOf(popup.get()).isStoppedBySelf());
    }

    @Test
    public void showBlockerShowsThePopupInTheLeadsLanguage() {
        showBlocker("id", null);
        View view = shownPopup();
        assertEquals("Budi", text(view, R.id.lead_username));
        assertEquals("Jakarta", text(view, R.id.lead_location));
        assertEquals("Avanza", text(view, R.id.lead_model));
        // A first showing counts as one lead.
        assertEquals("1", text(view, R.id.lead_count));
        assertEquals("Prospek Baru", text(view, R.id.new_lead));
        assertEquals("Telepon", text(view, R.id.tvCall));
        assertEquals("Pesan", text(view, R.id.tvMessage));
        assertEquals("Tunda", text(view, R.id.tvSnooze));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertNotNull(view.findViewById(R.id.outer_circle).getAnimation());
        assertEquals(List.of("BlockerPopupAppeared"), logEvents());

        host.module(ScheduleBlockerModule.class).showBlocker("Hana", "Bandung", "Brio", "08129876543", 8, "E-8", "en", null);
        idleFor(500);
        // A second request while the popup is up goes to the same service. Exactly one window
        // afterwards, showing the new lead, means the content is replaced and no window is
        // stacked.
        popup.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        assertEquals(1, ((ShadowWindowManagerImpl) shadowOf(host.app.getSystemService(WindowManager.class))).getViews().size());
        assertEquals("Hana", text(window(), R.id.lead_username));
    }

    @Test
    public void showBlockerWhileThePopupRunsSetsAnAlarm() {
        running();
        long now = ShadowSystem.currentTimeMillis();
        showBlocker("en", null);
        ScheduledAlarm alarm = nextAlarm();
        // Trigger time = time before showBlocker + 500 ms of idling + a 30 s delay, e.g. now 1_000
        // gives 31_500.
        assertEquals(now + 500 + 30_000, alarm.triggerAtTime);
        Intent snoozed = alarmIntent(alarm);
        assertEquals(ScheduleBlockerConstant.SNOOZED_BROADCAST, snoozed.getAction());
        assertEquals(ScheduleBlockerBroadcastReceiver.class.getName(), snoozed.getComponent().getClassName());
        assertEquals("Budi", snoozed.getStringExtra("name"));
        assertEquals(1, snoozed.getIntExtra("snoozed_count", 0));
        // The PendingIntent's request code is also carried as an extra in its own intent.
        assertEquals(shadowOf(alarm.operation).getRequestCode(), snoozed.getIntExtra("uniqueCodeForBroadcast", 0));
        // While the popup is running, no second service start is requested.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    private void act(int id, boolean drop) {
        View target = window().findViewById(id);
        // drop selects the drag-and-drop path, false a plain click. Both must close the popup.
        if (drop) {
            // Every view hears that the lead circle's drag started; the one under it gets the drop.
            window().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        } else {
            target.performClick();
        }
        assertClosed();
    }

    private Intent started() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void popupActionsStartTheirAppAndClose() {
        for (boolean drop : new boolean[]{false, true}) {
            showBlocker("en", null);
            shownPopup();
            act(R.id.call, drop);
            // Without CALL_PHONE granted, the call action closes the popup but starts no activity.
            assertNull(started());

            showBlocker("en", null);
            shownPopup();
            shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
            act(R.id.call, drop);
            assertEquals("tel:08123456789", started().getDataString());
            // Revoked so the next loop round again begins with no call permission.
            shadowOf(host.app).denyPermissions(Manifest.permission.CALL_PHONE);

            showBlocker("en", null);
            shownPopup();
            act(R.id.message, drop);
            assertEquals("sms:08123456789", started().getDataString());

            showBlocker("en", null);
            shownPopup();
            // Clicks go to the lead circle itself, drops to its container.
            act(drop ? R.id.lead_circle_container : R.id.lead_circle, drop);
            assertEquals(ActionBarHomeActivity.class.getName(), started().getComponent().getClassName());
        }
        // Only the first loop round is checked: one appearance plus one action event per showing.
        assertEquals(List.of("BlockerPopupAppeared", "BlockerPopup_PhoneCall", "BlockerPopupAppeared", "BlockerPopup_PhoneCall",
                "BlockerPopupAppeared", "BlockerPopup_SMS", "BlockerPopupAppeared", "BlockerPopup_CenterBubble"),
                logEvents().subList(0, 8));

        showBlocker("en", "lms://lead/7");
        View circle = shownPopup().findViewById(R.id.lead_circle);
        // A touch down and a drag that ends without a drop must leave the circle visible.
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        window().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        window().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        assertEquals(View.VISIBLE, circle.getVisibility());
        // A long click closes the popup and opens the deep link given to showBlocker.
        circle.performLongClick();
        assertClosed();
        assertEquals("lms://lead/7", started().getDataString());
    }

    @Test
    public void whatsappOpensTheChatOrSaysItIsMissing() {
        showBlocker("en", null);
        shownPopup();
        act(R.id.whatsapp, false);
        assertEquals("WhatsApp not installed", ShadowToast.getTextOfLatestToast());
        // The third recorded emit carries the chat request for lead 7, sent even though WhatsApp
        // did not open.
        ReadableMap chat = (ReadableMap) host.js.calls("RCTDeviceEventEmitter", "emit").get(2).get(1);
        assertEquals(7, chat.getInt("leadId"));
        assertEquals("chat", chat.getString("type"));

        Intent whatsapp = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=08123456789"))
                .setPackage("com.whatsapp");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.whatsapp";
        info.activityInfo.name = "Chat";
        // Registers a resolver for exactly this intent, so the popup's WhatsApp intent now
        // resolves and is started instead of the toast.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(whatsapp, info);
        showBlocker("en", null);
        shownPopup();
        act(R.id.whatsapp, true);
        assertEquals(whatsapp.getData(), started().getData());
    }

    @Test
    public void snoozeSetsTheChosenAlarmAndCloses() {
        showBlocker("id", "lms://lead/7");
        shownPopup().findViewById(R.id.snooze).performClick();
        // idleFor(0) runs already queued work so the snooze view replaces the popup before it is
        // read.
        idleFor(0);
        assertEquals("Tunda untuk", text(window(), R.id.heading));
        long now = ShadowSystem.currentTimeMillis();
        window().findViewById(R.id.min_2).performClick();
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // min_2 gives 120_000 ms from the moment of the click.
        assertEquals(now + 120_000, alarm.triggerAtTime);
        Intent snoozed = alarmIntent(alarm);
        assertEquals("Budi", snoozed.getStringExtra("name"));
        assertEquals("lms://lead/7", snoozed.getStringExtra("deepLink"));
        assertEquals(7, snoozed.getIntExtra("id", 0));
        // With lang "id" the toast keeps the English unit text "mins".
        assertEquals("Tunda peringatan selama 2 mins", ShadowToast.getTextOfLatestToast());
        assertClosed();

        host.module(ScheduleBlockerModule.class).showBlocker("Hana", "Bandung", "Brio", "08129876543", 8, "E-8", "en", null);
        idleFor(500);
        shownPopup().findViewById(R.id.snooze).performClick();
        idleFor(0);
        long later = ShadowSystem.currentTimeMillis();
        window().findViewById(R.id.sec_30).performClick();
        Map<String, Long> times = new HashMap<>();
        // Both alarms remain scheduled; they are keyed by lead name so their order does not
        // matter.
        for (ScheduledAlarm each : alarms.getScheduledAlarms()) {
            times.put(alarmIntent(each).getStringExtra("name"), each.triggerAtTime);
        }
        // Budi's 2 minute alarm is unchanged by Hana's 30 second one.
        assertEquals(Map.of("Budi", now + 120_000, "Hana", later + 30_000), times);
    }

    @Test
    public void backFromSnoozeReturnsToThePopup() {
        showBlocker("en", null);
        shownPopup().findViewById(R.id.snooze).performClick();
        idleFor(0);
        // The back key and the back button both lead from snooze back to the popup, which can be
        // snoozed again.
        window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(400);
        assertEquals("Budi", text(window(), R.id.lead_username));
        window().findViewById(R.id.snooze).performClick();
        idleFor(0);
        window().findViewById(R.id.back).performClick();
        idleFor(0);
        window().findViewById(R.id.snooze).performClick();
        idleFor(0);
        window().findViewById(R.id.sec_30).performClick();
        assertEquals("Snooze alert set for 30 secs", ShadowToast.getTextOfLatestToast());
        assertClosed();
    }

    @Test
    public void snoozeAlarmShowsThePopupOrWaitsAtMostFourTimes() throws Exception {
        showBlocker("en", null);
        shownPopup().findViewById(R.id.snooze).performClick();
        idleFor(0);
        window().findViewById(R.id.min_5).performClick();
        assertClosed();
        ScheduledAlarm alarm = nextAlarm();

        // The first snooze alarm, fired while the service is not reported running, starts the
        // popup service with the lead's extras.
        alarm.operation.send();
        idleFor(0);
        Intent start = shadowOf(host.app).getNextStartedService();
        assertEquals(ScheduleBlockerService.class.getName(), start.getComponent().getClassName());
        assertEquals("Budi", start.getStringExtra("name"));

        running();
        // While the popup runs, each firing schedules a new alarm with snoozed_count one higher:
        // 2, 3, then 4. nextAlarm pops it, so the loop always fires the newest one.
        for (int count = 2; count <= 4; count++) {
            alarm.operation.send();
            idleFor(0);
            alarm = nextAlarm();
            assertEquals(count, alarmIntent(alarm).getIntExtra("snoozed_count", 0));
        }
        // A fifth firing, past count 4, schedules nothing and starts no service.
        alarm.operation.send();
        idleFor(0);
        assertNull(nextAlarm());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
