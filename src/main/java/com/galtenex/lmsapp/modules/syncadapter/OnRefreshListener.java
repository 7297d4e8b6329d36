package com.galtenex.lmsapp.modules.syncadapter;

/**
 * Implemented if you want callbacks from the SyncAdapter in your UI.
 */
public interface OnRefreshListener {
  /**
   * Called on sync load; SyncAdapterModuleWork only logs it.
   */
  void onSyncLoad();
}
