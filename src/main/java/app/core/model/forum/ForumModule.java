package app.core.model.forum;

/** A forum module's state: its config and the signed-in user. */
public class ForumModule {
    public long moduleId;
}
