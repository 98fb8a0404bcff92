package com.talretix.screenfire;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone as mono 16-bit PCM and tells how loud it is.
 */
public class SoundMeter {
    private static final int RATE = 8000;
    private AudioRecord ar;
    private short[] buffer;

    public void start() {
        if (ar != null) return;
        int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        buffer = new short[size];
        ar = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size * 2);
        ar.startRecording();
    }

    public void stop() {
        if (ar == null) return;
        ar.stop();
        ar.release();
        ar = null;
    }

    /** The largest magnitude (0 to 32767) of the samples read now, or 0 while stopped. */
    public double getAmplitude() {
        if (ar == null) return 0;
        int max = 0;
        int read = ar.read(buffer, 0, buffer.length);
        for (int i = 0; i < read; i++) {
            max = Math.max(max, Math.abs(buffer[i]));
        }
        return Math.min(max, 32767);
    }
}
