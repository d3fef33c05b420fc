package app.data.forum;

/** A board (sub-forum) of the forum. */
public class ForumBoard {
    public String id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
