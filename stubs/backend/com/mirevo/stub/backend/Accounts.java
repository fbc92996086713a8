// Stand-in for the shop's API server: its account calls (register, login, passwords, user information, feedback).
package com.mirevo.stub.backend;

import com.easemob.chat.EMChatServer;
import com.mirevo.stub.backend.BackendServer.Call;
import com.mirevo.stub.backend.BackendServer.Fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class Accounts {
    static void register(BackendServer s) {
        Store db = s.db;
        s.route("account/login", false, c -> {
            Store.User u = db.userByAccount(c.str("account"));
            if (u == null || !u.pwd.equals(c.str("password"))) {
                throw new Fail("用户名或密码错误");
            }
            s.login(c, u);
            return Views.user(u);
        });
        s.route("account/register", false, c -> {
            String phone = c.str("phone").trim();
            if (phone.isEmpty() || c.str("password").isEmpty()) {
                throw new Fail("手机号和密码不能为空");
            }
            if (db.userByAccount(phone) != null) {
                throw new Fail("该手机号已注册");
            }
            return Views.user(db.addUser(phone, c.str("password")));
        });
        s.route("account/getsmskey", false, c -> {
            Store.User u = registered(db, c);
            u.smsKey = String.format("%06d", new Random().nextInt(1000000));
            return null;
        });
        s.route("account/resetpassword", false, c -> {
            Store.User u = registered(db, c);
            if (u.smsKey == null || !u.smsKey.equals(c.str("smskey"))) {
                throw new Fail("验证码错误");
            }
            if (c.str("password").isEmpty()) {
                throw new Fail("密码不能为空");
            }
            u.pwd = c.str("password");
            u.smsKey = null;
            return null;
        });
        s.route("account/changepassword", true, c -> {
            if (!c.user.pwd.equals(c.str("oldPassword"))) {
                throw new Fail("原密码错误");
            }
            if (c.str("newPassword").isEmpty()) {
                throw new Fail("密码不能为空");
            }
            c.user.pwd = c.str("newPassword");
            return null;
        });
        s.route("account/getuserinfo", true, c -> Views.user(c.user));
        s.route("account/getuserinfobyids", true, c -> {
            List<Object> list = new ArrayList<>();
            for (int id : c.ids("ids")) {
                Store.User u = db.user(id);
                if (u != null) {
                    list.add(Views.user(u));
                }
            }
            return list;
        });
        // The chat accounts live in the chat service (its stand-in), where the app creates them.
        s.route("account/isregimuser", true, c -> EMChatServer.hasAccount(c.str("userId")));
        s.route("account/getuserhome", true, c -> {
            Store.User u = other(db, c);
            Store.Shop shop = u.shop;
            List<Object> items = new ArrayList<>();
            for (Store.Item i : db.itemsOf(u)) {
                if (items.size() < 9) {
                    items.add(Views.row(db, i, c.user));
                }
            }
            return Views.obj("UserID", u.id, "UserName", u.name,
                    "ApplyStatuID", db.applyStatus(c.user, u),
                    "IsFollowing", db.follow(shop, c.user) != null,
                    "ShopInfo", Views.obj("ShopID", shop.id, "ShopName", shop.name, "Mobile", shop.mobile,
                            "Signature", shop.signature, "Address", shop.address),
                    "BackupInfo", Views.obj("Desc", c.user.descs.getOrDefault(u.id, ""),
                            "Address", c.user.addresses.getOrDefault(u.id, "")),
                    "ShopItems", items,
                    "ShopCredit", Views.obj("ID", finishedOrders(db, u, true)),
                    "BuyerCredit", Views.obj("ID", finishedOrders(db, u, false)));
        });
        s.route("account/setuserdesc", true, c -> {
            c.user.descs.put(other(db, c).id, c.str("desc"));
            return null;
        });
        s.route("account/uploaderrorlog", true, c -> {
            db.errorLogs.add(c.user.id + ": " + c.str("log"));
            return null;
        });
        s.route("account/addsuggest", true, c -> {
            if (c.str("content").trim().isEmpty()) {
                throw new Fail("内容不能为空");
            }
            db.suggests.add(c.user.id + ": " + c.str("content"));
            return null;
        });
        s.route("account/getmydatastatistics", true, c -> {
            int suppliers = 0;
            for (Store.Link l : db.links) {
                suppliers += l.agent == c.user && l.status == 3 && !l.black ? 1 : 0;
            }
            Store.Link newest = null;
            for (Store.Link l : db.linksOf(c.user, 1, false)) {
                newest = newest == null || l.date > newest.date ? l : newest;
            }
            Store.Follow newestFan = null;
            int fans = 0;
            for (Store.Follow f : db.follows) {
                if (f.shop == c.user.shop) {
                    fans++;
                    newestFan = newestFan == null || f.date > newestFan.date ? f : newestFan;
                }
            }
            return Views.obj("ItemCount", db.itemsOf(c.user).size(), "SupplierCount", suppliers,
                    "AgentCount", db.agents(c.user).size(), "FansCount", fans,
                    "Agent", newest == null ? null : Views.agent(db, newest),
                    "Fan", newestFan == null ? null : Views.fan(db, newestFan));
        });
    }

    private static Store.User registered(Store db, Call c) {
        Store.User u = db.userByAccount(c.str("phone").trim());
        if (u == null) {
            throw new Fail("该手机号未注册");
        }
        return u;
    }

    /** The user named by the parameter userId. */
    static Store.User other(Store db, Call c) {
        Store.User u = db.user(c.num("userId"));
        if (u == null) {
            throw new Fail("用户不存在");
        }
        return u;
    }

    /** A user's finished orders as seller or as buyer: the credit shown. */
    static int finishedOrders(Store db, Store.User u, boolean asSeller) {
        int n = 0;
        for (Store.Order o : db.orders) {
            n += o.status == 2 && (asSeller ? o.seller : o.buyer) == u ? 1 : 0;
        }
        return n;
    }
}
