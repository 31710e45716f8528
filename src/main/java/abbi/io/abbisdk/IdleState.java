/*
 * A capture state with a caller-chosen id and only the inherited no-op hooks.
 */
package abbi.io.abbisdk;

public class IdleState extends CaptureState {
    public IdleState(int id, CaptureHost host) {
        super(host,id);
    }
}
