/*
 * One-method callback receiving a Boolean result, which may be null.
 */
package abbi.io.abbisdk;

public interface BooleanCallback {
    void onResult(Boolean result);
}
