package nornedex.android.sdk;

/**
 * The server environments TQ.init can report to.
 */
public enum TQ1Environment {
    /**
     * The tests expect QA to report to the staging host.
     */
    DEVELOPMENT, STAGING, QA, PRODUCTION
}
