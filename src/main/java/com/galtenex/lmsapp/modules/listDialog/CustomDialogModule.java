/*
 * Exposes a React Native method that shows a native list dialog built from a JS array of strings
 * and reports the tapped row's zero-based index back through a callback.
 */
package com.galtenex.lmsapp.modules.listDialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

public class CustomDialogModule extends ReactContextBaseJavaModule {
    public ReactContext currentReactContext = null;

    public CustomDialogModule(ReactApplicationContext reactContext) {
        super(reactContext);
        currentReactContext = reactContext;
    }

    @ReactMethod
    public void showListDialog(final ReadableArray listItems, String title, final Callback callback) {
        // Every element is read with getString, so the JS array is expected to hold only strings.
        int itemCount = listItems.size();
        final String[] actions = new String[itemCount];

        for (int i = 0; i < itemCount; i++) {
            actions[i] = listItems.getString(i);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        // A null or empty title leaves the dialog without a title.
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        // No cancel or dismiss listener is set, so closing the dialog without tapping a row never
        // invokes the callback.
        builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        callback.invoke(index);
                    }
                }).show();
    }

    @Override
    public String getName() {
        return "CustomDialogModule";
    }
}
