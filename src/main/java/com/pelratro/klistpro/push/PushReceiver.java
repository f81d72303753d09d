/*
 * Handles incoming Parse pushes by parsing the JSON in the "com.parse.Data" extra and branching on
 * its content_type. News, or a missing type, is saved and announced on the event bus. Point pushes
 * raise or lower the HeartUtil count, and a song-update push starts an UpdateService. Afterwards
 * the base receiver's own handling always runs, even when parsing failed.
 */
package com.pelratro.klistpro.push;

import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.pelratro.klistpro.AppMain;
import com.pelratro.klistpro.HeartUtil;
import com.pelratro.klistpro.db.News;
import com.pelratro.klistpro.events.NewsUpdated;
import com.pelratro.klistpro.services.UpdateService;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;

public class PushReceiver extends ParsePushBroadcastReceiver {

    public static final String TYPE_NEWS = "news";
    public static final String TYPE_ADD_POINT = "add_point";
    public static final String TYPE_SUB_POINT = "sub_point";
    public static final String TYPE_UPDATE_SONGS = "update_song";

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        String data = intent.getExtras().getString("com.parse.Data");
        try {
            JSONObject obj = new JSONObject(data);
            // A missing content_type becomes null, which is handled as news.
            String type = obj.optString("content_type", null);
            if (TYPE_NEWS.equals(type) || type == null) {
                saveNews(obj);
            } else if (TYPE_ADD_POINT.equals(type)) {
                // getInt throws when "points" is absent or not a number; the catch below then
                // leaves the count unchanged.
                HeartUtil.getInstance().increase(obj.getInt("points"));
            } else if (TYPE_SUB_POINT.equals(type)) {
                HeartUtil.getInstance().decrease(obj.getInt("points"));
            } else if (TYPE_UPDATE_SONGS.equals(type)) {
                updateSongs(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPushReceive(context, intent);
    }

    private void updateSongs(JSONObject obj) {
        new UpdateService().start();
    }

    /**
     * Catches its own failures, such as a missing "content" or "header" key, and logs them to
     * Crashlytics. When it fails, no News is saved and no NewsUpdated is posted.
     */
    private void saveNews(JSONObject obj) {
        try {
            News news = new News();
            news.setContent(obj.getString("content"));
            news.setTitle(obj.getString("header"));
            news.save();
            AppMain.getEventBus().post(new NewsUpdated());
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
