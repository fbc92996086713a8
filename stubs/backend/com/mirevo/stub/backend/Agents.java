// Stand-in for the shop's API server: its agent calls (applications, my agents, their groups and blacklist, my suppliers).
package com.mirevo.stub.backend;

import com.mirevo.stub.backend.BackendServer.Call;
import com.mirevo.stub.backend.BackendServer.Fail;

import java.util.ArrayList;
import java.util.List;

class Agents {
    static void register(BackendServer s) {
        Store db = s.db;
        s.route("shop/agent/getapplyusercount", true, c -> db.linksOf(c.user, 1, false).size());
        s.route("shop/agent/getapplyusers", true, c -> list(db, db.linksOf(c.user, 1, false)));
        s.route("shop/agent/acceptapply", true, c -> {
            applicant(db, c).status = 3;
            return null;
        });
        s.route("shop/agent/ignoreapply", true, c -> {
            applicant(db, c).status = 2;
            return null;
        });
        s.route("shop/agent/apply", true, c -> {
            apply(db, Accounts.other(db, c), c.user, c.str("msg", ""));
            return null;
        });
        s.route("shop/agent/cancelapply", true, c -> leave(db, c, 1, "没有待审核的代理申请"));
        s.route("shop/agent/unagent", true, c -> leave(db, c, 3, "您不是该供货商的代理"));
        s.route("shop/agent/getmyvendors", true, c -> {
            List<Object> list = new ArrayList<>();
            for (Store.Link l : db.links) {
                if (l.agent == c.user && l.status == 3 && !l.black) {
                    list.add(Views.itemShopInfo(l.supplier, c.user));
                }
            }
            return list;
        });
        s.route("shop/agent/group/getgroups", true, c -> {
            List<Object> list = new ArrayList<>();
            for (Store.Group g : c.user.shop.groups) {
                list.add(Views.group(db, c.user.shop, g));
            }
            return list;
        });
        s.route("shop/agent/group/add", true, c -> addGroup(db, c.user.shop, c.str("name")).id);
        s.route("shop/agent/group/update", true, c -> {
            Store.Group g = group(db, c);
            Shops.checkName(c.user.shop.groups, c.str("name"), g, "分组");
            g.name = c.str("name").trim();
            return null;
        });
        s.route("shop/agent/group/delete", true, c -> {
            Store.Group g = group(db, c);
            c.user.shop.groups.remove(g);
            for (Store.Link l : db.links) {
                l.group = l.group == g ? null : l.group;
            }
            for (Store.Item i : db.items) {
                if (i.owner == c.user && !i.groupIds.isEmpty() && !i.groupIds.equals("-5")) {
                    List<String> ids = new ArrayList<>(List.of(i.groupIds.split(",")));
                    ids.remove(String.valueOf(g.id));
                    i.groupIds = String.join(",", ids);
                }
            }
            return null;
        });
        s.route("shop/agent/getagentcount", true, c -> db.agents(c.user).size());
        s.route("shop/agent/getagents", true, c -> list(db, db.agents(c.user)));
        s.route("shop/agent/blacklist/count", true, c -> db.linksOf(c.user, 3, true).size());
        s.route("shop/agent/blacklist/get", true, c -> list(db, db.linksOf(c.user, 3, true)));
        s.route("shop/agent/group/getusers", true, c -> {
            Store.Group g = group(db, c);
            List<Store.Link> links = new ArrayList<>();
            for (Store.Link l : db.agents(c.user)) {
                if (l.group == g) {
                    links.add(l);
                }
            }
            return list(db, links);
        });
        s.route("shop/agent/search", true, c -> {
            List<Store.Link> links = new ArrayList<>();
            for (Store.Link l : db.agents(c.user)) {
                if (l.agent.name.contains(c.str("keyword").trim())) {
                    links.add(l);
                }
            }
            return list(db, links);
        });
        s.route("shop/agent/group/adduser", true, c -> {
            Store.Group g = group(db, c);
            agent(db, c).group = g;
            return null;
        });
        s.route("shop/agent/group/removeuser", true, c -> {
            Store.Group g = group(db, c);
            Store.Link l = agent(db, c);
            if (l.group != g) {
                throw new Fail("该代理不在这个分组中");
            }
            l.group = null;
            return null;
        });
        s.route("shop/agent/blacklist/add", true, c -> {
            Store.Link l = agent(db, c);
            l.black = true;
            l.group = null;
            return null;
        });
        s.route("shop/agent/blacklist/remove", true, c -> {
            Store.Link l = db.link(c.user, Accounts.other(db, c));
            if (l == null || !l.black) {
                throw new Fail("该用户不在黑名单中");
            }
            l.black = false;
            return null;
        });
    }

    /** The user applies to the supplier (and so follows its shop); returns the relation. */
    static Store.Link apply(Store db, Store.User supplier, Store.User user, String msg) {
        if (supplier == user) {
            throw new Fail("不能申请成为自己的代理");
        }
        Store.Link l = db.link(supplier, user);
        if (l != null && l.status == 1) {
            throw new Fail("您的代理申请正在审核中");
        }
        if (l != null && l.status == 3) {
            throw new Fail("您已经是该供货商的代理");
        }
        if (l == null) {
            l = new Store.Link();
            l.supplier = supplier;
            l.agent = user;
            db.links.add(l);
        }
        l.status = 1;
        l.msg = msg;
        l.date = db.now();
        db.setFollow(supplier.shop, user, true);
        return l;
    }

    static Store.Group addGroup(Store db, Store.Shop shop, String name) {
        return Shops.add(db, shop.groups, new Store.Group(), name, "分组");
    }

    /** Ends my relation (of that status) to the supplier userId, and my following of its shop. */
    private static Object leave(Store db, Call c, int status, String error) {
        Store.User supplier = Accounts.other(db, c);
        Store.Link l = db.link(supplier, c.user);
        if (l == null || l.status != status) {
            throw new Fail(error);
        }
        db.links.remove(l);
        db.setFollow(supplier.shop, c.user, false);
        return null;
    }

    private static List<Object> list(Store db, List<Store.Link> links) {
        List<Object> list = new ArrayList<>();
        for (Store.Link l : links) {
            list.add(Views.agent(db, l));
        }
        return list;
    }

    private static Store.Group group(Store db, Call c) {
        Store.Group g = db.group(c.user.shop, c.num("groupId"));
        if (g == null) {
            throw new Fail("分组不存在");
        }
        return g;
    }

    /** My agent (accepted, not blacklisted) named by userId. */
    private static Store.Link agent(Store db, Call c) {
        return mine(db, c, 3, "该用户不是您的代理");
    }

    /** A pending application to me from userId. */
    private static Store.Link applicant(Store db, Call c) {
        return mine(db, c, 1, "没有该用户的代理申请");
    }

    /** userId's relation to me, which must have that status and not be blacklisted. */
    private static Store.Link mine(Store db, Call c, int status, String error) {
        Store.Link l = db.link(c.user, Accounts.other(db, c));
        if (l == null || l.status != status || l.black) {
            throw new Fail(error);
        }
        return l;
    }
}
