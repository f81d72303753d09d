/*
 * Shows a single News item passed in the launching intent, using its title both in the toolbar and
 * on the page, with the up arrow acting as back.
 */
package com.pelratro.klistpro;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelratro.klistpro.db.News;

/**
 * Shows one news item, given as the Intent extra "news".
 */
public class NewsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
        // Turns on the up arrow, whose clicks arrive below as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra must be the Serializable News object that the sender put under this key.
        News news = (News) getIntent().getSerializableExtra("news");
        getSupportActionBar().setTitle(news.getTitle());
        ((TextView) findViewById(R.id.txtTitle)).setText(news.getTitle());
        ((TextView) findViewById(R.id.txtCreatedAt)).setText(news.getCreatedAt());
        ((TextView) findViewById(R.id.txtContent)).setText(news.getContent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes back the same way as the back key, returning to whichever screen opened the
            // news rather than to a fixed parent.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
