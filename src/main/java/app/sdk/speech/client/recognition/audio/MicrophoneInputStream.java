/*
 * Streams raw microphone samples from an AudioRecord as an InputStream. The first bulk read starts
 * recording, each read passes through to AudioRecord.read, and close stops recording and releases
 * the recorder. Each sample is two bytes, so 16000 samples a second is 32000 bytes.
 */
package app.sdk.speech.client.recognition.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Microphone audio as 16 kHz mono 16-bit little-endian PCM. Recording starts with the first read
 * and ends with close(). Only bulk reads are supported.
 */
public class MicrophoneInputStream extends InputStream {
    private static final int SAMPLE_RATE = 16000;

    private final AudioRecord record;

    public MicrophoneInputStream() {
        // The smallest buffer the platform allows for this format, used as the recorder's internal
        // buffer size.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // VOICE_RECOGNITION asks for the source tuned for speech.
        record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    @Override
    public int read() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Checked on every read, so recording starts on the first read and again after it has been
        // stopped.
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            try {
                record.startRecording();
            } catch (IllegalStateException e) {
                // An AudioRecord that could not be set up (no RECORD_AUDIO, microphone busy).
                throw new IOException("Microphone unavailable", e);
            }
        }
        // Fills up to len bytes at off; the count may be smaller than len.
        int count = record.read(b, off, len);
        // AudioRecord reports failures as negative codes, which an InputStream cannot return.
        if (count < 0) {
            throw new IOException("AudioRecord read failed: " + count);
        }
        return count;
    }

    @Override
    public void close() {
        // Stop is only called while recording; release runs in every case.
        if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            record.stop();
        }
        record.release();
    }
}
