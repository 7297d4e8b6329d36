package com.galtenex.lmsapp.modules.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands SyncAuthenticator to the account manager that binds to it.
 */
public class AuthenticatorService extends Service {
  private SyncAuthenticator authenticator;

  @Override
  public void onCreate() {
    authenticator = new SyncAuthenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }
}
