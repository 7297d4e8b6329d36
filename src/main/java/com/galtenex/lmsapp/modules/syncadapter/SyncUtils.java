package com.galtenex.lmsapp.modules.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class SyncUtils {
  public static final String CONTENT_AUTHORITY = "com.galtenex.lmsapp.authority";
  public static final String ACCOUNT_TYPE = "com.galtenex.lmsapp.account";
  static final String TAG = SyncUtils.class.getName();
  private static final String ACCOUNT_NAME = "User facing name";
  /**
   * 1 hour = 3600 seconds.
   */
  private static final long SYNC_FREQUENCY = TimeUnit.HOURS.toSeconds(1); // 1 hour (in seconds)

  /**
   * Create a new dummy account for the sync adapter
   *
   * @param context The application context
   */
  public static void createSyncAccount(Context context) {
    // Create the account type and default account
    Account newAccount = new Account(
            ACCOUNT_NAME, ACCOUNT_TYPE);
    // Get an instance of the Android account manager
    AccountManager accountManager =
            (AccountManager) context.getSystemService(
                    Context.ACCOUNT_SERVICE);
    /*
     * Add the account and account type, no password or user data.
     * If successful, make it syncable and schedule periodic syncs.
     */
    if (accountManager.addAccountExplicitly(newAccount, null, null)) {
      // addAccountExplicitly returns false for an existing account, so this setup runs only when
      // the account is first created.
      ContentResolver.setIsSyncable(newAccount, CONTENT_AUTHORITY, 1);
      ContentResolver.setSyncAutomatically(newAccount, CONTENT_AUTHORITY, true);
      // Recommend a schedule for automatic synchronization. The system may modify this based
      // on other scheduled syncs and network utilization.
      ContentResolver.addPeriodicSync(
              newAccount, CONTENT_AUTHORITY, new Bundle(),
              SYNC_FREQUENCY);
      Log.i(TAG, "Account added successfully!");

    } else {
      /*
       * The account exists or some other error occurred. Log this, report it,
       * or handle it internally.
       */      Log.d(TAG, "Account already added, not adding again...");
    }
  }

  /**
   * Helper method to get the fake account to be used with SyncAdapter.
   *
   * @param context The context used to access the account service
   * @return the first account of {@link #ACCOUNT_TYPE}, or null if none exists.
   */
  private static Account getAccount(Context context) {
    // Get an instance of the Android account manager
    AccountManager accountManager =
            AccountManager.get(context);
    // If several accounts of this type exist, only the first is used.
    final Account[] accountsByType = accountManager.getAccountsByType(
            ACCOUNT_TYPE);

    // Null means createSyncAccount has not added the account yet.
    if (accountsByType.length > 0) {
      return accountsByType[0];
    }
    return null;
  }


  /**
   * Helper method to trigger an immediate sync ("refresh").
   * <p>
   * Also makes the account syncable and schedules a periodic sync every 60 seconds.
   * <p>
   * Note that SYNC_EXTRAS_MANUAL will cause an immediate sync, without any optimization to
   * preserve battery life.
   */
  public static void forceRefreshAll(Context context) {
    final Bundle params = new Bundle();
    // MANUAL skips the auto-sync setting and backoff; EXPEDITED puts this request ahead of others.
    params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    Log.i(TAG, "================" + "forceRefreshAll");
    // Each call looks the account up again; all of them need it to exist.
    ContentResolver.setIsSyncable(getAccount(context), CONTENT_AUTHORITY, 1);
    ContentResolver.setSyncAutomatically(getAccount(context), CONTENT_AUTHORITY, true);
    // Same account, authority and extras as in createSyncAccount, so this replaces the hourly
    // period with 60 seconds. Its extras stay empty because periodic syncs reject MANUAL and
    // EXPEDITED.
    ContentResolver.addPeriodicSync(
            getAccount(context), CONTENT_AUTHORITY, new Bundle(),
            60);
    ContentResolver.requestSync(getAccount(context), CONTENT_AUTHORITY, params);

  }
}
