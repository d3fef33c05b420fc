/*
 * Turns each forum request into an XML-RPC call to the module's ForumUrl and converts the answer
 * structs into the app's results. Every public call goes through getModule, which caches one
 * ForumModule per id and makes it current, and then through call, which fills forumInfo on first
 * use and builds a fresh client for each request. The cookie and loggedIn flag form one session
 * for the whole manager, not one per module, so a call to another module sends the same cookie.
 * Strings go out as UTF-8 byte arrays, and text accepts either bytes or a String back.
 */
package com.appyet.manager;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.model.display.DisplayMode;
import app.core.model.forum.ForumModule;
import app.core.model.forum.StatisticsData;
import app.core.service.ServiceResult;
import app.data.forum.ConversationPage;
import app.data.forum.ForumBoard;
import app.data.forum.ForumConversation;
import app.data.forum.ForumTopic;
import app.feed.util.AppLog;

/**
 * Speaks XML-RPC to the forum modules' servers (their ForumUrl). It keeps one instance of each
 * module and one signed-in session (the server's cookie), for the module last asked for. Text comes
 * and goes as byte[] (base64), structs as HashMap.
 */
public class ForumManager {
    private final ApplicationContext app;
    /**
     * Keyed by module id and filled only in the synchronized getModule.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /**
     * The module last passed to getModule. signIn uses it, so the module to sign into should be
     * fetched just before.
     */
    private ForumModule current;
    /**
     * Only the name=value part of the last Set-Cookie header. It is volatile because the transport
     * reads and writes it from whatever thread runs a call.
     */
    private volatile String cookie;
    private volatile boolean loggedIn;

    public ForumManager(ApplicationContext app) {
        this.app = app;
    }

    /** The module's state, made once; it becomes the module that signIn works on. */
    public synchronized ForumModule getModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.moduleId = moduleId;
            modules.put(moduleId, module);
        }
        // Every lookup sets current, including lookups made inside other calls, so signIn acts on
        // whichever module was asked for most recently.
        current = module;
        return module;
    }

    /** Finds the module's forum in the metadata. */
    public void initForum(long moduleId) {
        // Looks up the module's guid in the article store and matches it against the forum
        // metadata. With no match, forumInfo is null and call throws when it reads ForumUrl.
        getModule(moduleId).forumInfo = app.metadata.getForumMetadata(app.articleStore.getModule(moduleId).getGuid());
    }

    public void loadForumConfig(long moduleId) throws XmlRpcException {
        ForumModule module = getModule(moduleId);
        // The server's get_config struct is kept on the module as it comes.
        module.config = (HashMap<String, Object>) call(module, "get_config");
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** Signs in to the current module's forum; no user name (a guest) makes no call. */
    public ServiceResult.Result<Boolean> signIn(String userName, String password) throws XmlRpcException {
        ServiceResult.Result<Boolean> result = new ServiceResult.Result<>();
        // An empty or null user name returns a result whose fields keep their defaults, and
        // loggedIn stays as it was.
        if (TextUtils.isEmpty(userName)) {
            return result;
        }
        // current is null if getModule was never called, and call then throws.
        HashMap<String, Object> answer = (HashMap<String, Object>) call(current, "login", bytes(userName), bytes(password));
        // Only a Boolean true under result counts as success. A missing or non-Boolean value sets
        // loggedIn to false.
        result.success = loggedIn = Boolean.TRUE.equals(answer.get("result"));
        result.message = text(answer.get("result_text"));
        result.data = result.success;
        return result;
    }

    /** Reads the signed-in user into the module; signed out, it has none. */
    public void loadUser(long moduleId) throws XmlRpcException {
        ForumModule module = getModule(moduleId);
        // When signed out, no call is made and any earlier user is dropped.
        if (!loggedIn) {
            module.user = null;
            return;
        }
        HashMap<String, Object> answer = (HashMap<String, Object>) call(module, "get_user_info");
        ForumModule.User user = new ForumModule.User();
        // Ids and names may arrive as bytes or as strings, so text handles both; icon_url is cast
        // straight to String.
        user.userId = text(answer.get("user_id"));
        user.userName = text(answer.get("username"));
        user.avatarUrl = (String) answer.get("icon_url");
        module.user = user;
    }

    /** Ends the session at the server; false when the server did not confirm it. */
    public boolean signOut(long moduleId) {
        ForumModule module = getModule(moduleId);
        // Local state is cleared before the call, so the app counts as signed out even when
        // logout_user fails.
        loggedIn = false;
        module.user = null;
        try {
            return Boolean.TRUE.equals(((HashMap<String, Object>) call(module, "logout_user")).get("result"));
        } catch (Exception ex) {
            AppLog.error(ex);
            return false;
        } finally {
            // The cookie is dropped in finally, after the call has sent it, so the server still
            // sees the session it is ending.
            cookie = null;
        }
    }

    /** Forgets the session and the modules' users. */
    public synchronized void reset() {
        // Synchronized on the same monitor as getModule, so the map is not iterated while another
        // thread adds a module.
        loggedIn = false;
        cookie = null;
        for (ForumModule module : modules.values()) {
            module.user = null;
        }
    }

    public ServiceResult.Result<StatisticsData> getStatistics(long moduleId) throws XmlRpcException {
        HashMap<String, Object> answer = (HashMap<String, Object>) call(getModule(moduleId), "get_board_stat");
        StatisticsData data = new StatisticsData();
        // Counts are cast to Integer from the struct. success is set to true without checking any
        // result flag in the answer.
        data.totalThreads = (Integer) answer.get("total_threads");
        data.totalPosts = (Integer) answer.get("total_posts");
        data.totalMembers = (Integer) answer.get("total_members");
        data.activeMembers = (Integer) answer.get("active_members");
        data.totalOnline = (Integer) answer.get("total_online");
        data.guestOnline = (Integer) answer.get("guest_online");
        ServiceResult.Result<StatisticsData> result = new ServiceResult.Result<>();
        result.success = true;
        result.data = data;
        return result;
    }

    /** The signed-in user's conversations, newest first; page counts from 0. */
    public ServiceResult.Result<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws XmlRpcException {
        // Turns a zero-based page into inclusive start and end indexes. Page 2 with pageSize 10
        // asks for items 20 to 29.
        HashMap<String, Object> answer = (HashMap<String, Object>) call(getModule(moduleId), "get_conversations",
                page * pageSize, (page + 1) * pageSize - 1);
        ServiceResult.Result<ConversationPage> result = result(answer);
        if (result.success) {
            result.data = new ConversationPage();
            result.data.conversations = new ArrayList<>();
            // The list is read only when the server reported success; otherwise data stays null.
            for (Object item : (Object[]) answer.get("list")) {
                HashMap<String, Object> map = (HashMap<String, Object>) item;
                ForumConversation conversation = new ForumConversation();
                conversation.id = text(map.get("conv_id"));
                conversation.title = text(map.get("conv_subject"));
                conversation.userName = text(map.get("start_user"));
                // XML-RPC dateTime values come back as java.util.Date, so they are cast directly.
                conversation.date = (Date) map.get("last_conv_time");
                conversation.userInfo = (HashMap<String, Object>) map.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    /** Sends a new conversation to the users; the result's data is its id. */
    public ServiceResult.Result<String> newConversation(long moduleId, List<String> userNames, String subject, String body) throws XmlRpcException {
        Object[] names = new Object[userNames.size()];
        for (int i = 0; i < names.length; i++) {
            // Each recipient name is sent as UTF-8 bytes inside an XML-RPC array.
            names[i] = bytes(userNames.get(i));
        }
        HashMap<String, Object> answer = (HashMap<String, Object>) call(getModule(moduleId), "new_conversation", names, bytes(subject), bytes(body));
        ServiceResult.Result<String> result = result(answer);
        // conv_id is read even when the call failed, so data may be null while message gives the
        // server's text.
        result.data = text(answer.get("conv_id"));
        return result;
    }

    /** The forum's boards. */
    public ServiceResult.Result<List<ForumBoard>> getBoards(long moduleId) throws XmlRpcException {
        ServiceResult.Result<List<ForumBoard>> result = new ServiceResult.Result<>();
        result.data = new ArrayList<>();
        // get_forum answers with an array of board structs rather than a result struct, so success
        // is set once the loop finishes.
        for (Object item : (Object[]) call(getModule(moduleId), "get_forum")) {
            HashMap<String, Object> map = (HashMap<String, Object>) item;
            ForumBoard board = new ForumBoard();
            board.id = text(map.get("forum_id"));
            board.name = text(map.get("forum_name"));
            result.data.add(board);
        }
        result.success = true;
        return result;
    }

    /** The first 20 topics of the mode (Latest: get_latest_topic). */
    public ServiceResult.Result<List<ForumTopic>> getTopics(long moduleId, DisplayMode mode) throws XmlRpcException {
        HashMap<String, Object> answer = (HashMap<String, Object>) call(getModule(moduleId),
                "get_" + mode.name().toLowerCase(Locale.ROOT) + "_topic", 0, 19);
        ServiceResult.Result<List<ForumTopic>> result = result(answer);
        // Set before the success check, so a failed call still returns an empty list.
        result.data = new ArrayList<>();
        if (result.success) {
            for (Object item : (Object[]) answer.get("topics")) {
                HashMap<String, Object> map = (HashMap<String, Object>) item;
                ForumTopic topic = new ForumTopic();
                topic.id = text(map.get("topic_id"));
                topic.title = text(map.get("topic_title"));
                topic.userName = text(map.get("topic_author_name"));
                topic.boardName = text(map.get("forum_name"));
                topic.date = (Date) map.get("post_time");
                result.data.add(topic);
            }
        }
        return result;
    }

    private static <T> ServiceResult.Result<T> result(HashMap<String, Object> answer) {
        ServiceResult.Result<T> result = new ServiceResult.Result<>();
        // Shared by answers that carry result and result_text. Only a Boolean true counts as
        // success.
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = text(answer.get("result_text"));
        return result;
    }

    /** Calls the module's forum, sending the session cookie and keeping the one it sets. */
    private Object call(ForumModule module, String method, Object... params) throws XmlRpcException {
        // This lookup runs on first use, so a module reached without initForum still finds its
        // endpoint.
        if (module.forumInfo == null) {
            initForum(module.moduleId);
        }
        // A new config, client and transport for each call keeps every request bound to its own
        // module's URL.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(module.forumInfo.ForumUrl));
        } catch (MalformedURLException ex) {
            // A bad ForumUrl comes out as XmlRpcException, the one checked exception that callers
            // already handle.
            throw new XmlRpcException(ex.getMessage(), ex);
        }
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // The session lives in this transport subclass: it adds the stored cookie to each request
        // and reads Set-Cookie from each response.
        client.setTransportFactory(() -> new XmlRpcSunHttpTransport(client) {
            @Override
            protected URLConnection newURLConnection(URL url) throws IOException {
                URLConnection connection = super.newURLConnection(url);
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                return connection;
            }

            @Override
            protected InputStream getInputStream() throws XmlRpcException {
                String setCookie = getURLConnection().getHeaderField("Set-Cookie");
                if (setCookie != null) {
                    // Only the text before the first ';' is kept, which drops attributes: "a=1;
                    // Path=/" stores "a=1".
                    cookie = setCookie.split(";")[0];
                }
                return super.getInputStream();
            }
        });
        return client.execute(method, params);
    }

    private static byte[] bytes(String text) {
        // Throws on a null string, such as a null password passed to signIn.
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object value) {
        // Byte arrays are decoded as UTF-8 and anything else is cast to String, so null stays null
        // and a non-string value throws ClassCastException.
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }
}
