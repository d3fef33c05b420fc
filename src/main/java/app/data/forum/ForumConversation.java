package app.data.forum;

public class ForumConversation {
}
