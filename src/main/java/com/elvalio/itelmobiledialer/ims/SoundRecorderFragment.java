/*
 * Records microphone audio into a timestamped file under a Recordings folder on external storage
 * and reports the file's path to the host activity. The static startRecording and stopRecording
 * share state through the fragment's recorder, outputFile and recordDuration, so a start must come
 * before its stop. A recording shorter than one second is deleted instead of reported. If the
 * fragment pauses mid-recording, onPause stops and releases the recorder without calling the
 * listener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SoundRecorderFragment extends Fragment {
    /**
     * Set by startRecording; cleared to null by stopRecording, onPause or a failed prepare.
     * Non-null means a recording is in progress.
     */
    MediaRecorder recorder = null;
    ImageView recordButton;
    // holds the start time while recording, then the recorded length
    long recordDuration = 0;
    OnRecordingListener listener;
    /**
     * File of the latest recording; deleted when it is too short or its recorder fails to stop.
     */
    File outputFile = null;

    public interface OnRecordingListener {
        void onRecordingComplete(String path);
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sound_recorder, container, false);
        this.recordButton = (ImageView) view.findViewById(R.id.recordSound);
        this.recordButton.setOnTouchListener(new RecordButtonTouchListener(this));
        return view;
    }

    public final void onPause() {
        super.onPause();
        Log.d("Jdoe", "Audio recorder dialog on Pause");
        // A recording still running at pause is cancelled. A failed stop deletes its file, and the
        // recorder is released either way. After a successful stop the file stays on disk and the
        // listener is not called.
        if (this.recorder != null) {
            Toast.makeText(getActivity(), R.string.recording_cancelled, Toast.LENGTH_SHORT).show();
            try {
                this.recorder.stop();
            } catch (RuntimeException e) {
                if (this.outputFile != null && this.outputFile.exists()) {
                    this.outputFile.delete();
                }
                e.printStackTrace();
            }
            this.recorder.release();
            // Null marks that no recording is in progress.
            this.recorder = null;
        }
    }

    public final void onResume() {
        super.onResume();
    }

    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnRecordingListener; otherwise the cast error is
            // rethrown with the activity's name in the message.
            this.listener = (OnRecordingListener) activity;
        } catch (ClassCastException e) {
            StringBuilder sb = new StringBuilder(activity.toString());
            sb.append(" must implement OnFragmentInteractionListener");
            throw new ClassCastException(sb.toString());
        }
    }

    public final void onDetach() {
        super.onDetach();
        // Cleared so a stop after detaching skips the callback through the null check in
        // stopRecording.
        this.listener = null;
    }

    static void startRecording(SoundRecorderFragment fragment) {
        Log.d("Jdoe", "start recording");
        fragment.recordButton.setImageResource(R.drawable.ic_audiorecord_stop);
        fragment.recorder = new MediaRecorder();
        // MediaRecorder needs this order: audio source, then output format, then output file and
        // encoder, then prepare and start. Calling these out of order throws
        // IllegalStateException.
        fragment.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        fragment.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // The name carries the current date and time to the second, so two recordings started in
        // the same second get the same name.
        String fileName = "RECORDING_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp3";
        // Folder directly under the external storage root; mkdir creates only this last level.
        File directory = new File(Environment.getExternalStorageDirectory() + "/Recordings");
        if (!directory.exists()) {
            directory.mkdir();
        }
        fragment.outputFile = new File(directory, fileName);
        fragment.recorder.setOutputFile(fragment.outputFile.getAbsolutePath());
        // Above API 9 (Gingerbread) the encoder is AAC; on 9 and below it is AMR narrowband.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            fragment.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        } else {
            fragment.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
        try {
            fragment.recorder.prepare();
        } catch (IOException e) {
            Log.e("Jdoe", "prepare() failed");
            // An unprepared recorder can't start; stopRecording finds none and sends nothing.
            fragment.recorder.release();
            fragment.recorder = null;
            return;
        }
        fragment.recorder.start();
        // The start time is taken just after start(); stopRecording subtracts it from the stop
        // time.
        fragment.recordDuration = System.currentTimeMillis();
    }

    static void stopRecording(SoundRecorderFragment fragment) {
        Log.d("Jdoe", "stop recording");
        try {
            // Turns the start time into elapsed milliseconds. For example, start at 10000 and stop
            // at 10750 gives 750, which is under 1000, so the file is deleted and nothing is sent.
            // Stop at 12500 instead gives 2500, and the path reaches the listener.
            fragment.recordDuration = System.currentTimeMillis() - fragment.recordDuration;
            fragment.recordButton.setImageResource(R.drawable.ic_audiorecord_start);
            // The recorder is cleared to null only after both stop and release succeed, so the
            // catch below can tell that one was left behind.
            fragment.recorder.stop();
            fragment.recorder.release();
            fragment.recorder = null;
            fragment.outputFile.getAbsolutePath();
            // recordings shorter than a second are discarded
            if (fragment.recordDuration < 1000L) {
                if (fragment.outputFile != null && fragment.outputFile.exists()) {
                    fragment.outputFile.delete();
                }
            } else if (fragment.listener != null) {
                fragment.listener.onRecordingComplete(fragment.outputFile.getAbsolutePath());
            }
            // Reset to 0 after each completed stop.
            fragment.recordDuration = 0L;
        } catch (Exception e) {
            // stop() throws when no audio was captured: the recorder is released and its file dropped.
            if (fragment.recorder != null) {
                fragment.recorder.release();
                fragment.recorder = null;
                fragment.outputFile.delete();
            }
        }
    }
}
