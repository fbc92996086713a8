// Stand-in for the shop's API server: its shop calls (information, settings, pictures, following, fans, item categories).
package com.mirevo.stub.backend;

import com.mirevo.stub.backend.BackendServer.Call;
import com.mirevo.stub.backend.BackendServer.Fail;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

class Shops {
    static void register(BackendServer s) {
        Store db = s.db;
        s.route("shop/getshopinfo", true, c -> Views.shopInfo(c.user.shop));
        s.route("shop/getshopinfobyid", true, c -> {
            Store.Shop shop = null;
            try {
                shop = db.shop(Integer.parseInt(c.str("shopId").trim()));
            } catch (NumberFormatException e) {
                // not a shop number: no such shop
            }
            return Views.shopInfo(found(shop));
        });
        s.route("shop/getshopinfobydomain", true, c -> {
            Store.Shop shop = null;
            for (Store.User u : db.users) {
                if (!u.shop.domain.isEmpty() && u.shop.domain.equalsIgnoreCase(c.str("domain").trim())) {
                    shop = u.shop;
                }
            }
            return Views.shopInfo(found(shop));
        });
        s.route("shop/updateshopinfo", true, c -> {
            Store.Shop shop = c.user.shop;
            if (c.str("Name", shop.name).trim().isEmpty()) {
                throw new Fail("店铺名称不能为空");
            }
            shop.name = c.str("Name", shop.name).trim();
            shop.mobile = c.str("Mobile", shop.mobile);
            shop.qq = c.str("QQ", shop.qq);
            shop.logo = c.str("Logo", shop.logo);
            return true;
        });
        s.route("shop/getvalue", true, c -> {
            Store.Shop shop = found(db.shop(c.num("shopId")));
            return shop.values.getOrDefault(c.str("key"), "");
        });
        s.route("shop/savevalue", true, c -> {
            c.user.shop.values.put(c.str("key"), c.str("value"));
            return true;
        });
        s.route("shop/agent/setshopsharedesc", true, c -> {
            c.user.shop.values.put("ShareDesc", c.str("desc"));
            return null;
        });
        s.route("shop/getbaseconfig", true, c -> Views.obj("IsJoinMicroSources",
                "true".equals(c.user.shop.values.get("JoinMicroSources"))));
        s.route("shop/uploadimage", true, c -> {
            if (!c.str("shopId").equals(String.valueOf(c.user.shop.id))) {
                throw new Fail("只能上传自己店铺的图片");
            }
            return savePicture(db, "shop/" + c.user.shop.id + "/" + c.str("fileName"), c);
        });
        // 1 mobile, 2 QQ, 3 WeChat: the ways the shop can be reached that are filled in.
        s.route("shop/getcontactgroup", true, c -> {
            Store.Shop shop = c.user.shop;
            List<Object> list = new ArrayList<>();
            String[] values = {shop.mobile, shop.qq, shop.values.getOrDefault("WeiXin", "")};
            for (int k = 0; k < values.length; k++) {
                if (!values[k].isEmpty()) {
                    list.add(Views.obj("TypeID", k + 1));
                }
            }
            return list;
        });
        s.route("shop/follow", true, c -> {
            Store.Shop shop = found(db.shop(c.num("shopId")));
            if (shop == c.user.shop) {
                throw new Fail("不能关注自己的店铺");
            }
            db.setFollow(shop, c.user, true);
            return null;
        });
        s.route("shop/unfollow", true, c -> {
            db.setFollow(found(db.shop(c.num("shopId"))), c.user, false);
            return null;
        });
        s.route("shop/getfans", true, c -> {
            List<Store.Follow> fans = new ArrayList<>();
            for (Store.Follow f : db.follows) {
                if (f.shop == c.user.shop) {
                    fans.add(0, f);
                }
            }
            List<Object> list = new ArrayList<>();
            for (Store.Follow f : Views.slice(fans, c)) {
                list.add(Views.fan(db, f));
            }
            return list;
        });
        s.route("shop/agent/itemcat/getitemcats", true, c -> {
            List<Object> list = new ArrayList<>();
            for (Store.Category cat : c.user.shop.cats) {
                list.add(Views.category(db, c.user.shop, cat));
            }
            return list;
        });
        s.route("shop/agent/itemcat/add", true,
                c -> Views.category(db, c.user.shop, addCategory(db, c.user.shop, c.str("name"))));
        s.route("shop/agent/itemcat/update", true, c -> {
            Store.Category cat = ownCategory(db, c, "修改");
            checkName(c.user.shop.cats, c.str("name"), cat, "分类");
            cat.name = c.str("name").trim();
            return Views.category(db, c.user.shop, cat);
        });
        s.route("shop/agent/itemcat/delete", true, c -> {
            Store.Category cat = ownCategory(db, c, "删除");
            c.user.shop.cats.remove(cat);
            for (Store.Item i : db.items) {
                i.cats.remove((Integer) cat.id);
            }
            return null;
        });
        // The categories in the given order (all their ids); the default one must stay first.
        s.route("shop/agent/itemcat/sort", true, c -> {
            List<Store.Category> cats = c.user.shop.cats;
            List<Store.Category> sorted = new ArrayList<>();
            for (int id : c.ids("ids")) {
                Store.Category cat = db.category(c.user.shop, id);
                if (cat != null && !sorted.contains(cat)) {
                    sorted.add(cat);
                }
            }
            if (sorted.size() != cats.size()) {
                throw new Fail("分类列表不完整");
            }
            if (sorted.get(0) != cats.get(0)) {
                throw new Fail("默认分类必须在最前");
            }
            cats.clear();
            cats.addAll(sorted);
            return null;
        });
        // Moves items from the old category into the new one; old -1 (unknown) takes them out of all.
        s.route("shop/agent/itemcat/moveitems", true, c -> {
            int oldCat = c.num("oldCatId");
            Store.Category to = db.category(c.user.shop, c.num("newCatId"));
            if (to == null) {
                throw new Fail("分类不存在");
            }
            for (int id : c.ids("ids")) {
                Store.Item i = Items.own(db, c, id);
                if (oldCat < 0) {
                    i.cats.clear();
                }
                i.cats.remove((Integer) oldCat);
                if (!i.cats.contains(to.id)) {
                    i.cats.add(to.id);
                }
            }
            return null;
        });
    }

    static Store.Shop found(Store.Shop shop) {
        if (shop == null) {
            throw new Fail("没有找到该微铺");
        }
        return shop;
    }

    static Store.Category addCategory(Store db, Store.Shop shop, String name) {
        return add(db, shop.cats, new Store.Category(), name, "分类");
    }

    /** Adds a category or group with a new name at the end of the shop's list. */
    static <T extends Store.Category> T add(Store db, List<T> list, T named, String name, String what) {
        checkName(list, name, null, what);
        named.id = db.newId();
        named.name = name.trim();
        list.add(named);
        return named;
    }

    /** The name must be given and not be another's in the list. */
    static void checkName(List<? extends Store.Category> list, String name, Store.Category self, String what) {
        if (name.trim().isEmpty()) {
            throw new Fail(what + "名称不能为空");
        }
        for (Store.Category other : list) {
            if (other != self && other.name.equals(name.trim())) {
                throw new Fail(what + "名称已存在");
            }
        }
    }

    /** The category id of my shop; the default category cannot be changed. */
    private static Store.Category ownCategory(Store db, Call c, String action) {
        Store.Category cat = db.category(c.user.shop, c.num("id"));
        if (cat == null) {
            throw new Fail("分类不存在");
        }
        if (cat == c.user.shop.cats.get(0)) {
            throw new Fail("默认分类不能" + action);
        }
        return cat;
    }

    /** Keeps the base64 "data" parameter as the picture at path; returns the path. */
    static String savePicture(Store db, String path, Call c) {
        byte[] bytes = Base64.getDecoder().decode(c.str("data"));
        if (bytes.length == 0) {
            throw new Fail("图片为空");
        }
        db.images.put(path, bytes);
        return path;
    }
}
