package com.galtenex.lmsapp.modules.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands SyncAdapter to the sync framework that binds to it.
 */
public class SyncService extends Service {
  private SyncAdapter syncAdapter;

  @Override
  public void onCreate() {
    syncAdapter = new SyncAdapter(getApplicationContext(), true);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return syncAdapter.getSyncAdapterBinder();
  }
}
