/*
 * Sync adapter that ignores the account, extras, provider and result, and only hands each run to
 * the JS side.
 */
package com.galtenex.lmsapp.modules.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Runs a sync of SyncUtils.CONTENT_AUTHORITY by calling into the JS app.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

  public SyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority,
                            ContentProviderClient provider, SyncResult syncResult) {
    // Runs on the adapter's own worker thread. It passes a fixed reason string and null extras,
    // and writes nothing into syncResult.
    SyncAdapterModuleWork.syncProcessStart(getContext(), "onPerformSync", null);
  }
}
