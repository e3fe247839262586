/*
 * Streams queued audio to a speech server over one OkHttp WebSocket per start() and passes the
 * server's replies to a listener. start() launches a SendThread that arms a 30-second timeout and
 * opens the socket. Once the socket opens, a single-thread executor sends the request and drains
 * audioQueue, returning each buffer to AudioBufferPool. Draining ends with an end marker on an
 * EMPTY_BUFFER sentinel, on stop() or on an audio.stop reply. Replies arrive on OkHttp callbacks
 * and are dispatched by type, while the running and finished flags are shared across the caller,
 * send and callback threads.
 */
package app.speech.websocket;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.speech.audio.AudioBufferPool;
import app.speech.messages.ErrorMessage;
import app.speech.messages.ResultMessage;
import app.speech.messages.StartMessage;
import app.speech.messages.TranscriptMessage;
import audio.pipeline.AudioConsumer;
import app.speech.protocol.MessageEncoder;
import app.speech.protocol.PayloadFormatter;
import app.speech.protocol.ServerEnvelope;

import java.net.ConnectException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;

public class WebSocketClientImpl implements WebSocketClient {
    private SendThread sendThread;
    /**
     * Producers put filled buffers here; the sender takes them in order and releases each to
     * AudioBufferPool after sending, so a buffer must not be touched once queued.
     */
    private BlockingQueue<ByteBuffer> audioQueue = new LinkedBlockingQueue<>();
    /**
     * notifyError and notifyTimeout both check this and call stop(), so once one of them has
     * reported, the other finds it false and does nothing.
     */
    private volatile boolean running = false;
    private final Uri uri;
    private final StartMessage request;
    private final MessageEncoder.Encoder encoder;
    private final Object lock = new Object();
    private WebSocketClient.Listener listener;
    /**
     * Set by an audio.stop reply to end the send loop; reset by start().
     */
    private volatile boolean finished;
    private final HandlerThread timeoutThread;
    private final Handler timeoutHandler;


    public WebSocketClientImpl(WebSocketConfig config) {
        uri = config.getUri();
        request = config.getRequest();
        this.encoder = MessageEncoder.Encoder.create(config.isCompressAudio());

        timeoutThread = new HandlerThread("Websocket Timeout");
        timeoutThread.start();
        timeoutHandler = new Handler(timeoutThread.getLooper());
    }

    /**
     * Stops the client before reporting, so the listener sees an already stopped client.
     */
    private void notifyError(String error, Throwable err) {
        if(listener != null && running) {
            stop();
            listener.onError(error, err);
        }
    }

    private void notifyTimeout() {
        if(listener != null && running) {
            stop();
            listener.onTimeout();
        }
    }

    @Override
    public BlockingQueue<ByteBuffer> getAudioQueue() {
        return audioQueue;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void start() {
        // The lock is the one stop() holds while tearing down sendThread.
        synchronized (lock) {
            Log.d("websocket", "start()");
            running = true;
            finished = false;
            sendThread = new SendThread();
            sendThread.start();
        }
    }

    @Override
    public void stop() {
        Log.d("websocket", "stop()");
        // Cleared first so the send loop and both notify methods stop acting before teardown
        // begins.
        running = false;

        // Quitting the looper discards the pending 30-second timeout callback, which nothing else
        // removes.
        if (timeoutThread.getLooper() != null)
            timeoutThread.getLooper().quit();

        synchronized (lock) {
            if (sendThread != null) {
                sendThread.interrupt();
                // Interrupts a send task waiting on the audio queue, which then closes the socket,
                // and ends the executor's thread.
                sendThread.executor.shutdownNow();
                sendThread = null;
            }
        }
    }

    private class SendThread extends Thread {
        private final SocketListener socketListener = new SocketListener();
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        private void sendRequest(WebSocket socket) throws JSONException {
            socket.send(MessageEncoder.encode("request", request).build());
        }

        private void sendAudio(WebSocket socket)
                throws InterruptedException {
            ByteBuffer buffer;
            Log.d("websocket", "Entering sendAudio()");
            // finished set by audio.stop is only seen after take() returns the next buffer; stop()
            // wakes a waiting take() through the executor's interrupt instead.
            while (!isInterrupted() && running && !finished) {
                buffer = audioQueue.take();
                // Compared by identity: only the shared EMPTY_BUFFER instance ends the stream, and
                // it is not released to the pool.
                if (buffer == AudioConsumer.EMPTY_BUFFER) {
                    Log.d("websocket", "sendAudio() got EMPTY_BUFFER");
                    break;
                }
                ((Buffer) buffer).rewind();
                socket.send(ByteString.of(MessageEncoder.encode(Arrays.copyOfRange(buffer.array(), 0, buffer.limit()),
                        encoder).build()));
                AudioBufferPool.getInstance().release(buffer);
            }
            // Reached after any normal loop exit, but not when take() is interrupted, since that
            // exception skips it.
            Log.d("websocket", "Sending end of data");
            socket.send(ByteString.of(MessageEncoder.encodeEnd(encoder).build()));
        }

        @Override
        public void run() {
            // Fires 30 seconds after the thread starts unless stop() has by then cleared running
            // or quit the timeout looper.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyTimeout();
                }
            }, 30000);
            OkHttpClient.Builder client_builder = new OkHttpClient.Builder();
            client_builder.readTimeout(30, TimeUnit.SECONDS);
            OkHttpClient client = client_builder.build();
            Request.Builder request_builder = new Request.Builder();
            request_builder.url(uri.toString());
            // newWebSocket connects asynchronously; run() returns at once and all later work
            // happens in socketListener callbacks and the executor.
            client.newWebSocket(request_builder.build(),
                        socketListener);
            // The dispatcher's executor accepts no new calls after this, while the socket call
            // already submitted still runs.
            client.dispatcher().executorService().shutdown();
        }

        private class SocketListener extends WebSocketListener {

            /**
             * Set in onOpen and cleared by closeSocket, so repeated closes send only one close
             * frame.
             */
            private WebSocket currentSocket = null;

            /**
             * Closes the current WebSocket connection with a normal closure code.
             */
            private void closeSocket() {
                if (currentSocket != null) {
                    currentSocket.close(1000, "");
                    currentSocket = null;
                }
            }

            @Override
            public void onOpen(WebSocket socket, Response response) {
                currentSocket = socket;
                // Sending runs on the executor because take() blocks, which would otherwise hold
                // up OkHttp's callback thread.
                Runnable sendTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendRequest(socket);
                            sendAudio(socket);
                        } catch(InterruptedException e) {
                            if (socket != null) {
                                closeSocket();
                            }
                        } catch(Exception ex) {
                            System.err.println("Unable to send messages: " + ex.getMessage());
                        }
                    }
                };
                executor.execute(sendTask);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.d("websocket", "onClosing()");
                closeSocket();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.d("websocket", "onClosed() received");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                String msgType = null;
                try {
                    ServerEnvelope env = ServerEnvelope.parse(text);
                    Log.d("websocket", "onMessage() received: " + env.getRaw());

                    // Only these four type strings set msgType; any other type leaves it null and
                    // the message is dropped.
                    switch (env.getType()) {
                        case("voice.result"):
                            msgType = "voice.result";
                            break;
                        case("voice.transcript"):
                            msgType = "voice.transcript";
                            break;
                        case("audio.stop"):
                            msgType = "audio.stop";
                            break;
                        case("error"):
                            msgType = "error";
                            break;
                    }

                    // Unknown message types are ignored
                    if (msgType != null) {
                        switch (msgType) {
                            case("audio.stop"):
                                listener.onAudioStop();
                                // The send loop then ends and sends the end marker.
                                finished = true;
                                break;
                            case("error"):
                                String error = env.getPayload(ErrorMessage.class).getError();
                                // Goes straight to the listener without stopping the client,
                                // unlike notifyError.
                                listener.onError(error, new ConnectException(error));
                                break;
                            case("voice.transcript"):
                                listener.onTranscript(env.getPayload(TranscriptMessage.class));
                                break;
                            case("voice.result"):
                                listener.onResult(env.getPayload(ResultMessage.class), "");
                                // The socket is closed only after the listener has received the
                                // result.
                                closeSocket();
                                break;
                        }
                    }
                }catch (JSONException e){
                    System.err.println("Unable to receive message: " + e.getMessage());
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames from the server are only logged.
                Log.d("websocket", "onMessage() received: " + PayloadFormatter.format(bytes.toByteArray()));

            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e("websocket", "onFailure", t);
                // Goes through notifyError, so a failure arriving after stop() is not reported.
                notifyError("WebSocket Error", t);
            }
        }
    }
}
