/*
 * Exposes a React Native module, registered to JavaScript as ShareFileAndroid, whose one method
 * opens the system share chooser with a given string as plain text.
 */
package com.galtenex.lmsapp.modules.shareFile;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ShareFileIntentModule extends ReactContextBaseJavaModule {

  public ReactContext currentReactContext = null;

  public ShareFileIntentModule(ReactApplicationContext reactContext) {
    super(reactContext);
    currentReactContext = reactContext;
  }

  @Override
  public String getName() {
    return "ShareFileAndroid";
  }
  @ReactMethod
  public void shareImage(String imagePath){
    Log.e("ShareFileIntentModule", imagePath+"");
    Intent share = new Intent(Intent.ACTION_SEND);
    // The path goes out as text in EXTRA_TEXT, not as an attached stream.
    share.putExtra(Intent.EXTRA_TEXT, imagePath);
    share.setType("text/plain");

    share.putExtra(Intent.EXTRA_SUBJECT, "Price Quote");
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The chooser makes the user pick a target app on every share.
    Intent mIntent = Intent.createChooser(share, "Share Detail");
    // Needed because the activity is started from a React context rather than from an Activity.
    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    currentReactContext.startActivity(mIntent);
  }

}
