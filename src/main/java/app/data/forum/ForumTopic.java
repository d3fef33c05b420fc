package app.data.forum;

import java.util.Date;

/** A topic of the forum. */
public class ForumTopic {
    public String id;
    public String title;
    public String userName;
    public String boardName;
    public Date date;
}
