/*
 * End-to-end tests of the agent and fan screens against an in-process BackendServer. setUp seeds a
 * logged-in user with groups VIP and 普通, four agents, one pending application and one fan, and
 * blacklists the fourth agent. Each test taps through a screen, opens any screen started for a
 * result as a real activity with open(), hands its result back with returnTo, and checks both what
 * is shown and what AgentAPI reads from the server. Background tasks are awaited with waitFor on
 * the state they should reach, and every activity built by open() is torn down before the server
 * stops.
 */
package com.mirevo.wp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.mirevo.wp.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.stub.backend.BackendServer;
import com.mirevo.wp.GroupDetailActivity.GroupType;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.api.AgentAPI;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.Agent;
import com.mirevo.wp.model.AgentGroup;
import com.mirevo.wp.model.Fan;
import com.mirevo.wp.model.PublicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Area E: agent groups, members, blacklist, new applications, recruiting and fans. */
@RunWith(RobolectricTestRunner.class)
public class AgentsFansTest {
    private static final String PHONE = "13800000001";

    private BackendServer server;
    private Context ctx;
    /**
     * Ids handed out by the server in setUp: the user, the two groups, four agents and one
     * applicant.
     */
    private int me, vip, normal, ag1, ag2, ag3, ag4, applicant;
    /**
     * Every controller built by open(), so that tearDown can close the activities each test leaves
     * behind.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        ctx = RuntimeEnvironment.getApplication();
        PublicData.setCookie(null, "");
        me = server.addUser(PHONE, "pw1");
        vip = server.addGroup(me, "VIP");
        normal = server.addGroup(me, "普通");
        // ag1 goes into VIP and ag2 into 普通; ag3 and ag4 are added with group 0.
        ag1 = agent("13900000011", vip);
        ag2 = agent("13900000012", normal);
        ag3 = agent("13900000013", 0);
        ag4 = agent("13900000014", 0);
        applicant = server.addUser("13900000015", "pw");
        // The single pending application is what the new-applications badge and circle show before
        // any test acts.
        server.addApplication(me, applicant, "想做代理");
        server.addFan(me, server.addUser("13900000016", "pw"));
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        SpManager.setUserInfo(ctx, AccountAPI.getInstance().getUserInfo(PublicData.getCookie(ctx)));
        // After this the agents page shows 3 under all agents and 1 on the blacklist, which is the
        // start state agentGroups waits for.
        AgentAPI.addBlackList(ctx, ag4);
    }

    @After
    public void tearDown() {
        // Activities are closed before server.stop(), so none is left running against a stopped
        // server.
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        server.stop();
    }

    private int agent(String account, int groupId) {
        int id = server.addUser(account, "pw");
        server.addAgent(me, id, groupId);
        return id;
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity from create through resume to visible, so its loads start
        // before the caller waits on them.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static ListAdapter inner(ListView lv) {
        ListAdapter a = lv.getAdapter();
        // A ListView with headers or footers wraps its adapter, so counts on the inner adapter
        // leave the fixed rows out; on the agents page an inner count of 2 means the two groups.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the newest dialog; its listener runs on the main looper. */
    private static void click(int which) {
        latestDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Asserting here makes a missing dialog fail with a clear message rather than with a null
        // pointer in the caller.
        assertNotNull(d);
        return d;
    }

    /** Picks an entry of the row's pop-up menu (0 分组, 1 删除). */
    private static void pickMenu(int pos) {
        // Takes the app's most recent popup, so it must come straight after the more_operation
        // click that opened it.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) p.getContentView();
        menu.performItemClick(menu.getAdapter().getView(pos, null, menu), pos, pos);
    }

    private Intent groupIntent(GroupType type) {
        // Uses the same "GROUP_TYPE" key the tests read from the intents the screens start.
        return new Intent(ctx, GroupDetailActivity.class).putExtra("GROUP_TYPE", type);
    }

    private ListView agentGroups(AgentManageActivity a) throws Exception {
        ListView lv = (ListView) a.findViewById(R.id.me_listview);
        // Ready means the page has loaded both groups, all agents shows 3, the blacklist shows 1
        // and the application circle is visible, which is the seeded state.
        waitFor(() -> inner(lv).getCount() == 2 && "3".equals(count(lv, 1)) && "1".equals(count(lv, 4))
                && a.findViewById(R.id.circle_text).getVisibility() == View.VISIBLE);
        return lv;
    }

    /** The count shown on a row of the agents page (0 new, 1 all, the groups, last the blacklist). */
    private static String count(ListView lv, int pos) {
        // Goes through the outer adapter, so positions count the fixed rows too.
        return text(lv.getAdapter().getView(pos, null, lv), R.id.agent_num);
    }

    /** Taps a row of the agents page and returns the screen it opens for a result. */
    private static Intent tapRow(Activity a, AdapterView<?> lv, int pos) {
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        // Taking the next started intent removes it from the shadow's queue, so each call returns
        // only a later start.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Hands what a screen opened for a result set back to the screen that opened it. */
    private static void returnTo(Activity caller, Intent request, Activity child) {
        shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Idling the main looper lets the caller finish handling the result before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View badge(GridView grid) {
        // Position 2 of the shop grid is the agents cell, the same cell from which tapRow opens
        // agents management.
        return grid.getAdapter().getView(2, null, grid).findViewById(R.id.tv_count);
    }

    /** Job 1: 微铺 opens agents management: tabs, create group; on its result the shop tab recounts applicants. */
    @Test
    @Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class,
            TabShadows.TabContents.class})
    public void agentManageOpensFromTheShopTabAndTellsItToRecount() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        // Waits for all three tabs before tapping tab 1, which hosts WPManageActivity.
        waitFor(() -> main.getTabWidget().getTabCount() == 3);
        main.getTabWidget().getChildTabViewAt(1).performClick();
        Activity shopTab = main.getLocalActivityManager().getCurrentActivity();
        assertTrue(shopTab instanceof WPManageActivity);
        GridView grid = (GridView) shopTab.findViewById(R.id.gv_manage);
        // The badge is up while the seeded application is pending.
        waitFor(() -> badge(grid).getVisibility() == View.VISIBLE);
        Intent manage = tapRow(shopTab, grid, 2);
        AgentManageActivity a = open(AgentManageActivity.class, manage);
        ListView groups = agentGroups(a);
        View create = a.findViewById(R.id.tv_create_group);
        // The first try leaves the name empty, so the positive button is refused with a toast.
        create.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("分组名称不能为空", ShadowToast.getTextOfLatestToast());
        create.performClick();
        ((EditText) shadowOf(latestDialog()).getView()).setText("新组");
        click(DialogInterface.BUTTON_POSITIVE);
        // The new group shows as a third group row and is third in the server's list.
        waitFor(() -> inner(groups).getCount() == 3);
        assertEquals("新组", AgentAPI.getGroups(ctx).get(2).getName());

        ((RadioButton) a.findViewById(R.id.rd_fans)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fans tab hides group creation and shows the fans list.
        assertEquals(View.GONE, create.getVisibility());
        assertNotNull(a.findViewById(R.id.lv_fans_list));
        // Once it is ignored through the API, the application no longer counts, so the recount
        // after the result should hide the badge.
        AgentAPI.ignoreApply(ctx, applicant); // the application was handled meanwhile
        a.findViewById(R.id.iv_back).performClick();
        assertTrue(a.isFinishing());
        // The result of agents management goes back to the shop tab, which recounts the
        // applicants.
        returnTo(shopTab, manage, a);
        waitFor(() -> badge(grid).getVisibility() == View.GONE);

        // The older fans entries open it on the fans tab.
        AgentManageActivity fans = open(AgentManageActivity.class,
                new Intent(ctx, AgentManageActivity.class).putExtra(AgentManageActivity.EXTRA_SHOW_FANS, true));
        assertTrue(((RadioButton) fans.findViewById(R.id.rd_fans)).isChecked());
        assertNotNull(fans.findViewById(R.id.lv_fans_list));
    }

    /** Job 2: fixed rows and groups with counts; rename and delete; fixed rows refuse; each row, search and recruit open their screen. */
    @Test
    public void myAgentsShowsCountsEditsGroupsAndOpensScreens() throws Exception {
        AgentManageActivity a = open(AgentManageActivity.class, null);
        ListView lv = agentGroups(a);
        // The circle shows the one pending application.
        assertEquals("1", ((TextView) a.findViewById(R.id.circle_text)).getText().toString());
        assertEquals("VIP", text(lv.getAdapter().getView(2, null, lv), R.id.group_name));
        // VIP is the first group row and holds only ag1.
        assertEquals("1", count(lv, 2));

        ShadowToast.reset();
        // Row 1, all agents, refuses editing with a toast.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        assertEquals("'所有代理'为系统分组，不可编辑哦", ShadowToast.getTextOfLatestToast());

        // On VIP, the first dialog's positive button leads to a name dialog; saving renames the
        // group both on the page and on the server, while its count stays 1.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);
        click(DialogInterface.BUTTON_POSITIVE);
        ((EditText) shadowOf(latestDialog()).getView()).setText("金牌");
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "金牌".equals(((AgentGroup) inner(lv).getItem(0)).getName()));
        assertEquals("金牌", AgentAPI.getGroups(ctx).get(0).getName());
        assertEquals("1", count(lv, 2));

        // Each row opens its screen for a result: a group row passes GENERAL_GROUP and the group,
        // row 0 opens the applications screen and row 4 opens the blacklist.
        Intent group = tapRow(a, lv, 2);
        assertEquals(GroupType.GENERAL_GROUP, group.getSerializableExtra("GROUP_TYPE"));
        assertEquals(vip, ((AgentGroup) group.getSerializableExtra(GroupDetailActivity.KEY_GROUP)).getGroupId());
        assertEquals(NewApplyActivity.class.getName(), tapRow(a, lv, 0).getComponent().getClassName());
        assertEquals(GroupType.BLACK_LIST, tapRow(a, lv, 4).getSerializableExtra("GROUP_TYPE"));

        // On 普通, the first dialog's negative button leads to a confirmation whose positive button
        // deletes the group, leaving one group.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 3);
        click(DialogInterface.BUTTON_NEGATIVE);
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> inner(lv).getCount() == 1);
        assertEquals(1, AgentAPI.getGroups(ctx).size());

        a.findViewById(R.id.et_search_agent).performClick();
        assertEquals(GroupType.SEARCH_AGENT_SEARCH,
                shadowOf(a).getNextStartedActivityForResult().intent.getSerializableExtra("GROUP_TYPE"));
        // While the why-recruit flag is on, the button goes through WhyRecruitAgentActivity; with
        // the flag off it opens recruiting directly.
        a.findViewById(R.id.btn_recruit_agent).performClick();
        assertEquals(WhyRecruitAgentActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SpManager.setShowWhyRecruitAgent(ctx, false);
        a.findViewById(R.id.btn_recruit_agent).performClick();
        assertEquals(RecruitAgentActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** 分组 on a row: picks the choice at pos (0 VIP, 1 普通) and saves; returns the request. */
    private Intent regroup(GroupDetailActivity g, ListView lv, int row, int pos) throws Exception {
        // The row's more button opens the pop-up menu, and entry 0 starts SelectAgentGroupActivity
        // for a result.
        lv.getAdapter().getView(row, null, lv).findViewById(R.id.more_operation).performClick();
        pickMenu(0);
        Intent pick = shadowOf(g).getNextStartedActivityForResult().intent;
        SelectAgentGroupActivity s = open(SelectAgentGroupActivity.class, pick);
        ListView choices = (ListView) s.findViewById(R.id.list_view);
        waitFor(() -> inner(choices).getCount() == 2);
        // A choice row is clicked and titlebar_btnRight saves; the picker finishes once the save
        // is done.
        choices.getAdapter().getView(pos, null, choices).performClick();
        s.findViewById(R.id.titlebar_btnRight).performClick();
        waitFor(s::isFinishing);
        returnTo(g, pick, s);
        // The request is returned so that callers can check the USER_ID and OLD_GROUP_IDS it
        // carried.
        return pick;
    }

    /** Job 3: all agents filter as you type and open the card; 删除 blacklists, 分组 moves; back, the agents page counts follow. */
    @Test
    public void allAgentsFilterBlacklistAndCountsFollow() throws Exception {
        AgentManageActivity a = open(AgentManageActivity.class, null);
        ListView groups = agentGroups(a);
        Intent all = tapRow(a, groups, 1);
        GroupDetailActivity g = open(GroupDetailActivity.class, all);
        ListView lv = (ListView) g.findViewById(R.id.list_view);
        // Three rows, because ag4 is on the blacklist.
        waitFor(() -> inner(lv).getCount() == 3);
        EditText search = (EditText) g.findViewById(R.id.et_search_agent);
        // Typing filters at once, without a search tap; "0011" matches only ag1's account.
        search.setText("0011");
        assertEquals(1, inner(lv).getCount());
        lv.getAdapter().getView(0, null, lv).performClick();
        assertEquals(ag1, shadowOf(g).getNextStartedActivity().getIntExtra(UserInfoActivity.EXTRA_USER_ID, 0));

        // deleted with the filter typed, it stays gone when the filter is cleared (mend)
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.more_operation).performClick();
        pickMenu(1);
        // 删除 asks for confirmation and then blacklists, so the blacklist count goes from 1 to 2.
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> inner(lv).getCount() == 0);
        assertEquals(2, AgentAPI.getBlackListCount(ctx));
        search.setText("");
        // Clearing the filter shows ag2 and ag3, while ag1 stays gone.
        assertEquals(2, inner(lv).getCount());

        // a member moved to VIP keeps its row, and a second 分组 starts from VIP (mend)
        assertEquals(ag2, ((Agent) inner(lv).getItem(0)).getId());
        regroup(g, lv, 0, 0);
        // The first move puts ag2 in VIP. The second move starts from VIP, as its request shows,
        // and puts ag2 back in 普通, which again holds one member.
        assertArrayEquals(new int[] {vip}, regroup(g, lv, 0, 1).getIntArrayExtra("OLD_GROUP_IDS"));
        assertEquals(1, AgentAPI.getGroupUsers(ctx, normal).size());
        g.onBackPressed();
        returnTo(a, all, g);
        // Counts after the result: all agents 2 (ag2 and ag3), VIP 0 because ag1 was blacklisted
        // and ag2 went back, 普通 1, blacklist 2.
        assertEquals("2", count(groups, 1));
        assertEquals("0", count(groups, 2));
        assertEquals("1", count(groups, 3));
        assertEquals("2", count(groups, 4));
    }

    /** Job 3 (mend): search results can be regrouped and deleted like all agents. */
    @Test
    public void searchResultsCanBeRegroupedAndDeleted() throws Exception {
        GroupDetailActivity g = open(GroupDetailActivity.class, groupIntent(GroupType.SEARCH_AGENT_SEARCH));
        ((EditText) g.findViewById(R.id.et_search_agent)).setText("0012");
        // titlebar_btnRight runs the search for the typed text, and "0012" finds only ag2.
        g.findViewById(R.id.titlebar_btnRight).performClick();
        ListView lv = (ListView) g.findViewById(R.id.list_view);
        waitFor(() -> inner(lv).getCount() == 1);

        Intent regroup = regroup(g, lv, 0, 0);
        assertEquals(ag2, regroup.getIntExtra("USER_ID", -1));
        // ag2 is in 普通 before the move, so that is the group it left.
        assertArrayEquals(new int[] {normal}, regroup.getIntArrayExtra("OLD_GROUP_IDS"));

        // moved to VIP, its row is in VIP: the blacklist takes it out of VIP (mend)
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.more_operation).performClick();
        pickMenu(1);
        click(DialogInterface.BUTTON_POSITIVE);
        // Blacklisting the moved row removes it and brings the blacklist to 2.
        waitFor(() -> inner(lv).getCount() == 0);
        assertEquals(2, AgentAPI.getBlackListCount(ctx));

        // a search that finds none clears the rows of the one before (mend)
        ((EditText) g.findViewById(R.id.et_search_agent)).setText("0011");
        g.findViewById(R.id.titlebar_btnRight).performClick();
        waitFor(() -> inner(lv).getCount() == 1);
        // ag1 is blacklisted behind the screen's back, so repeating the same search finds nobody
        // and the earlier row has to go.
        AgentAPI.addBlackList(ctx, ag1);
        ShadowToast.reset();
        g.findViewById(R.id.titlebar_btnRight).performClick();
        waitFor(() -> "搜索完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, inner(lv).getCount());
        g.onBackPressed();
        // The result lists the decreases recorded on this screen, in the order asserted.
        assertArrayEquals(new int[] {normal, -1, vip}, shadowOf(g).getResultIntent().getIntArrayExtra("DECREASE_GROUP_IDS"));
    }

    /** Job 3: a group's member leaves it; the blacklist restores one and offers a group. */
    @Test
    public void groupMemberRemovedAndBlacklistRestored() throws Exception {
        GroupDetailActivity g = open(GroupDetailActivity.class, groupIntent(GroupType.GENERAL_GROUP)
                .putExtra(GroupDetailActivity.KEY_GROUP, new AgentGroup(vip, "VIP")));
        ListView lv = (ListView) g.findViewById(R.id.list_view);
        waitFor(() -> inner(lv).getCount() == 1);
        // The title is the group's name taken from KEY_GROUP.
        assertEquals("VIP", ((TextView) g.findViewById(R.id.titlebar_tvTitle)).getText().toString());
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.more_operation).performClick();
        // Inside a group, menu entry 1 takes the member out of the group without a confirmation
        // dialog.
        pickMenu(1);
        waitFor(() -> inner(lv).getCount() == 0);
        assertEquals(0, AgentAPI.getGroupUsers(ctx, vip).size());
        g.onBackPressed();
        // On back, the result names VIP as the group that lost a member.
        assertArrayEquals(new int[] {vip}, shadowOf(g).getResultIntent().getIntArrayExtra("DECREASE_GROUP_IDS"));

        GroupDetailActivity black = open(GroupDetailActivity.class, groupIntent(GroupType.BLACK_LIST));
        ListView blv = (ListView) black.findViewById(R.id.list_view);
        waitFor(() -> inner(blv).getCount() == 1);
        // The blacklist row's right button, once confirmed, restores ag4 and then starts the group
        // picker for it.
        blv.getAdapter().getView(0, null, blv).findViewById(R.id.right_btn).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> inner(blv).getCount() == 0);
        assertEquals(0, AgentAPI.getBlackListCount(ctx));
        Intent pick = shadowOf(black).getNextStartedActivityForResult().intent;
        assertArrayEquals(new int[] {-2}, pick.getIntArrayExtra("OLD_GROUP_IDS"));
    }

    /** Job 4 (mend): saving moves the member; the result, with the group it left, reaches the caller. */
    @Test
    public void selectAgentGroupMovesTheMember() throws Exception {
        Intent in = new Intent(ctx, SelectAgentGroupActivity.class).putExtra("USER_ID", ag2)
                .putExtra("OLD_GROUP_IDS", new int[] {normal});
        SelectAgentGroupActivity s = open(SelectAgentGroupActivity.class, in);
        ListView lv = (ListView) s.findViewById(R.id.list_view);
        waitFor(() -> inner(lv).getCount() == 2);
        // The picker preselects the member's current group, so 普通 at row 1 is checked.
        assertTrue(((RadioButton) lv.getAdapter().getView(1, null, lv).findViewById(R.id.radio_btn)).isChecked());
        lv.getAdapter().getView(0, null, lv).performClick();
        s.findViewById(R.id.titlebar_btnRight).performClick();
        waitFor(s::isFinishing);
        // Result code 2 carries the group gained, the group left and the moved user.
        assertEquals(2, shadowOf(s).getResultCode());
        Intent result = shadowOf(s).getResultIntent();
        assertArrayEquals(new int[] {vip}, result.getIntArrayExtra("INCREASE_GROUP_IDS"));
        assertArrayEquals(new int[] {normal}, result.getIntArrayExtra("DECREASE_GROUP_IDS"));
        assertEquals(ag2, result.getIntExtra("MOVED_USER_ID", -1));
        // The server now lists ag2 second in VIP, after ag1.
        assertEquals(ag2, AgentAPI.getGroupUsers(ctx, vip).get(1).getId());
    }

    /** Job 5: one applicant is accepted into a group, another ignored; back, the agents page counts follow. */
    @Test
    public void newApplicationsAcceptedOrIgnoredAndCountsFollow() throws Exception {
        int second = server.addUser("13900000017", "pw");
        // A second applicant, with an empty message, gives two rows to handle.
        server.addApplication(me, second, "");
        AgentManageActivity a = open(AgentManageActivity.class, null);
        ListView groups = agentGroups(a);
        Intent applies = tapRow(a, groups, 0);
        NewApplyActivity n = open(NewApplyActivity.class, applies);
        ListView lv = (ListView) n.findViewById(R.id.list_view);
        waitFor(() -> inner(lv).getCount() == 2);
        // The accept row is found by id rather than assumed to be row 0.
        int acceptRow = ((Agent) inner(lv).getItem(0)).getId() == applicant ? 0 : 1;
        lv.getAdapter().getView(acceptRow, null, lv).findViewById(R.id.btn_accept).performClick();
        // The test waits until the picker has been started before taking its intent.
        waitFor(() -> shadowOf(n).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(n).getNextStartedActivityForResult().intent;
        assertEquals(GroupType.NEW_APPLY, pick.getSerializableExtra("GROUP_TYPE"));
        assertEquals(applicant, pick.getIntExtra("USER_ID", -1));
        SelectAgentGroupActivity s = open(SelectAgentGroupActivity.class, pick);
        ListView choices = (ListView) s.findViewById(R.id.list_view);
        waitFor(() -> inner(choices).getCount() == 2);
        choices.getAdapter().getView(0, null, choices).performClick();
        s.findViewById(R.id.titlebar_btnRight).performClick();
        waitFor(s::isFinishing);
        returnTo(n, pick, s);
        // VIP now holds ag1 and the accepted applicant.
        assertEquals(2, AgentAPI.getGroupUsers(ctx, vip).size());

        // The other applicant is ignored; its row turns to "已忽略" and nothing is left pending.
        lv.getAdapter().getView(1 - acceptRow, null, lv).findViewById(R.id.btn_ignore).performClick();
        waitFor(() -> text(lv.getAdapter().getView(1 - acceptRow, null, lv), R.id.apply_result).equals("已忽略"));
        assertEquals(0, AgentAPI.getApplyUserCount(ctx));
        n.onBackPressed();
        returnTo(a, applies, n);
        assertEquals(View.GONE, a.findViewById(R.id.circle_text).getVisibility());
        // Counts after the result: no new applications, all agents 4 including the accepted one,
        // and VIP 2.
        assertEquals("0", count(groups, 0));
        assertEquals("4", count(groups, 1));
        assertEquals("2", count(groups, 2));

        // the next result starts from the counts shown: one blacklisted from all agents
        Intent all = tapRow(a, groups, 1);
        GroupDetailActivity g = open(GroupDetailActivity.class, all);
        ListView members = (ListView) g.findViewById(R.id.list_view);
        waitFor(() -> inner(members).getCount() == 4);
        members.getAdapter().getView(0, null, members).findViewById(R.id.more_operation).performClick();
        pickMenu(1);
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> inner(members).getCount() == 3);
        g.onBackPressed();
        returnTo(a, all, g);
        // The page adjusts the counts it already shows: all agents goes from 4 to 3 and the
        // blacklist from 1 to 2.
        assertEquals("3", count(groups, 1));
        assertEquals("2", count(groups, 4));
    }

    /** Job 6: "don't show again" clears the flag and opens recruiting, which shares text and link. */
    @Test
    public void whyRecruitThenRecruitShares() throws Exception {
        WhyRecruitAgentActivity why = open(WhyRecruitAgentActivity.class, null);
        ((CheckBox) why.findViewById(R.id.cb_show_why_recruit_agent)).setChecked(true);
        // With the box checked, the flag is cleared, recruiting opens and this screen finishes.
        why.findViewById(R.id.btn_recruit_agent).performClick();
        assertFalse(SpManager.getShowWhyRecruitAgent(ctx));
        assertEquals(RecruitAgentActivity.class.getName(), shadowOf(why).getNextStartedActivity().getComponent().getClassName());
        assertTrue(why.isFinishing());

        RecruitAgentActivity r = open(RecruitAgentActivity.class, null);
        String text = ((EditText) r.findViewById(R.id.recruit_agent_text)).getText().toString();
        // The recruiting text starts as the recruite_agent_default string.
        assertEquals(ctx.getString(R.string.recruite_agent_default), text);
        r.findViewById(R.id.btn_share_shop).performClick();
        assertTrue(latestDialog().isShowing());
    }

    /** Job 7: fans in pages of 20; refresh puts a new fan first; refresh and load more list each fan once; a fan opens the user card. */
    @Test
    public void fansListPagesAndRefreshesWithoutDoubles() throws Exception {
        // Extra fans so that the list spans more than one page of 20.
        for (int i = 0; i < 35; i++) {
            server.addFan(me, server.addUser("1391000" + (1000 + i), "pw"));
        }
        AgentManageActivity a = open(AgentManageActivity.class,
                new Intent(ctx, AgentManageActivity.class).putExtra(AgentManageActivity.EXTRA_SHOW_FANS, true));
        PullToRefreshListView lv = (PullToRefreshListView) a.findViewById(R.id.lv_fans_list);
        waitFor(() -> inner(lv).getCount() == 20);
        // A pull with nothing new (mend) ends and keeps "load more".
        lv.pull2RefreshManually();
        waitFor(() -> !lv.isRefreshing());
        HeaderViewListAdapter rows = (HeaderViewListAdapter) lv.getAdapter();
        // The first footer sits at the adapter count minus the footers, and its first child is the
        // load-more view.
        View more = ((ViewGroup) rows.getView(rows.getCount() - rows.getFootersCount(), null, lv)).getChildAt(0);
        assertEquals(View.VISIBLE, more.getVisibility());
        // A failed load more (mend) is taken again by the next one, and no page is skipped.
        String cookie = PublicData.getCookie(ctx);
        // An expired cookie makes this load more fail with a toast; the real cookie is restored
        // for the retry.
        PublicData.setCookie(ctx, "expired");
        ShadowToast.reset();
        more.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        PublicData.setCookie(ctx, cookie);
        more.performClick();
        lv.pull2RefreshManually(); // while the page loads: the pull ends (mend)
        // 40 rows means the retry loaded the page that failed rather than skipping it, and the
        // pull made during the load has ended.
        waitFor(() -> inner(lv).getCount() == 40 && !lv.isRefreshing());

        int newFan = server.addUser("13900000018", "pw");
        server.addFan(me, newFan);
        lv.pull2RefreshManually();
        waitFor(() -> inner(lv).getCount() == 41);
        // A refresh puts the new fan first, giving 41 rows.
        assertEquals(newFan, ((Fan) inner(lv).getItem(0)).getUserId());
        lv.pull2RefreshManually();
        waitFor(() -> !lv.isRefreshing());
        // A second refresh with nothing new keeps 41 rows.
        assertEquals(41, inner(lv).getCount());
        // load more after the refreshes brings the last fan, and no fan twice (mend)
        more.performClick();
        waitFor(() -> inner(lv).getCount() >= 42);
        Set<Integer> fans = new HashSet<>();
        for (int i = 0; i < inner(lv).getCount(); i++) {
            fans.add(((Fan) inner(lv).getItem(i)).getUserId());
        }
        // 42 rows with 42 distinct ids: the last fan arrived, no fan is listed twice and the
        // footer is hidden at the end.
        assertEquals(42, inner(lv).getCount());
        assertEquals(42, fans.size());
        assertEquals(View.GONE, more.getVisibility());

        // Row 0 is the new fan, and tapping it opens that fan's user card.
        inner(lv).getView(0, null, lv).performClick();
        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(newFan, card.getIntExtra(UserInfoActivity.EXTRA_USER_ID, 0));
        a.findViewById(R.id.btn_share_shop).performClick();
        assertEquals(PreShareShopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A failed load (mend) ends the pull and shows why.
        PublicData.setCookie(ctx, "expired");
        ShadowToast.reset();
        lv.pull2RefreshManually();
        waitFor(() -> !lv.isRefreshing());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // Past the end, a refresh that brings a full page offers load more again (mend); a load more
        // whose page is listed already stops, and its loading ends (mend).
        PublicData.setCookie(ctx, cookie);
        for (int i = 0; i < 38; i++) {
            server.addFan(me, server.addUser("1392000" + (1000 + i), "pw"));
            // After 20 new fans, a refresh adds a full page, 42 + 20 = 62 rows, and load more is
            // offered again.
            if (i == 19) {
                lv.pull2RefreshManually();
                waitFor(() -> inner(lv).getCount() == 62);
                assertEquals(View.VISIBLE, more.getVisibility());
            }
        }
        more.performClick();
        waitFor(() -> more.getVisibility() == View.GONE);
        lv.pull2RefreshManually();
        // The remaining 18 fans come with this pull, 62 + 18 = 80, and the footer text is back to
        // "点击加载更多".
        waitFor(() -> inner(lv).getCount() == 80);
        assertEquals("点击加载更多", ((TextView) ((ViewGroup) more).getChildAt(1)).getText().toString());
    }
}
