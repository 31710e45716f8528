package abbi.io.abbisdk;

/**
 * Stored outcome of a promotion for this user.
 */
public enum Outcome {
    NEVER,
    MAYBE,
    SENT,
    OK
}
