/*
 * Carries a speech session's timing, bytes sent, stop reason and error in final fields.
 * ErrorInfoBuilder setters each return the builder for chaining, and build() copies every builder
 * field into a new ErrorInfo. Numeric values start at -1 in the builder, so -1 marks one that was
 * never set. Object fields stay null unless set.
 */
package app.speech;

/**
 * Information about a session, passed to the callbacks of the {@link Listener}.
 * <p/>
 * Create an ErrorInfo object using the {@link ErrorInfo.ErrorInfoBuilder} builder class
 */
public class ErrorInfo
{
    public final long startTimeMillis;
    public final long endTimeMillis;
    public final long durationMillis;
    public final long bytesSent;
    public final StopReason stopReason;
    public final String message;
    public final ErrorType errorType;
    public final Throwable cause;

    private ErrorInfo(ErrorInfoBuilder builder)
    {
        startTimeMillis = builder.startTimeMillis;
        endTimeMillis = builder.endTimeMillis;
        durationMillis = builder.durationMillis;
        bytesSent = builder.bytesSent;
        stopReason = builder.stopReason;
        message = builder.message;
        errorType = builder.errorType;
        cause = builder.cause;
    }

    /**
     * Builder class for {@link ErrorInfo}.
     */
    public static class ErrorInfoBuilder
    {
        /**
         * Volatile so that values set on one thread are seen by build() on another; the longs need
         * it too, since a plain long write is not guaranteed to be atomic.
         */
        private volatile long startTimeMillis = -1;
        private volatile long endTimeMillis = -1;
        private volatile long durationMillis = -1;
        private volatile long bytesSent = -1;

        private volatile StopReason stopReason;
        private volatile String message;
        private volatile ErrorType errorType;
        private volatile Throwable cause;

        public ErrorInfoBuilder setDurationMillis(long durationMillis)
        {
            this.durationMillis = durationMillis;
            return this;
        }

        /**
         * Sets type and cause together, so a later call replaces both; either may be null.
         */
        public ErrorInfoBuilder setError(ErrorType type, Throwable t)
        {
            this.errorType = type;
            this.cause = t;
            return this;
        }

        public ErrorInfoBuilder setStopReason(StopReason stopReason)
        {
            this.stopReason = stopReason;
            return this;
        }

        public ErrorInfoBuilder setMessage(String message)
        {
            this.message = message;
            return this;
        }

        /**
         * Each call makes a new snapshot; later setter calls on the builder do not change
         * ErrorInfo objects already built.
         */
        public ErrorInfo build()
        {
            return new ErrorInfo(this);
        }

        public ErrorInfoBuilder setEndTimeMillis(long endTimeMillis)
        {
            this.endTimeMillis = endTimeMillis;
            return this;
        }

        public ErrorInfoBuilder setStartTimeMillis(long startTimeMillis)
        {
            this.startTimeMillis = startTimeMillis;
            return this;
        }

    }

    /**
     * The reason why the session stopped
     */
    public static enum StopReason
    {
        MANUAL,
        LOCAL,
        SERVER,
        TIMEOUT
    }

    /**
     * The kind of an error
     */
    public static enum ErrorType
    {
        NETWORK,
        PROTOCOL,
        TIMEOUT,
        AUDIO,
        AUTHENTICATION,
        UNKNOWN;
    }
}
