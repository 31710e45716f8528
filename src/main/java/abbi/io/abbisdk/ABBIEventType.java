/*
 * Two event kinds, each carrying a fixed integer code returned by getValue.
 */
package abbi.io.abbisdk;

public enum ABBIEventType {
    IN_APP_BILLING(1),
    GOAL(2);

    private final int value;

    ABBIEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
