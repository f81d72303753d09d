/*
 * Shows a title-and-message form. When both fields are non-empty, it builds a Parse "ContactUs"
 * object tagged with the installation and persistent IDs and queues it with saveEventually. It
 * then toasts and closes. The constructor sets the slide-animation style, and onCreateView wires
 * the submit button to onClick. The success toast appears as soon as the save is queued, without
 * waiting for the upload.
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

import com.pelratro.klistpro.AppConfig;
import com.pelratro.klistpro.R;
import com.parse.ParseObject;

public class ContactUsDialog extends DialogFragment implements View.OnClickListener {
    private EditText title;
    private EditText msg;

    public ContactUsDialog() {
        super();
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogSlideAnim);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_contact_us, container);
        Button btnSubmit = (Button) v.findViewById(R.id.submit_request);

        title = (EditText) v.findViewById(R.id.txtTitle);
        msg = (EditText) v.findViewById(R.id.txtMessage);

        btnSubmit.setOnClickListener(this);

        getDialog().setTitle(R.string.title_contact_us);
        return v;
    }

    @Override
    public void onClick(View v) {
        String rsTitle = title.getText().toString();
        String rsMsg = msg.getText().toString();
        // isEmpty only checks length, so whitespace-only input passes; on failure the dialog stays
        // open for correction.
        if (rsTitle.isEmpty() || rsMsg.isEmpty()) {
            Toast.makeText(getActivity(), R.string.contact_us_validate_error, Toast.LENGTH_SHORT).show();
            return;
        }

        ParseObject request = new ParseObject("ContactUs");
        request.put("title", rsTitle);
        request.put("message", rsMsg);
        request.put("installation_id", AppConfig.getUniqueId());
        request.put("persitent_id", AppConfig.getPersistentId());

        // saveEventually returns at once and lets the Parse SDK send the object later, so the next
        // toast reports queuing rather than delivery.
        request.saveEventually();
        Toast.makeText(getActivity(), R.string.your_contact_message_sent, Toast.LENGTH_SHORT).show();

        dismiss();
    }
}
