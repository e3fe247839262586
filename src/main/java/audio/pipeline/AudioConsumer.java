package audio.pipeline;

import java.nio.ByteBuffer;

public interface AudioConsumer  {
    /**
     * Zero-length buffer shared by every user; WavStreamConsumer offers it from onStop to mark the
     * end of its stream.
     */
    public static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

    /** Called when the microphone buffer has started to read and process audio. */
    void onStart();

    /**
     * Process audio from the microphone, whenever a buffer of audio is read from the microphone,
     * onData() is called with the data. It may be called multiple times until the microphone closes
     * down.
     * @param buffer the buffer of audio. It is safe to maintain a reference to this buffer as long
     *     as you like.
     */
    void onData(ByteBuffer buffer);

    /**
     * Called when the microphone buffer is stopped. After returning from this method
     * {@link #onData(java.nio.ByteBuffer)} will no longer be called.
     */
    void onStop();


}
