// Stand-in for the shop's API server: news, pending orders, payment account, update check; the system catalogue.
package com.mirevo.stub.backend;

import com.mirevo.stub.backend.BackendServer.Call;

import java.util.ArrayList;
import java.util.List;

class Misc {
    static void register(BackendServer s) {
        Store db = s.db;
        // The path ends with the news group's id, e.g. xiaozu/topic/latest/60087.
        s.route("xiaozu/topic/latest/", true, c -> {
            List<Store.News> list = news(db, c, "latest");
            return list.isEmpty() ? null : Views.news(list.get(0));
        });
        s.route("xiaozu/topic/list/", true, c -> {
            List<Object> list = new ArrayList<>();
            for (Store.News n : news(db, c, "list")) {
                list.add(Views.news(n));
            }
            return list;
        });
        s.route("xiaozu/topic/hasnew/", true, c -> {
            List<Store.News> list = news(db, c, "hasnew");
            return !list.isEmpty() && list.get(0).id != c.num("lastId", 0);
        });
        s.route("shop/agent/order/getpendingordercount", true, c -> {
            int buy = 0, sell = 0, agent = 0, ship = 0;
            for (Store.Order o : db.orders) {
                buy += o.buyer == c.user && o.status < 2 ? 1 : 0;
                sell += o.seller == c.user && o.status == 0 ? 1 : 0;
                ship += o.seller == c.user && o.status == 1 ? 1 : 0;
                agent += o.supplier == c.user && o.status < 2 ? 1 : 0;
            }
            return Views.obj("BuyCount", buy, "SellCount", sell, "AgentCount", agent, "ShipCount", ship);
        });
        s.route("pay/getuserinfo", true, c -> Views.obj("UserID", c.user.id, "IsOpened", c.user.payOpened,
                "Balance", c.user.balance, "SafeQuestions", c.user.safeQuestions));
        s.route("app/checkupdate", false, c -> Views.obj("VersionCode", db.versionCode,
                "VersionName", db.versionName, "Feature", db.versionFeature, "TargetUrl", db.versionUrl));

        // The system catalogue items are filed under: categories with their kinds, and styles.
        String[][] cats = {{"女装", "连衣裙", "T恤", "裤子"}, {"男装", "衬衫", "外套"}, {"鞋包", "女鞋", "包包"}};
        for (String[] names : cats) {
            Store.SysCat cat = new Store.SysCat();
            cat.id = db.newId();
            cat.name = names[0];
            for (int k = 1; k < names.length; k++) {
                cat.children.put(db.newId(), names[k]);
            }
            db.sysCats.add(cat);
        }
        for (String name : new String[]{"韩版", "欧美", "日系", "简约"}) {
            db.styles.put(db.newId(), name);
        }
    }

    /** The news of the group named at the end of the path, newest first. */
    private static List<Store.News> news(Store db, Call c, String kind) {
        int group = Integer.parseInt(c.path.substring(("xiaozu/topic/" + kind + "/").length()));
        List<Store.News> list = new ArrayList<>();
        for (Store.News n : db.news) {
            if (n.group == group) {
                list.add(0, n);
            }
        }
        return list;
    }
}
