/*
 * Fills a list with up to five news rows from the tblnews table, newest first, and opens
 * NewsActivity for the tapped row. The constructor and refresh both load rows through loadData.
 * loadData borrows the shared DBManager connection and hands it back once the cursor is drained.
 * refresh clears the old items first and then notifies the list.
 */
package com.pelratro.klistpro.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelratro.klistpro.NewsActivity;
import com.pelratro.klistpro.R;
import com.pelratro.klistpro.db.DBManager;
import com.pelratro.klistpro.db.News;

public class NewsAdapter extends ArrayAdapter<News> {

    private LayoutInflater mLayoutInflater;

    public NewsAdapter(Context context, int resource) {
        super(context, resource);
        mLayoutInflater = LayoutInflater.from(context);

        // Runs on the caller's thread, so the query happens during construction; DBManager must
        // already be initialized or getInstance throws IllegalStateException.
        loadData();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only their texts and click listener are replaced
        // below.
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.news_item, parent, false);
        }

        TextView title = (TextView)convertView.findViewById(R.id.txtTitle);
        TextView createdAt = (TextView)convertView.findViewById(R.id.txtCreatedAt);

        // Captured as final so the listener opens the item for this position; a recycled row gets
        // a fresh listener on each call.
        final News news = this.getItem(position);
        title.setText(news.getTitle());
        createdAt.setText(news.getCreatedAt());

        // Event
        RelativeLayout rowItem = (RelativeLayout)convertView.findViewById(R.id.rowItem);
        rowItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), NewsActivity.class);
                // The News object travels as an intent extra, so it must be a type putExtra
                // accepts, such as Serializable or Parcelable.
                i.putExtra("news", news);
                v.getContext().startActivity(i);
                // overridePendingTransition exists only on Activity, so the animation is skipped
                // when the view's context is some other Context.
                if (v.getContext() instanceof Activity) {
                    ((Activity) v.getContext()).overridePendingTransition(R.anim.in, R.anim.out);
                }
            }
        });

        return convertView;
    }



    public void refresh() {
        // Clearing first keeps the adapter from holding the old five rows plus the new five.
        this.clear();
        loadData();
        this.notifyDataSetChanged();
    }

    private void loadData() {
        String sql = "SELECT * FROM tblnews ORDER BY created_at DESC LIMIT 5";

        // open and close form a pair on DBManager's counter, and the cursor is closed before the
        // connection is released.
        Cursor cursor = DBManager.getInstance().open().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            add(News.fromCursor(cursor));
        }
        cursor.close();
        DBManager.getInstance().close();
    }
}
