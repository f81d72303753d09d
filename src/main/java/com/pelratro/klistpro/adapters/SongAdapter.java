/*
 * Binds rows of a song cursor into a list with fast alphabetic scrolling, giving each row a
 * download button or a play button depending on is_downloaded. Downloading and playing both
 * require HeartUtil to report availability; otherwise RewardActivity opens, and each download
 * spends one unit through decrease(1). The song code and downloaded flag are stored as tags on the
 * title view. The long-click handler reads them back and, after confirmation, deletes the file,
 * resets is_downloaded and posts a DownloadCompleteEvent. Section queries are forwarded to a
 * CursorAlphabetIndexer built over this adapter.
 */
package com.pelratro.klistpro.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratro.klistpro.AppMain;
import com.pelratro.klistpro.HeartUtil;
import com.pelratro.klistpro.PlayActivity;
import com.pelratro.klistpro.R;
import com.pelratro.klistpro.RewardActivity;
import com.pelratro.klistpro.db.DBManager;
import com.pelratro.klistpro.events.DownloadCompleteEvent;
import com.pelratro.klistpro.utils.FileUtils;

public class SongAdapter extends CursorAdapter implements SectionIndexer, View.OnClickListener, View.OnLongClickListener {

    private Context mContext;

    /**
     * Built with '#' followed by A to Z as its sections, and shared by both constructors.
     */
    private CursorAlphabetIndexer alphaIndexer;

    public SongAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;

        alphaIndexer = new CursorAlphabetIndexer(this, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    public SongAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mContext = context;

        alphaIndexer = new CursorAlphabetIndexer(this, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // With a null parent, the row root's layout_ attributes are not applied; the child lookups
        // are done once here and kept in the holder so bindView avoids findViewById.
        View convertView = inflater.inflate(R.layout.song_row, null);

        holder.mTitle = (TextView)convertView.findViewById(R.id.txtTitle);
        holder.mLyric = (TextView)convertView.findViewById(R.id.txtLyric);
        holder.mDownload = (ImageButton)convertView.findViewById(R.id.btnDownload);
        holder.mPlay = (ImageButton)convertView.findViewById(R.id.btnPlay);
        holder.mItemSong = (LinearLayout)convertView.findViewById(R.id.itemSong);

        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        // Every view passed here was created by newView, so the ViewHolder tag is present.
        ViewHolder viewHolder = (ViewHolder)view.getTag();

        // Any exception while reading or binding is caught at the end and only printed, so that
        // row keeps whatever a recycled view last showed.
        try {
            final String title = cursor.getString(cursor.getColumnIndex("name"));
            final String singer = cursor.getString(cursor.getColumnIndex("singer"));
            final String author = cursor.getString(cursor.getColumnIndex("author"));

            // If a song have an author
            if (author != null && !author.isEmpty()) {
                // Concatenate song name with author name
                viewHolder.mTitle.setText(title + " - " + author);
            } else {
                viewHolder.mTitle.setText(title);
            }

            viewHolder.mLyric.setText(singer);

            // Alternate
            int pos = cursor.getPosition();
            if ((pos % 2) == 0) {
                view.setBackgroundResource(R.drawable.list_state);
            } else {
                view.setBackgroundResource(R.drawable.list_state_odd);
            }

            final String songId = cursor.getString(cursor.getColumnIndex("song_code"));
            final int downloaded = cursor.getInt(cursor.getColumnIndex("is_downloaded"));
            final LinearLayout itemSong = viewHolder.mItemSong;

            // Keyed by resource ids so two values can sit on one view; onLongClick later reads
            // both back from the title inside the long-clicked row.
            viewHolder.mTitle.setTag(R.string.tag_song_id, songId);
            viewHolder.mTitle.setTag(R.string.tag_song_downloaded, downloaded);

            if (downloaded == 0) {
                // A recycled row may hold the button that another song's tap disabled.
                viewHolder.mDownload.setEnabled(true);
                viewHolder.mDownload.setTag(songId);
                viewHolder.mDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         // Checked when tapped, not when bound, so the balance at the moment of
                         // the tap decides.
                         if (HeartUtil.getInstance().isAvailable()) {
                             FileUtils.downloadSong(context, songId, title);

                             // One unit is spent per started download; disabling the button keeps
                             // further taps on this row from starting another download until the
                             // row is bound again.
                             HeartUtil.getInstance().decrease(1);

                             Toast.makeText(context, context.getResources().getString(R.string.start_download, title), Toast.LENGTH_LONG).show();
                             v.setEnabled(false);

                         } else {
                             Intent intent = new Intent(context, RewardActivity.class);
                             context.startActivity(intent);
                         }
                    }
                });

                viewHolder.mDownload.setVisibility(View.VISIBLE);
                viewHolder.mPlay.setVisibility(View.GONE);

            } else {
                viewHolder.mDownload.setVisibility(View.GONE);
                viewHolder.mPlay.setVisibility(View.VISIBLE);

                // The extras carry this row's strings as read; author may be null or empty here.
                viewHolder.mPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (HeartUtil.getInstance().isAvailable()) {
                            Intent intent = new Intent(context, PlayActivity.class);
                            intent.putExtra("songName", title);
                            intent.putExtra("singer", singer);
                            intent.putExtra("author", author);
                            intent.putExtra("songNumber", songId);
                            context.startActivity(intent);

                        } else {
                            Intent intent = new Intent(context, RewardActivity.class);
                            context.startActivity(intent);
                        }
                    }
                });

                // Delete song
                itemSong.setOnLongClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Required by View.OnClickListener; taps are handled by the per-button listeners set in
     * bindView instead.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public Object[] getSections() {
        return alphaIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return alphaIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return alphaIndexer.getSectionForPosition(position);
    }

    // Long click on a downloaded song asks to delete it
    @Override
    public boolean onLongClick(View v) {
        try {
            // The title is looked up inside the long-clicked view; a missing tag makes toString or
            // the Integer cast throw, and the catch below only prints it.
            TextView txtTitle = (TextView)v.findViewById(R.id.txtTitle);
            final String songId = txtTitle.getTag(R.string.tag_song_id).toString();

            final int downloaded = (Integer) txtTitle.getTag(R.string.tag_song_downloaded);

            if (downloaded != 0) {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(v.getContext());

                confirmDialog.setTitle(R.string.delete_song)
                        .setMessage(mContext.getString(R.string.delete_song_confirm, txtTitle.getText()))
                        .setCancelable(false)
                        .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Delete song file
                                FileUtils.deleteSongFile(mContext, songId);

                                // Delete from db
                                DBManager.initialize(mContext);
                                final SQLiteDatabase db = DBManager.getInstance().open();
                                // The song code is passed as a bound argument; only the flag is
                                // reset and the song row itself stays in the table.
                                db.execSQL("UPDATE songs SET is_downloaded = 0 WHERE song_code = ?", new Object[]{songId});
                                DBManager.getInstance().close();

                                // Posted after the update and close, so subscribers that read
                                // songs on this event see the cleared flag.
                                AppMain.getEventBus().post(new DownloadCompleteEvent());
                            }
                        })
                        .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                confirmDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false reports the long click as not consumed.
        return false;
    }

    /**
     * Static so holders keep no reference to the adapter; newView attaches one to each inflated
     * row.
     */
    static class ViewHolder {
        public TextView mTitle;
        public TextView mLyric;
        public ImageButton mDownload;
        public ImageButton mPlay;
        public LinearLayout mItemSong;
    }
}
