/*
 * Names the states of a speech session as plain enum constants.
 */
package app.speech;

/**
 * SessionState value
 */
public enum SessionState
{
    STATE_INIT,
    STATE_STARTED,
    STATE_SEARCHING,
    STATE_FINISHED,
    STATE_ERROR,
    STATE_ABORTED
}
