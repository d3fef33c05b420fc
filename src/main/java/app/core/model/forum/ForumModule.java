package app.core.model.forum;

import com.appyet.metadata.MetadataModuleForum;

import java.util.HashMap;

/** A forum module's state: its config and the signed-in user. */
public class ForumModule {
    public long moduleId;
    /** Where the forum is (its metadata); set by ForumManager.initForum. */
    public MetadataModuleForum forumInfo;
    /** The forum's get_config answer: its feature flags. */
    public HashMap<String, Object> config;
    /** The signed-in user, or null. */
    public User user;

    public static class User {
        public String userId;
        public String userName;
        public String avatarUrl;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        return isEnabled("guest_search");
    }

    public boolean isSignUpEnabled() {
        return isEnabled("sign_up");
    }

    public boolean isMessageEnabled() {
        return isEnabled("message");
    }

    public boolean isConversationEnabled() {
        return isEnabled("conversation");
    }

    public boolean isPeopleEnabled() {
        return isEnabled("people");
    }

    public boolean isStatisticsEnabled() {
        return isEnabled("statistics");
    }

    private boolean isEnabled(String flag) {
        return config != null && Boolean.TRUE.equals(config.get(flag));
    }
}
