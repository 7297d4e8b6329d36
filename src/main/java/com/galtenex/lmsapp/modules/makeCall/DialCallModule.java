/*
 * Starts phone calls from React Native, either through the system dialer or call intent, or as a
 * WhatsApp voice call. For WhatsApp it first looks up a contacts data row with WhatsApp's
 * voice-call MIME type whose number matches, then opens that row inside WhatsApp. When no row is
 * found, the callback gets false and the user sees a toast if the number is already a saved
 * contact, or else a dialog offering to add it. Accepting the dialog logs a "SaveContact" event to
 * JS and opens the system insert-or-edit contact screen. User-facing text is Indonesian when
 * languageCode is "id" and English otherwise.
 */
package com.galtenex.lmsapp.modules.makeCall;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class DialCallModule extends ReactContextBaseJavaModule {

    /**
     * Used for content queries, toasts, starting activities and emitting JS events.
     */
    public ReactContext currentReactContext = null;

    public DialCallModule(ReactApplicationContext reactContext) {
        super(reactContext);
        currentReactContext = reactContext;
    }

    /**
     * @param callingContactNumber - contact number used for making call
     * @param isDailer             - Whether is dailer call, otherwise phone directly calls
     * @param isWhatsappCall       - Whether is whatsapp call
     * @param contactName          - Used for saving contact to the local contact list
     */
    @ReactMethod
    public void makeCall(final String callingContactNumber, boolean isDailer, boolean isWhatsappCall, String languageCode, String contactName, final Callback callback) {
        if (isWhatsappCall) {
            String whatsappId = getWhatsappId(callingContactNumber);
            if (whatsappId == null) {
                // False is reported before either follow-up is shown, so JS learns of the failure
                // whichever branch runs next.
                callback.invoke(false);
                // A saved contact with no WhatsApp row can only get a toast, while an unsaved
                // number is offered the add-contact dialog.
                if (contactAlreadySaved(callingContactNumber)) {
                    if (languageCode != null && languageCode.equalsIgnoreCase("id")) {
                        Toast.makeText(currentReactContext,"Tidak dapat melakukan panggilan melalui WhatsApp. Periksa terlebih dahulu apakah kontak telah disimpan di kontak telepon Anda dan kontak tersebut mempunyai WhatsApp.",  Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(currentReactContext, "Unable to call on WhatsApp. Please check if contact is saved and exists on WhatsApp.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showDialogToCreateContact(callingContactNumber, contactName, languageCode);
                }
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The intent is started from the React context rather than an activity, which Android
            // only allows with NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The data row id from getWhatsappId is appended to the contacts data URI and paired
            // with the voice-call MIME type, so WhatsApp dials that exact entry.
            intent.setDataAndType(Uri.parse("content://com.android.contacts/data/" + whatsappId), "vnd.android.cursor.item/vnd.com.whatsapp.voip.call");
            intent.setPackage("com.whatsapp");
            // True is reported before the activity is started.
            callback.invoke(true);
            currentReactContext.startActivity(intent);
        } else {
            // This branch never invokes the callback. ACTION_DIAL opens the dialer with the number
            // filled in, while ACTION_CALL places the call directly.
            Intent intent = new Intent(isDailer ? Intent.ACTION_DIAL : Intent.ACTION_CALL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + callingContactNumber));
            currentReactContext.startActivity(intent);
        }
    }

    private String getWhatsappId(String callingContactNumber) {
        // Each REPLACE strips only one kind of separator, and LIKE with % on both sides is a
        // substring match. Example: a stored "0812 345-678" becomes "0812345-678" or "0812
        // 345678", so searching "0812345678" matches neither, while searching "345678" matches the
        // second.
        String selection = ContactsContract.Data.MIMETYPE + " = ?"
                + " AND (" + "REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",' ','') LIKE ? "
                + " OR "  + "REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','') LIKE ? )";

        String[] select = new String[3];
        select[0] = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";
        select[1] = "%" + callingContactNumber + "%";
        select[2] = "%" + callingContactNumber + "%";
        // When several rows match, the first in display-name order wins.
        String sort = ContactsContract.Contacts.DISPLAY_NAME;
        ContentResolver contentResolver = currentReactContext.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, selection, select, sort);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    // Because the query runs on the Data table, _ID here is the data row id, not
                    // the contact id.
                    long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables._ID));
                    return String.valueOf(contactId);
                }
            } finally {
                cursor.close();
            }
        }
        // Null when the cursor is null or has no rows.
        return null;
    }

    private boolean contactAlreadySaved(String callingContactNumber) {

        Uri lookUpUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(callingContactNumber));
        String[] projection = { ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cursor = null;
        try {
            cursor = currentReactContext.getContentResolver().query(lookUpUri, projection, null, null, null);

            // Only the existence of a row matters; the projected columns are never read.
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    private void showDialogToCreateContact(String callingContactNumber, String contactName, String languageCode) {
        String dialogText;
        String buttonText;
        if (languageCode != null && languageCode.equalsIgnoreCase("id")) {
            dialogText = "Untuk memulai Panggilan WhatsApp, Anda perlu menyimpan prospek di daftar kontak telepon Anda.";
            buttonText = "Tambah kontak";
        } else {
            dialogText = "To initiate WhatsApp Call, you need to save prospect in your phone contact list.";
            buttonText = "Add Contact";

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        // Only a positive button is set, so dismissing the dialog does nothing.
        builder.setMessage(dialogText)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        addOrUpdateContactToThePhone(callingContactNumber);
                    }
                }).show();
    }

    private void addOrUpdateContactToThePhone(String contactNumber) {
        WritableMap amplitudeMap = Arguments.createMap();
        amplitudeMap.putString("name", "SaveContact");
        // The log event is emitted before the contact screen opens, so it is sent even if the user
        // cancels the save.
        sendEvent("LOG_EVENT",amplitudeMap);
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        // Only the phone number is prefilled.
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactNumber);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        // Asks the contacts app to close after saving, which returns the user to this app.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currentReactContext.startActivity(intent);
    }

    private void sendEvent(String eventName, WritableMap columnData) {
        // JS subscribes to eventName on the device event emitter to receive columnData.
        currentReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, columnData);
    }

    @Override
    public String getName() {
        return "DialCallModule";
    }
}
