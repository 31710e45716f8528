package abbi.io.abbisdk;

/**
 * Capture state with no behaviour of its own; the caller supplies its id.
 */
public class ScreenState extends CaptureState {
    public ScreenState(int id, CaptureHost host) {
        super(host,id);
    }
}
