/*
 * Sends a user's song request to Parse as a RequestSong object. The object holds the device's
 * unique id, title, author, free text and processed = false. It is saved in the background, and a
 * success or failure toast is shown on the given activity.
 */
package com.pelratro.klistpro.utils;

import android.app.Activity;
import android.widget.Toast;

import com.pelratro.klistpro.AppConfig;
import com.pelratro.klistpro.R;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

public class RequestSong {
	private static final String OBJ_NAME = "RequestSong";
	private static final String OBJ_USER_ID = "user_id";
	private static final String OBJ_AUTHOR = "author";
	private static final String OBJ_TITLE = "title";
	private static final String OBJ_CONTENT = "content";
	private static final String OBJ_PROCESSED = "processed";

	/**
	 * Returns at once; the outcome is reported only through the toast in the save callback.
	 */
	public static void sendToServer(final Activity activity, String songTitle, String songAuthor, String request) {
		final String userId = AppConfig.getUniqueId();

		ParseObject newRs = new ParseObject(OBJ_NAME);
		newRs.put(OBJ_USER_ID, userId);
		newRs.put(OBJ_TITLE, songTitle);
		newRs.put(OBJ_AUTHOR, songAuthor);
		newRs.put(OBJ_CONTENT, request);
		// Each new request starts unprocessed.
		newRs.put(OBJ_PROCESSED, false);
		newRs.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					Toast.makeText(activity, R.string.alert_send_request_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, R.string.alert_not_sent_request, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}
}
