package camera.vintage.vhs.video.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the microphone into an AAC track on its own thread. Presentation times are taken from
 * System.nanoTime, the clock the video frames use too.
 */
public class AudioEncoder extends Recorder {

    private static final String MIME = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    // Bytes per input buffer: 1024 mono 16-bit samples, one AAC frame.
    private static final int CHUNK = 2048;

    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean stopRequested;
    private long lastPtsUs;

    public AudioEncoder(VideoRecorder recorder, Listener listener) {
        super(recorder, listener);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CHUNK);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        int channel = AudioFormat.CHANNEL_IN_MONO, encoding = AudioFormat.ENCODING_PCM_16BIT;
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, channel, encoding);
        // Room for a few chunks, so the microphone keeps recording while the codec is busy.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, channel, encoding,
                Math.max(minSize, CHUNK) * 4);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            throw new IllegalStateException("microphone could not be opened");
    }

    @Override
    synchronized void start() {
        codec.start();
        audioRecord.startRecording();
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
            throw new IllegalStateException("microphone is in use");
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioEncoder");
        thread.start();
        post(STARTED);
    }

    @Override
    synchronized void stop() {
        // Before start there is no thread to end the stream, so the encoder is freed right here.
        if (thread != null) stopRequested = true;
        else finish(null);
    }

    private void record() {
        try {
            byte[] pcm = new byte[CHUNK];
            while (!stopRequested) {
                queueInput(pcm);
                drain(false);
            }
            for (int i = 0; i < END_OF_STREAM_TRIES && !queueInput(null); i++) drain(false);
            drain(true);
            finish(null);
        } catch (RuntimeException e) {
            finish(e);
        }
    }

    // Fills a free input buffer from the microphone, or marks the end of the stream when pcm is
    // null. False when the codec had no free buffer.
    private boolean queueInput(byte[] pcm) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) return false;
        if (pcm == null) {
            codec.queueInputBuffer(index, 0, 0, nextPtsUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        ByteBuffer buffer = inputBuffer(index);
        buffer.clear();
        int size = audioRecord.read(pcm, 0, Math.min(pcm.length, buffer.remaining()));
        if (size < 0) throw new IllegalStateException("AudioRecord.read returned " + size);
        buffer.put(pcm, 0, size);
        codec.queueInputBuffer(index, 0, size, nextPtsUs(), 0);
        return true;
    }

    // The muxer needs increasing times within a track.
    private long nextPtsUs() {
        lastPtsUs = Math.max(System.nanoTime() / 1000, lastPtsUs + 1);
        return lastPtsUs;
    }

    @SuppressWarnings("deprecation")
    private ByteBuffer inputBuffer(int index) {
        return Build.VERSION.SDK_INT >= 21 ? codec.getInputBuffer(index) : codec.getInputBuffers()[index];
    }

    @Override
    void release() {
        // AudioRecord.release stops the recording first.
        if (audioRecord != null) audioRecord.release();
    }
}
