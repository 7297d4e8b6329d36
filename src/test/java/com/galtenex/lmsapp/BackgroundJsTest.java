/*
 * Checks the paths that reach JS without a screen: setting up the sync account, one sync run
 * through the bound adapter, and two services that start headless JS tasks. Each test gets a new
 * AppHost whose runtime is attached to the app's instance manager and reads the JS calls recorded
 * there. The sync run goes through the binder interface and finishes on the adapter's thread, so
 * the test waits on a latch.
 */
package com.galtenex.lmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.galtenex.lmsapp.modules.callerinfo.GetLeadDetailsService;
import com.galtenex.lmsapp.modules.syncadapter.SyncAdapterModuleWork;
import com.galtenex.lmsapp.modules.syncadapter.SyncService;
import com.galtenex.lmsapp.modules.syncadapter.SyncUtils;
import com.galtenex.lmsapp.util.NotificationBackgroundMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJsTest {
    private AppHost host;

    @Before
    public void setUp() throws ReflectiveOperationException {
        host = new AppHost();
        // Attaching goes through reflection, which is why setUp declares
        // ReflectiveOperationException.
        host.js.attachTo(host.app.getReactNativeHost().getReactInstanceManager());
    }

    @Test
    public void syncActionMakesTheAccountOnceAndRequestsASync() {
        SyncAdapterModuleWork module = host.module(SyncAdapterModuleWork.class);
        // Called twice on purpose, to check that the account is made once while each call still
        // asks for a sync.
        module.syncAdapterAction("sync", args -> { });
        module.syncAdapterAction("sync", args -> { });
        Account[] accounts = AccountManager.get(host.app).getAccountsByType(SyncUtils.ACCOUNT_TYPE);
        // Exactly one account after two calls means the second call reused the account made by the
        // first.
        assertEquals(1, accounts.length);
        assertEquals(1, ContentResolver.getIsSyncable(accounts[0], SyncUtils.CONTENT_AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], SyncUtils.CONTENT_AUTHORITY));
        // The first periodic entry has a period of 60 seconds.
        assertEquals(60, ContentResolver.getPeriodicSyncs(accounts[0], SyncUtils.CONTENT_AUTHORITY).get(0).period);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(accounts[0], SyncUtils.CONTENT_AUTHORITY);
        // Two calls give two sync requests for the same account and authority.
        assertEquals(2, status.syncRequests);
        // The request asks to run now, as a sync the user started.
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
    }

    @Test
    public void syncRunCallsTheJsApp() throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        // Binds the way the sync framework does and wraps the binder in ISyncAdapter, so startSync
        // takes the same path as a real sync.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(new Intent()));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync framework runs as the system
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                // The adapter calls this from its own thread when the run ends; counting down
                // releases the waiting test.
                finished.countDown();
            }
        }, SyncUtils.CONTENT_AUTHORITY, new Account("User facing name", SyncUtils.ACCOUNT_TYPE), new Bundle());
        // Waits at most ten seconds, so a run that never finishes fails the test instead of
        // hanging it.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // The whole run makes exactly one JS call: an alert with a single text argument.
        assertEquals(List.of(List.of("Hello, JavaScript!")), host.js.calls("JavaScriptVisibleToJava", "alert"));
    }

    /**
     * Starts the service with the intent, runs due looper work, and returns every
     * startHeadlessTask call recorded so far, not only the new ones.
     */
    private List<List<Object>> tasks(Class<? extends android.app.Service> service, Intent intent) {
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        AppHost.idleFor(0);
        return host.js.calls("AppRegistry", "startHeadlessTask");
    }

    @Test
    public void leadLookupRunsTheHeadlessTask() {
        // With no number extra and no resumed activity, no task is recorded.
        assertTrue(tasks(GetLeadDetailsService.class, new Intent()).isEmpty());
        host.js.onHostResume(Robolectric.buildActivity(android.app.Activity.class).get());
        // The list is cumulative and was empty before, so get(0) is the task from this start.
        List<Object> task = tasks(GetLeadDetailsService.class, new Intent().putExtra("number", "9876543210")).get(0);
        // Element 1 is the task name and element 2 its data map.
        assertEquals("GetLeadDetails", task.get(1));
        assertEquals("9876543210", ((ReadableMap) task.get(2)).getString("number"));
    }

    @Test
    public void backgroundMessageRunsTheHeadlessTask() {
        // A bundle stored under any key other than message starts no task.
        assertTrue(tasks(NotificationBackgroundMessagingService.class, new Intent().putExtra("other", new Bundle())).isEmpty());
        Bundle message = new Bundle();
        message.putString("title", "New lead");
        List<Object> task = tasks(NotificationBackgroundMessagingService.class, new Intent().putExtra("message", message)).get(0);
        assertEquals("RNFirebaseBackgroundMessage", task.get(1));
        // The message bundle reaches JS as a map with the same key and value.
        assertEquals(JavaOnlyMap.of("title", "New lead"), task.get(2));
    }
}
