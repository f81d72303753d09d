package com.pelratro.klistpro;

import android.provider.Settings;

import java.util.UUID;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * The app's settings and ids, read from the resources and the shared settings.
 */
public class AppConfig {
    private static final String UNIQUE_ID = "UNIQUE_ID";

    public static Style defaultInfoStyle() {
        return new Style.Builder().setBackgroundColorValue(0xFF2E7D32).build();
    }

    public static Style defaultErrorStyle() {
        return new Style.Builder().setBackgroundColorValue(0xFFC62828).build();
    }

    public static String getInApKey() {
        return AppMain.getInstance().getString(R.string.inapp_key);
    }

    public static String getDownloadSalt() {
        return AppMain.getInstance().getString(R.string.download_salt);
    }

    /**
     * An id of this install, made on first use and kept in the shared settings.
     */
    public static synchronized String getUniqueId() {
        AppMain app = AppMain.getInstance();
        String id = app.readSharedSetting(UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            app.saveSharedSetting(UNIQUE_ID, id);
        }
        return id;
    }

    public static String getPersistentId() {
        return Settings.Secure.getString(AppMain.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
