/*
 * Wraps the agent endpoints: applications between users and suppliers, my agents, their groups and
 * the blacklist. Each call reads the session cookie from PublicData through the Context, posts
 * synchronously with HttpRequestHelper.post and throws on failure. The list calls share the agents
 * helper and its prebuilt list type, and counts and new ids are read from Data as ints.
 */
package com.mirevo.wp.api;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.mirevo.wp.model.Agent;
import com.mirevo.wp.model.AgentGroup;
import com.mirevo.wp.model.ItemShopInfo;
import com.mirevo.wp.model.PublicData;

import java.lang.reflect.Type;
import java.util.List;

/** Agent calls: my agents, their groups and blacklist, applications to suppliers. */
public class AgentAPI {
    /**
     * Built once and reused, since every agent list has the same generic type.
     */
    private static final Type AGENTS = new TypeToken<List<Agent>>() {
    }.getType();

    /**
     * params pass through unchanged as name, value pairs to post, so getGroupUsers with
     * ("groupId", 5) sends groupId=5.
     */
    private static List<Agent> agents(Context ctx, String method, Object... params) throws Exception {
        return HttpRequestHelper.GSON.fromJson(
                HttpRequestHelper.post(method, PublicData.getCookie(ctx), params), AGENTS);
    }

    /** How many users wait for my answer to their application. */
    public static int getApplyUserCount(Context ctx) throws Exception {
        // Data is read as an int; a null Data throws instead of giving 0.
        return HttpRequestHelper.post("shop/agent/getapplyusercount", PublicData.getCookie(ctx)).getAsInt();
    }

    public static List<Agent> getApplyUsers(Context ctx) throws Exception {
        return agents(ctx, "shop/agent/getapplyusers");
    }

    /** Accepts a user's application: the user becomes my agent. */
    public static void acceptApply(Context ctx, int userId) throws Exception {
        HttpRequestHelper.post("shop/agent/acceptapply", PublicData.getCookie(ctx), "userId", userId);
    }

    /** Refuses a user's application. */
    public static void ignoreApply(Context ctx, int userId) throws Exception {
        HttpRequestHelper.post("shop/agent/ignoreapply", PublicData.getCookie(ctx), "userId", userId);
    }

    /** Applies to become the supplier's agent. */
    public static void applyAgent(Context ctx, int supplierUserId, String msg) throws Exception {
        // The supplier goes under the same userId key that acceptApply uses for the applicant; the
        // endpoint decides the role.
        HttpRequestHelper.post("shop/agent/apply", PublicData.getCookie(ctx), "userId", supplierUserId,
                "msg", msg);
    }

    /** Withdraws my application to the supplier. */
    public static void cancelApply(Context ctx, int supplierUserId) throws Exception {
        HttpRequestHelper.post("shop/agent/cancelapply", PublicData.getCookie(ctx), "userId", supplierUserId);
    }

    /** Stops being the supplier's agent. */
    public static void unAgent(Context ctx, int supplierUserId) throws Exception {
        HttpRequestHelper.post("shop/agent/unagent", PublicData.getCookie(ctx), "userId", supplierUserId);
    }

    /** The suppliers whose agent I am. */
    public static List<ItemShopInfo> getMyVendors(Context ctx) throws Exception {
        // Needs its own TypeToken, since the elements are ItemShopInfo rather than Agent.
        return HttpRequestHelper.GSON.fromJson(
                HttpRequestHelper.post("shop/agent/getmyvendors", PublicData.getCookie(ctx)),
                new TypeToken<List<ItemShopInfo>>() {
                }.getType());
    }

    public static List<AgentGroup> getGroups(Context ctx) throws Exception {
        return HttpRequestHelper.GSON.fromJson(
                HttpRequestHelper.post("shop/agent/group/getgroups", PublicData.getCookie(ctx)),
                new TypeToken<List<AgentGroup>>() {
                }.getType());
    }

    /** Creates a group of agents; returns its id. */
    public static int addGroup(Context ctx, String name) throws Exception {
        // The new group's id comes back in Data.
        return HttpRequestHelper.post("shop/agent/group/add", PublicData.getCookie(ctx), "name", name)
                .getAsInt();
    }

    public static void updateGroup(Context ctx, int groupId, String name) throws Exception {
        HttpRequestHelper.post("shop/agent/group/update", PublicData.getCookie(ctx), "groupId", groupId,
                "name", name);
    }

    /** Deletes a group; its agents stay my agents. */
    public static void deleteGroup(Context ctx, int groupId) throws Exception {
        HttpRequestHelper.post("shop/agent/group/delete", PublicData.getCookie(ctx), "groupId", groupId);
    }

    /**
     * Unlike its neighbours it takes the cookie string itself, so it can run without a Context.
     */
    public static int getAllAgentUserCount(String cookie) throws Exception {
        return HttpRequestHelper.post("shop/agent/getagentcount", cookie).getAsInt();
    }

    public static int getBlackListCount(Context ctx) throws Exception {
        return HttpRequestHelper.post("shop/agent/blacklist/count", PublicData.getCookie(ctx)).getAsInt();
    }

    public static List<Agent> getAllAgentUsers(Context ctx) throws Exception {
        return agents(ctx, "shop/agent/getagents");
    }

    public static List<Agent> getBlackList(Context ctx) throws Exception {
        return agents(ctx, "shop/agent/blacklist/get");
    }

    public static List<Agent> getGroupUsers(Context ctx, int groupId) throws Exception {
        return agents(ctx, "shop/agent/group/getusers", "groupId", groupId);
    }

    /** My agents whose name holds the keyword. */
    public static List<Agent> searchAgents(Context ctx, String keyword) throws Exception {
        // A null keyword is left out of the form entirely, since post skips null values.
        return agents(ctx, "shop/agent/search", "keyword", keyword);
    }

    /** Moves my agent into the group (an agent is in one group at most). */
    public static void addGroupUsers(Context ctx, int groupId, int userId) throws Exception {
        // Both ids are sent as decimal text, such as 7 as "7".
        HttpRequestHelper.post("shop/agent/group/adduser", PublicData.getCookie(ctx), "groupId", groupId,
                "userId", userId);
    }

    public static void removeGroupUsers(Context ctx, int groupId, int userId) throws Exception {
        HttpRequestHelper.post("shop/agent/group/removeuser", PublicData.getCookie(ctx), "groupId", groupId,
                "userId", userId);
    }

    /** Puts my agent on the blacklist, out of every group. */
    public static void addBlackList(Context ctx, int userId) throws Exception {
        HttpRequestHelper.post("shop/agent/blacklist/add", PublicData.getCookie(ctx), "userId", userId);
    }

    /** Takes the user off the blacklist, back among my agents. */
    public static void removeBlackList(Context ctx, int userId) throws Exception {
        HttpRequestHelper.post("shop/agent/blacklist/remove", PublicData.getCookie(ctx), "userId", userId);
    }
}
