/*
 * Drives incoming and outgoing calls through the manifest's phone receiver and checks the JS
 * events, the lookup service, the card windows, and the card's gestures and buttons. Each test
 * resets the receiver's static listener and builds a new AppHost. It also sets up a call log with
 * three calls from one number, at one minute, three hours and two days before the shadow clock.
 * Broadcasts go to a new receiver instance, after which due looper work runs. JS answers through
 * BridgeModule.setCallerInfo, and the card is started by hand from the service intent the receiver
 * queued.
 */
package com.galtenex.lmsapp.modules.callerinfo;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static com.galtenex.lmsapp.AppHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReadableMap;
import com.galtenex.lmsapp.ActionBarHomeActivity;
import com.galtenex.lmsapp.AppHost;
import com.galtenex.lmsapp.BridgeModule;
import com.galtenex.lmsapp.DeviceProvider;
import com.galtenex.lmsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeadCardTest {
    private static final String NUMBER = "+919876543210";
    private AppHost host;
    private BridgeModule bridge;
    private ServiceController<CallerInfoService> card;

    @Before
    public void setUp() {
        // The call detector is static: each test starts with one made for its own app.
        PhoneCallReceiver.listener = null;
        host = new AppHost();
        bridge = host.module(BridgeModule.class);
        ShadowSettings.setCanDrawOverlays(true);
        // Dates come from Robolectric's clock, so the relative times on the card stay fixed. The
        // durations are 30, 10 and 20 seconds, newest first.
        long now = ShadowSystem.currentTimeMillis();
        Robolectric.setupContentProvider(DeviceProvider.class, CallLog.AUTHORITY).put("calls",
                new Object[]{"number", "duration", "date"},
                new Object[]{NUMBER, "30", "" + (now - 60_000)},
                new Object[]{NUMBER, "10", "" + (now - 3 * 3_600_000)},
                new Object[]{NUMBER, "20", "" + (now - 2 * 86_400_000)});
    }

    /** As Android delivers to a manifest receiver: a new instance of the class that it names. */
    private void broadcast(Intent intent) throws ReflectiveOperationException {
        // Takes the first receiver that the manifest registers for the intent's action.
        String receiver = host.app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).getConstructor().newInstance()).onReceive(host.app, intent);
        // Runs work the receiver posted, such as JS emits, before the test reads results.
        idleFor(0);
    }

    private void phoneState(int state, String extraState, String number) throws ReflectiveOperationException {
        // Shadow state is set before the broadcast, so code that reads the telephony service
        // during onReceive sees the same state and number.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(state, number);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState).putExtra("incoming_number", number));
    }

    private void answerLookup(String deepLink) {
        // The JS answer for lead 7, marked as a favourite. The second of looper time lets delayed
        // work after the answer run.
        bridge.setCallerInfo(7, "E-7", "Budi", "Avanza", "Follow up today", true, deepLink);
        idleFor(1000);
    }

    /** Starts the last card that the receiver asked for, as Android would, and returns its window. */
    private View shownCard() {
        Intent last = null;
        // Drains the started-service queue and keeps the newest, so later checks on that queue
        // start empty.
        for (Intent next; (next = shadowOf(host.app).getNextStartedService()) != null; ) {
            last = next;
        }
        // Fails if the newest start is not the card service.
        assertEquals(CallerInfoService.class.getName(), last.getComponent().getClassName());
        return showCard(last);
    }

    private View showCard(Intent intent) {
        // Stored in card so tests can send more start commands or check that the service stopped
        // itself.
        card = Robolectric.buildService(CallerInfoService.class, intent).create().startCommand(0, 1);
        List<View> views = windowViews();
        return views.get(views.size() - 1);
    }

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) shadowOf(host.app.getSystemService(WindowManager.class))).getViews();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private List<List<Object>> events() {
        return host.js.calls("RCTDeviceEventEmitter", "emit");
    }

    private ReadableMap lastEvent(String name) {
        List<List<Object>> events = events();
        // Checks only the newest emit: its name must match, and its payload map is returned.
        List<Object> last = events.get(events.size() - 1);
        assertEquals(name, last.get(0));
        return (ReadableMap) last.get(1);
    }

    @Test
    public void ringingAsksJsThenShowsTheLeadItAnswers() throws Exception {
        phoneState(CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        // +919876543210 reaches JS as 9876543210, without the leading +91.
        assertEquals("9876543210", lastEvent("CALL_STARTED").getString("number"));

        answerLookup(null);
        View view = shownCard();
        assertEquals("Budi", text(view, R.id.caller_info_name));
        assertEquals("B", text(view, R.id.name_first_letter));
        assertEquals("Avanza", text(view, R.id.caller_info_model));
        assertEquals("Follow up today", text(view, R.id.caller_lead_status));
        assertEquals(View.VISIBLE, view.findViewById(R.id.img_fav_lead).getVisibility());
        // Shows 3 hrs ago, which is the second call-log row, not the call one minute ago.
        assertEquals("3 hrs ago", text(view, R.id.caller_info_last_call));
        // The ringing card hides its heading, while the ended cards below fill it in.
        assertEquals(View.GONE, view.findViewById(R.id.caller_info_head).getVisibility());

        // A second start command to the same service leaves a single window.
        card.startCommand(0, 2);
        assertEquals(1, windowViews().size());
    }

    @Test
    public void ringingInBackgroundStartsTheLookupTask() throws Exception {
        // An empty process list makes the receiver start the lookup service with the number
        // instead of emitting to JS.
        shadowOf(host.app.getSystemService(ActivityManager.class)).setProcesses(List.of());
        phoneState(CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        Intent lookup = shadowOf(host.app).getNextStartedService();
        assertEquals(GetLeadDetailsService.class.getName(), lookup.getComponent().getClassName());
        assertEquals("9876543210", lookup.getStringExtra("number"));
        assertTrue(events().isEmpty());
    }

    @Test
    public void shortNumbersAreNotLookedUp() throws Exception {
        // The five-digit number produces no JS event.
        phoneState(CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "12345");
        assertTrue(events().isEmpty());
    }

    @Test
    public void answeredCallEndsWithTheIncomingEndedCard() throws Exception {
        phoneState(CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        answerLookup(null);
        // Answered, then hung up; the half second lets the ended card be requested before it is
        // shown.
        phoneState(CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        phoneState(CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        idleFor(500);
        View view = shownCard();
        assertEquals(host.app.getString(R.string.incoming_ended_head), text(view, R.id.caller_info_head));
        assertEquals(host.app.getString(R.string.update_in_mart), text(view, R.id.tv_open_in_dealermart));
    }

    @Test
    public void missedCallStopsTheCard() throws Exception {
        phoneState(CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        // Ringing that goes straight to idle stops the card service and starts no new card.
        phoneState(CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        Intent stopped = shadowOf(host.app).getNextStoppedService();
        assertEquals(CallerInfoService.class.getName(), stopped.getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void callEndingWithoutANumberLetsTheNextCallBeLookedUp() throws Exception {
        phoneState(CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        answerLookup(null);
        // The call ends with no number in the broadcast or telephony state. The next ringing call,
        // two seconds later, must still be emitted.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(CALL_STATE_IDLE, null);
        idleFor(2000);
        phoneState(CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "+919812345678");
        assertEquals("9812345678", lastEvent("CALL_STARTED").getString("number"));
    }

    @Test
    public void outgoingCallsEachEndWithCardAndCallDetails() throws Exception {
        // Two rounds check that state left from the first outgoing call does not change the
        // second: both must give the same figures.
        for (int call = 1; call <= 2; call++) {
            broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
            phoneState(CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
            answerLookup(null);
            // Stays off-hook for 44 seconds of looper time before hanging up.
            idleFor(44_000);
            phoneState(CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
            idleFor(1000);

            ReadableMap details = lastEvent("PHONE_CALL_DETAILS");
            // A duration of 30 matches the newest call-log row, and totalDuration must be 46 in
            // both rounds.
            assertEquals(30, details.getInt("duration"));
            assertEquals("call " + call, 46, details.getInt("totalDuration"));
            assertEquals("9876543210", details.getString("number"));
            View view = shownCard();
            assertEquals(host.app.getString(R.string.outgoing_ended_head), text(view, R.id.caller_info_head));
            // Two more seconds let delayed work from this round run before the next call.
            idleFor(2000);
        }
    }

    @Test
    public void parkedCardIsShownOnceOnly() throws Exception {
        phoneState(CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        answerLookup(null);
        // A second identical answer must not start a second card.
        answerLookup(null);
        assertEquals(CallerInfoService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    private Intent cardIntent(int type, String deepLink) {
        // Builds a card intent directly with the caller_dialog, name and deep_link extras.
        return new Intent(host.app, CallerInfoService.class).putExtra("caller_dialog", type)
                .putExtra("name", "Budi").putExtra("deep_link", deepLink);
    }

    private void assertDismissed() {
        // After 400 ms for the dismissal, no window is left and the service has stopped itself.
        idleFor(400);
        assertTrue(windowViews().isEmpty());
        assertTrue(shadowOf(card.get()).isStoppedBySelf());
    }

    private static MotionEvent touch(int action, float x, long time) {
        // Single-pointer event at y 100 with down time 0 and the given x and event time.
        return MotionEvent.obtain(0, time, action, x, 100, 0);
    }

    @Test
    public void cardGoesOnFlingBackAndOutsideTap() {
        // Swipes of 500 px right (100 to 600) and 500 px left (100 to -400), each over 100 ms with
        // a midpoint move at 50 ms, both dismiss the card.
        for (float endX : new float[]{600, -400}) {
            View view = showCard(cardIntent(CallerInfoService.DIALOG_INCOMING_STARTED, null));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 0));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, (100 + endX) / 2, 50));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, endX, 100));
            assertDismissed();
        }

        // The back key also dismisses an incoming card.
        showCard(cardIntent(CallerInfoService.DIALOG_INCOMING_STARTED, null))
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertDismissed();

        View ringing = showCard(cardIntent(CallerInfoService.DIALOG_INCOMING_STARTED, null));
        // An outside tap leaves a ringing card in place, and back then closes it before the next
        // case.
        ringing.dispatchTouchEvent(touch(MotionEvent.ACTION_OUTSIDE, 0, 0));
        idleFor(400);
        assertFalse(windowViews().isEmpty());
        ringing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(400);

        // An outside tap does dismiss an outgoing-ended card.
        showCard(cardIntent(CallerInfoService.DIALOG_OUTGOING_ENDED, null))
                .dispatchTouchEvent(touch(MotionEvent.ACTION_OUTSIDE, 0, 0));
        assertDismissed();
    }

    @Test
    public void openButtonOpensTheAppOrTheDeepLink() {
        // With no deep link, the button opens the launcher activity; with a link, it opens an
        // ACTION_VIEW for that link.
        showCard(cardIntent(CallerInfoService.DIALOG_INCOMING_ENDED, null)).findViewById(R.id.tv_open_in_dealermart).performClick();
        assertDismissed();
        assertEquals(ActionBarHomeActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        showCard(cardIntent(CallerInfoService.DIALOG_INCOMING_ENDED, "lms://lead/7")).findViewById(R.id.tv_open_in_dealermart).performClick();
        Intent link = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("lms://lead/7", link.getDataString());
    }

    @Test
    public void callBroadcastsBecomeJsEvents() {
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(host.app);
        // Local broadcasts are forwarded as JS events with the same name and extras; leadId, which
        // the intent omits, arrives as -1.
        local.sendBroadcast(new Intent("PHONE_CALL_DETAILS").putExtra("duration", 12)
                .putExtra("totalDuration", 20).putExtra("number", "9876543210").putExtra("type", "call"));
        idleFor(0);
        ReadableMap details = lastEvent("PHONE_CALL_DETAILS");
        assertEquals(12, details.getInt("duration"));
        assertEquals(20, details.getInt("totalDuration"));
        assertEquals("9876543210", details.getString("number"));
        assertEquals(-1, details.getInt("leadId"));
        assertEquals("call", details.getString("type"));

        local.sendBroadcast(new Intent("CALL_STARTED").putExtra("number", "9876543210"));
        idleFor(0);
        assertEquals("9876543210", lastEvent("CALL_STARTED").getString("number"));
    }

    @Test
    public void durationsUseTheLargestWholeUnit() {
        // Uses the largest whole unit: under a second is Just now, 90,000,000 ms (25 hours) is 1
        // day, 61 days is 2 months, and 400 days is 1 year; false leaves off the ago suffix.
        assertEquals("Just now", PhoneCallReceiver.toDuration(999, true));
        assertEquals("1 sec ago", PhoneCallReceiver.toDuration(1000, true));
        assertEquals("1 day ago", PhoneCallReceiver.toDuration(90_000_000L, true));
        assertEquals("2 months", PhoneCallReceiver.toDuration(61L * 86_400_000, false));
        assertEquals("1 year ago", PhoneCallReceiver.toDuration(400L * 86_400_000, true));
    }

    @Test
    public void placeholderValuesCountAsEmpty() {
        // Null, empty, a dot, the text null and blank spaces all count as empty, while a real
        // value does not.
        for (String empty : new String[]{null, "", ".", "null", "  "}) {
            assertTrue(CallerInfoService.isValueNullOrEmpty(empty));
        }
        assertFalse(CallerInfoService.isValueNullOrEmpty("Avanza"));
    }
}
