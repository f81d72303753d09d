package com.pelratro.klistpro.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelratro.klistpro.R;
import com.pelratro.klistpro.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class RecordedAdapter extends ArrayAdapter<RecordedAdapter.FileInfo> {

    private LayoutInflater mLayoutInflater;

    public RecordedAdapter(Context context, int resource) {
        super(context, resource);
        mLayoutInflater = LayoutInflater.from(context);
        loadFiles();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.recorded_item, parent, false);
        }

        // Alternate
        if ((position % 2) == 0) {
            convertView.setBackgroundResource(R.drawable.list_state);
        } else {
            convertView.setBackgroundResource(R.drawable.list_state_odd);
        }

        TextView fileName = (TextView) convertView.findViewById(R.id.txtFileName);
        TextView fileSize = (TextView) convertView.findViewById(R.id.txtFileSize);

        final FileInfo f = this.getItem(position);
        fileName.setText(f.name);
        // f.size is already a formatted string, so String.valueOf only passes it through.
        fileSize.setText(String.valueOf(f.size));

        // Click name to play recorded sound
        fileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                File playFile = new File(f.path);
                i.setDataAndType(Uri.fromFile(playFile), "audio/*");
                getContext().startActivity(i);
            }
        });

        return convertView;
    }

    private void loadFiles() {
        File dir = new File(FileUtils.getRecordStorageRoot());
        // A missing folder leaves the list empty instead of failing.
        if (dir.exists()) {

            final FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Only the name's suffix is checked, case-sensitively, so a file named
                    // take.3GP is left out.
                    return pathname.getName().endsWith(".3gp");
                }
            };

            // null when the folder can't be listed
            File[] files = dir.listFiles(fileFilter);
            if (files != null) {
                for (File f : files) {
                    add(new FileInfo(f.getName(), f.getAbsolutePath(), f.length()));
                }
            }
        }
    }

    public void reload() {
        // Clears before loading so files are not listed twice; ArrayAdapter's clear and add notify
        // the list themselves while notify-on-change is on.
        this.clear();
        loadFiles();
    }

    /**
     * Non-static because it calls the adapter's getContext to format the size.
     */
    public class FileInfo {
        String name;
        String path;
        String size;

        public FileInfo(String name, String path, long size) {
            this.name = name;
            this.path = path;
            this.size = FileUtils.humanReadableByteCount(getContext(), size);
        }
    }
}
