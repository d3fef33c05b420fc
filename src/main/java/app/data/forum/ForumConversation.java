package app.data.forum;

import java.util.Date;
import java.util.HashMap;

/** A conversation of the signed-in user's box. */
public class ForumConversation {
    public String id;
    public String title;
    /** The user who started it: a key of userInfo. */
    public String userName;
    public Date date;
    /** Each participant's name to a map of "username" (byte[]) and "icon_url". */
    public HashMap<String, Object> userInfo;
}
