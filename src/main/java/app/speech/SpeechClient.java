/*
 * Defines a voice search client with start, stop and abort operations, a process-wide debug
 * switch, and a Builder. The Builder collects the endpoint, audio stream, request info, listener
 * and tuning values. setEndpoint rejects unsupported schemes at once. build() checks that
 * endpoint, audio, request info and listener are all present, then hands the builder itself to
 * VoiceSearch, the only implementation build creates.
 */
package app.speech;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import app.speech.messages.StartMessage;
import voice.search.VoiceSearch;

/**
 * Voice Web Search Client
 */
public abstract class SpeechClient
{
    /**
     * Static, so one setDebug call affects every client in the process; it is separate from the
     * Builder's own debug field.
     */
    protected static boolean debugEnabled;

    /**
     * Set debug flag
     */
    public static void setDebug(boolean debugEnabled)
    {
        SpeechClient.debugEnabled = debugEnabled;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void abort();

    public static class Builder
    {
        /**
         * The scheme match is exact and case-sensitive: "wss" passes, while "WSS" or "ftp" throws.
         */
        private final static List<String> VALID_SCHEMES = Arrays.asList("http", "https", "ws", "wss");

        /**
         * the endPoint where this client sends the audio to
         */
        public URI endpoint = null;
        /**
         * the audio stream
         */
        public InputStream audioInputStream;

        /**
         * the server VAD window in ms. Default is 1000ms
         */
        public long serverVadWindowMillis = 1000;
        /**
         * The maximum searching duration in ms. Default is 10000ms
         */
        public int searchingMaxDurationMillis = 10000;
        /**
         * Compress the audio stream. Default is true.
         */
        public boolean compressAudio = true;
        /**
         * The input language by its English name.
         */
        public String inputLanguageEnglishName;
        /**
         * The input language as IETF tag, ie en-US, de-DE.
         */
        public String inputLanguageIetfTag;

        /**
         * debug flag. Default is false.
         */
        public boolean debug = false;

        /**
         * verbose flag. Default is false.
         */
        public boolean verbose = false;

        public Builder setServerVadWindow(long serverVadWindowMillis)
        {
            this.serverVadWindowMillis = serverVadWindowMillis;
            return this;
        }

        /**
         * setListener and setRequestInfo accept null; a null is caught only later, by build().
         */
        public Builder setListener(Listener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder setRequestInfo(StartMessage requestInfo)
        {
            this.requestInfo = requestInfo;
            return this;
        }

        public Builder setAudioInputStream(InputStream audioInputStream)
        {
            this.audioInputStream = audioInputStream;
            return this;
        }

        /**
         * Parses the string into a URI first. A syntax error is rethrown as
         * IllegalArgumentException with the URISyntaxException as cause, so both overloads fail
         * the same way.
         */
        public Builder setEndpoint(String endpoint)
        {
            try
            {
                setEndpoint(new URI(endpoint));
                return this;
            } catch (URISyntaxException e)
            {
                throw new IllegalArgumentException(e);
            }
        }

        public Builder setEndpoint(URI endpoint)
        {
            // A URI without a scheme has a null scheme and is rejected, and not kept.
            if (!VALID_SCHEMES.contains(endpoint.getScheme()))
                throw new IllegalArgumentException("Only supports the following schemes: " + TextUtils.join(",", VALID_SCHEMES));
            // Stored only after the scheme check, so a rejected URI leaves any earlier endpoint in
            // place.
            this.endpoint = endpoint;

            return this;
        }

        public Builder setCompressAudio(boolean compressAudio)
        {
            this.compressAudio = compressAudio;
            return this;
        }

        /**
         * The checks run in this order, so the first missing value reported is endpoint, then
         * audio, request info, then listener. Tuning fields have defaults and are not checked.
         */
        public SpeechClient build()
        {
            if (endpoint == null)
                throw new IllegalArgumentException("Endpoint must not be null");

            if (audioInputStream == null)
                throw new IllegalArgumentException("You must set a audio source");

            if (requestInfo == null)
                throw new IllegalArgumentException("You must set a request info");

            if (listener == null)
                throw new IllegalArgumentException("You must set a listener");

            // VoiceSearch gets this builder object itself rather than copies of its values.
            return new VoiceSearch(this);
        }

        /**
         * SpeechListener interface
         */
        public Listener listener;

        /**
         * properties for the init message
         */
        public StartMessage requestInfo;

        /**
         * Prints settings one per line for debugging. requestInfo and verbose are left out, and
         * unset references print a marker, for example "endPoint = not set".
         */
        @Override
        public String toString()
        {

            StringBuilder result = new StringBuilder();
            result.append("endPoint = ");
            if (endpoint != null)
                result.append(endpoint.toString());
            else
                result.append("not set");

            result.append("\n");
            result.append("searchingMaxDuration = ").append(searchingMaxDurationMillis).append(" ms\n");
            result.append("audioInputStream = ").append(audioInputStream != null ? audioInputStream.getClass().getName() : "not set").append("\n");

            result.append("serverVadWindow = ").append(this.serverVadWindowMillis).append(" ms\n");
            result.append("listener = ").append(listener != null ? listener.getClass().getName() : " error - not set").append("\n");
            result.append("compressAudio = ").append(compressAudio).append(" \n");
            result.append("inputLanguageEnglishName = ").append(inputLanguageEnglishName).append(" \n");
            result.append("inputLanguageIetfTag = ").append(inputLanguageIetfTag).append(" \n");
            result.append("debug = ").append(debug).append(" \n");
            return result.toString();
        }

    }
}
