/*
 * Records microphone audio on a worker thread: start() stops any earlier capture, sets the
 * volatile running flag and launches capture(). capture() opens an AudioRecord and passes each
 * chunk it reads to the DataCallback until stop() clears the flag or a read fails. Both callbacks
 * run on that worker thread, not on the caller's.
 */
package activity;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Captures mono 16-bit PCM from the microphone on its own thread and hands each read to a
 * DataCallback. Needs the RECORD_AUDIO permission.
 */
public class AudioRecorder {
    private Thread thread = null;
    /**
     * Volatile so the capture thread sees stop() clear it at its next loop check.
     */
    private volatile boolean running = false;

    public interface DataCallback {
        void onAudioData(byte[] data, int length);
        void onAudioError(int code);
    }

    /**
     * Starts capturing at sampleRate Hz, bufferSize bytes per read. A capture already running is
     * stopped first.
     */
    public synchronized void start(final int sampleRate, final int bufferSize, final DataCallback callback) {
        stop();
        running = true;
        thread = new Thread(() -> capture(sampleRate, bufferSize, callback), "audio_recorder");
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (thread == null) return;
        thread.interrupt();
        try {
            // Waits at most one second, and the loop only ends after its current read returns.
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }

    private void capture(int sampleRate, int bufferSize, DataCallback callback) {
        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record;
        try {
            // The internal buffer holds at least two reads; for example, bufferSize 2048 gives
            // max(minSize, 4096) bytes.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, bufferSize * 2));
        } catch (RuntimeException e) {
            Log.e("3R_AudioRecorder", "Failed to open the microphone", e);
            callback.onAudioError(AudioRecord.ERROR);
            return;
        }
        // A constructor that doesn't throw may still leave the recorder uninitialized, so it is
        // released and reported here.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            callback.onAudioError(AudioRecord.ERROR_INVALID_OPERATION);
            return;
        }
        byte[] buffer = new byte[bufferSize];
        record.startRecording();
        while (running) {
            int read = record.read(buffer, 0, bufferSize);
            if (read < 0) {
                // A negative read is an AudioRecord error code and is passed on unchanged.
                callback.onAudioError(read);
                break;
            }
            // The same buffer is passed on every read and is overwritten by the next one.
            if (read > 0) callback.onAudioData(buffer, read);
        }
        record.stop();
        record.release();
    }
}
