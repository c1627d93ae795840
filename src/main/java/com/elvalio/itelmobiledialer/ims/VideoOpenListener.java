package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.io.File;

/**
 * Opens a video attachment on click: a File is built from the stored path each time and passed to
 * the adapter's static openFile if it exists, or else a short missing-file toast is shown. A null
 * path makes clicking do nothing.
 */
final class VideoOpenListener implements View.OnClickListener {
    final String filePath;
    final SendMessageActivity.MessageAdapter adapter;

    VideoOpenListener(SendMessageActivity.MessageAdapter adapter, String filePath) {
        this.adapter = adapter;
        this.filePath = filePath;
    }

    public final void onClick(View view) {
        if (this.filePath != null) {
            File f = new File(this.filePath);
            // Existence is checked when clicked, so a file removed after the listener was created
            // gets the toast instead of openFile.
            if (f.exists()) {
                SendMessageActivity.MessageAdapter.openFile(this.adapter, f);
            } else {
                Toast.makeText(this.adapter.activity.getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
