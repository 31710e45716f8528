package abbi.io.abbisdk;

/**
 * One entry of a view or action path: a name and the seconds spent on it.
 */
public class PathEntry {

    private final String name;
    private int duration;

    public PathEntry(String name, int duration) {
        this.name = name;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
