/*
 * Plays one incoming call end to end under Robolectric and prints what the JS side and the card
 * show. It sets the phone to ringing and sends the phone-state broadcast. It runs due main-looper
 * work so the JS emit is recorded, then answers as the JS app through BridgeModule. After half a
 * second of looper time, it starts the card service from the last queued service intent and reads
 * the fields from the newest window. Each step reads what the step before left behind, so the
 * order is fixed.
 */
package com.galtenex.lmsapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.bridge.ReadableMap;
import com.galtenex.lmsapp.modules.callerinfo.CallerInfoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * Start example: under Robolectric it plays the React Native host for one incoming call and prints
 * the lead card. Run it with: mvn -B test -Dtest=LeadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class LeadCardExample {

    @Test
    public void ringAndShowTheLeadCard() {
        AppHost host = new AppHost(); // the app from its manifest and NativeBridge from its package
        // Overlay drawing is granted before the call starts, because the card is read back as a
        // window from the window manager.
        ShadowSettings.setCanDrawOverlays(true);
        String number = "+919876543210";

        // The telephony shadow and the broadcast extras carry the same number, so code that reads
        // either one sees the same ringing call.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra("incoming_number", number));
        // Runs the main-looper tasks that are already due without moving the clock.
        AppHost.idleFor(0);
        // In the first recorded emit, element 0 is the event name and element 1 is its payload
        // map.
        List<Object> asked = host.js.calls("RCTDeviceEventEmitter", "emit").get(0);
        System.out.println("JS event " + asked.get(0) + ": " + ((ReadableMap) asked.get(1)).getString("number"));

        // The JS app found the lead and answers as it would.
        host.module(BridgeModule.class).setCallerInfo(12, "ENQ-12", "Budi Santoso", "Toyota Avanza",
                "Follow up today", true, null);
        // Moves the looper clock by 500 ms so that delayed work after the answer runs before the
        // service intent is read.
        AppHost.idleFor(500);
        // Android would start the service itself; here the next started-service intent is run
        // through create and one start command.
        Robolectric.buildService(CallerInfoService.class, shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);

        List<View> windows = ((ShadowWindowManagerImpl) shadowOf(host.app.getSystemService(WindowManager.class))).getViews();
        // The card is the window added last, so it is the last view in the list.
        View card = windows.get(windows.size() - 1);
        System.out.println("Lead card: " + text(card, R.id.name_first_letter) + " | " + text(card, R.id.caller_info_name)
                + " | " + text(card, R.id.caller_info_model) + " | " + text(card, R.id.caller_lead_status)
                + " | favourite: " + (card.findViewById(R.id.img_fav_lead).getVisibility() == View.VISIBLE));
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
