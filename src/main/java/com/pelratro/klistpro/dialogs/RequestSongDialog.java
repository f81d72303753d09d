/*
 * Collects a song title, an author and an optional message. On submit, onClick requires title and
 * author to be non-empty. It then passes all three, with the activity, to RequestSong.sendToServer
 * and dismisses the dialog. The constructor sets the slide-animation style, and onCreateView binds
 * the three fields and the submit button.
 */
package com.pelratro.klistpro.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelratro.klistpro.R;
import com.pelratro.klistpro.utils.RequestSong;

public class RequestSongDialog extends DialogFragment implements View.OnClickListener {
    private EditText title;
    private EditText auth;
    private EditText msg;

    public RequestSongDialog() {
        super();
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogSlideAnim);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_request_song, container);

        title = (EditText) v.findViewById(R.id.txtTitle);
        auth = (EditText) v.findViewById(R.id.txtAuthor);
        msg = (EditText) v.findViewById(R.id.txtMessage);
        Button btnSubmit = (Button) v.findViewById(R.id.submit_request);
        btnSubmit.setOnClickListener(this);

        getDialog().setTitle(R.string.title_request_song_dialog);

        return v;
    }

    @Override
    public void onClick(View v) {
        String rsTitle = title.getText().toString();
        String rsAuthor = auth.getText().toString();
        String rsMsg = msg.getText().toString();

        // The message is not checked, so an empty message string is passed on; whitespace-only
        // title or author still passes.
        if (rsTitle.isEmpty() || rsAuthor.isEmpty()) {
            Toast.makeText(getActivity(), R.string.alert_request_song_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        RequestSong.sendToServer(getActivity(), rsTitle, rsAuthor, rsMsg);

        dismiss();
    }
}
