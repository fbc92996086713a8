// Stand-in for the shop's API server: its item calls (suppliers' items, my items, forwarding, upload, cart, favourites).
package com.mirevo.stub.backend;

import com.google.gson.reflect.TypeToken;
import com.mirevo.stub.backend.BackendServer.Call;
import com.mirevo.stub.backend.BackendServer.Fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class Items {
    static void register(BackendServer s) {
        Store db = s.db;
        // Suppliers' items: other users' own items the viewer may see, newest first. agentStatu true
        // keeps the suppliers whose agent the viewer is (incApplying: also those applied to).
        s.route("shop/agent/getagentitems", true, c -> {
            boolean onlyAgent = c.bool("agentStatu", false);
            boolean applying = c.bool("incApplying", false);
            String keyword = c.str("keyword", "").trim();
            List<Store.Item> list = new ArrayList<>();
            for (Store.Item i : db.items) {
                int status = db.applyStatus(c.user, i.owner);
                Store.Link l = db.link(i.owner, c.user);
                if (i.offShelf || i.parent != null || i.owner == c.user || l != null && l.black
                        || !visible(db, i, c.user)
                        || onlyAgent && !(status == 3 || applying && status == 1)
                        || !keyword.isEmpty() && !(i.name + i.intro + i.owner.name).contains(keyword)) {
                    continue;
                }
                list.add(0, i);
            }
            return Views.page(db, list, c, c.user);
        });
        // My items: keyword, shop category (-1 all) and on-sale filters; top first and/or newest
        // first as asked.
        s.route("shop/agent/getmyitems", true, c -> {
            String keyword = c.str("keyword", "").trim();
            int cat = c.num("shopCatID", -1);
            boolean onSale = c.bool("isOnSale", false);
            List<Store.Item> list = new ArrayList<>();
            for (Store.Item i : db.itemsOf(c.user)) {
                if ((keyword.isEmpty() || (i.name + i.intro).contains(keyword))
                        && (cat < 0 || db.inCategory(i, c.user.shop, cat)) && (!onSale || i.onSale)) {
                    list.add(i);
                }
            }
            Comparator<Store.Item> order = Comparator.comparingLong(i -> i.created);
            if (c.bool("createDateDescSort", true)) {
                order = order.reversed();
            }
            if (c.bool("topDescSort", false)) {
                order = Comparator.comparing((Store.Item i) -> !i.top).thenComparing(order);
            }
            list.sort(order);
            return Views.page(db, list, c, c.user);
        });
        // The listed items of a user's shop (shopCatId -1: all), newest first.
        s.route("shop/agent/getshopitems", true, c -> {
            Store.User owner = Accounts.other(db, withUserId(c));
            int cat = c.num("shopCatId", -1);
            List<Store.Item> list = new ArrayList<>();
            for (Store.Item i : db.itemsOf(owner)) {
                if ((cat < 0 || db.inCategory(i, owner.shop, cat)) && visible(db, i, c.user)) {
                    list.add(i);
                }
            }
            return Views.page(db, list, c, c.user);
        });
        s.route("shop/agent/getitemdetail", true, c -> Views.detail(db, item(db, c.num("id")), c.user));
        s.route("shop/agent/getitembaseinfo", true, c -> Views.baseInfo(db, item(db, c.num("id")), c.user));
        s.route("shop/agent/getitemshopinfo", true, c -> {
            Store.User owner = item(db, c.num("id")).owner;
            List<Object> cats = new ArrayList<>();
            for (Store.Category cat : owner.shop.cats) {
                cats.add(Views.category(db, owner.shop, cat));
            }
            return Views.obj("UserID", owner.id, "UserName", owner.name, "ShopID", owner.shop.id,
                    "ShopName", owner.shop.name, "Signature", owner.shop.signature,
                    "CurrentUserApplyStatuID", db.applyStatus(c.user, owner),
                    "CartItemCount", cartCount(db, c.user),
                    "ShopCreditItem", Views.obj("IsJoinSevenDaysDelivery",
                            "true".equals(owner.shop.values.get("SevenDaysDelivery"))),
                    "ShopCredit", Views.obj("ID", Accounts.finishedOrders(db, owner, true)), "ShopCats", cats);
        });
        s.route("shop/agent/getimportiteminfo", true, c -> {
            Store.Shop supplier = item(db, c.num("id")).owner.shop;
            return Views.obj("MyPriceAddRate",
                    Double.parseDouble(c.user.shop.values.getOrDefault("PriceAddRate", "0")),
                    "IsRetailPriceUnified", "true".equals(supplier.values.get("RetailPriceUnified")),
                    "IsItemCloneable", "true".equals(supplier.values.get("ItemCloneable")));
        });
        // Forwards a supplier's item into my shop (copied when cloneable); returns the new id.
        s.route("shop/agent/sharetowp", true, c -> {
            Store.Item parent = item(db, c.num("id"));
            if (db.applyStatus(c.user, parent.owner) != 3 || db.link(parent.owner, c.user).black) {
                throw new Fail("您还不是该供货商的代理，不能转发其商品");
            }
            for (Store.Item i : db.itemsOf(c.user)) {
                if (i.parent == parent) {
                    throw new Fail("该商品已经在您的微铺中");
                }
            }
            Store.Item i = new Store.Item();
            i.id = db.newId();
            i.owner = c.user;
            i.parent = parent;
            i.sourceType = c.bool("cloneable", false)
                    && "true".equals(parent.owner.shop.values.get("ItemCloneable")) ? 3 : 2;
            i.name = c.str("name", parent.name);
            i.intro = c.str("intro", parent.intro);
            i.price = price(c.dbl("agentPrice"));
            i.retailPrice = price(c.dbl("retailPrice"));
            if (i.price < parent.price || i.retailPrice < i.price) {
                throw new Fail("价格须满足：供货价 ≤ 给下家的价格 ≤ 零售价");
            }
            i.images = new ArrayList<>(parent.images);
            i.products = parent.products;
            i.groupIds = groupIds(db, c.user, c.str("groupIds", ""));
            i.cat = parent.cat;
            i.style = parent.style;
            i.created = db.now();
            db.items.add(i);
            return i.id;
        });
        s.route("shop/agent/updateitem", true, c -> {
            Store.Item i = own(db, c, c.num("id"));
            i.name = c.str("title", i.name);
            i.intro = c.str("intro", i.intro);
            i.price = c.params.containsKey("agentPrice") ? price(c.dbl("agentPrice")) : i.price;
            i.retailPrice = c.params.containsKey("retailPrice") ? price(c.dbl("retailPrice")) : i.retailPrice;
            if (i.parent != null && i.price < i.parent.price || i.retailPrice < i.price) {
                throw new Fail("价格须满足：供货价 ≤ 给下家的价格 ≤ 零售价");
            }
            i.groupIds = groupIds(db, c.user, c.str("groupIds", i.groupIds));
            i.top = c.bool("isTop", i.top);
            if (c.params.containsKey("attrIds")) {
                i.onSale = c.ids("attrIds").contains(1);
            }
            if (c.params.containsKey("shopCatIds")) {
                i.cats = shopCats(db, c.user, c.ids("shopCatIds"));
            }
            return null;
        });
        s.route("shop/agent/offshelfitems", true, c -> {
            for (int id : c.ids("ids")) {
                own(db, c, id).offShelf = true;
            }
            return null;
        });
        s.route("shop/agent/deleteitems", true, c -> {
            for (int id : c.ids("ids")) {
                Store.Item i = own(db, c, id);
                db.items.remove(i);
                db.cart.removeIf(line -> line.item == i);
            }
            return null;
        });
        s.route("shop/agent/cart/additem", true, c -> {
            Store.Item i = item(db, c.num("itemId"));
            if (c.num("qty") <= 0) {
                throw new Fail("购买数量必须大于0");
            }
            boolean found = false;
            for (Store.Product p : i.products) {
                found |= p.Color.equals(c.str("color", "")) && p.Size.equals(c.str("size", ""));
            }
            if (!i.products.isEmpty() && !found) {
                throw new Fail("请选择颜色和尺码");
            }
            Store.CartLine line = new Store.CartLine();
            line.user = c.user;
            line.item = i;
            line.color = c.str("color", "");
            line.size = c.str("size", "");
            line.qty = c.num("qty");
            db.cart.add(line);
            return cartCount(db, c.user);
        });
        s.route("shop/agent/fav/additem", true, c -> {
            c.user.favorites.add(item(db, c.num("itemId")).id);
            return null;
        });
        s.route("shop/agent/fav/removeitem", true, c -> {
            c.user.favorites.remove(c.num("itemId"));
            return null;
        });
        s.route("shop/agent/setbackupaddress", true, c -> {
            c.user.addresses.put(Accounts.other(db, c).id, c.str("address"));
            return null;
        });
        s.route("shop/agent/item/getitemcats", true, c -> {
            List<Object> list = new ArrayList<>();
            for (Store.SysCat cat : db.sysCats) {
                List<Object> children = new ArrayList<>();
                cat.children.forEach((id, name) -> children.add(Views.obj("ID", id, "Name", name)));
                list.add(Views.obj("ID", cat.id, "Name", cat.name, "Children", children));
            }
            return list;
        });
        s.route("shop/agent/item/getitemstyles", true, c -> {
            List<Object> list = new ArrayList<>();
            db.styles.forEach((id, name) -> list.add(Views.obj("ID", id, "Name", name)));
            return list;
        });
        s.route("shop/agent/item/uploadimage", true, c -> Shops.savePicture(db,
                "item/" + c.user.id + "/" + db.newId() + "_" + c.str("fileName"), c));
        // A new item of my shop (itemID 0) or my item edited; returns it as a row of my items.
        s.route("shop/agent/item/upload", true, c -> {
            int id = c.num("itemID", 0);
            Store.Item i = id > 0 ? own(db, c, id) : new Store.Item();
            if (c.str("name").trim().isEmpty()) {
                throw new Fail("商品描述不能为空");
            }
            List<String> images = new ArrayList<>();
            for (String image : c.str("images", "").split(",")) {
                if (!image.isEmpty()) {
                    images.add(BackendServer.picturePath(image));
                }
            }
            if (images.isEmpty()) {
                throw new Fail("请至少上传一张图片");
            }
            for (String image : images) {
                if (!db.images.containsKey(image) && !(i.parent != null && i.parent.images.contains(image))) {
                    throw new Fail("图片未上传：" + image);
                }
            }
            double price = price(c.dbl("price"));
            double retail = c.params.containsKey("retailPrice") ? price(c.dbl("retailPrice")) : price;
            if (retail != 0 && retail < price) {
                throw new Fail("零售价不能小于给下家的价格");
            }
            List<Store.Product> products = BackendServer.GSON.fromJson(c.str("products", "null"),
                    new TypeToken<List<Store.Product>>() {
                    }.getType());
            i.name = c.str("name").trim();
            i.intro = c.str("intro", i.name);
            i.price = price;
            i.retailPrice = retail;
            i.images = images;
            i.products = products == null ? new ArrayList<>() : products;
            i.groupIds = groupIds(db, c.user, c.str("groupIds", ""));
            i.top = c.bool("isTop", false);
            i.cats = shopCats(db, c.user, c.ids("shopCatIds"));
            i.onSale = c.ids("attrIds").contains(1);
            i.cat = c.str("cat", "");
            i.style = c.num("style", 0);
            if (id == 0) {
                i.id = db.newId();
                i.owner = c.user;
                i.created = db.now();
                db.items.add(i);
            }
            return Views.row(db, i, c.user);
        });
    }

    static Store.Item item(Store db, int id) {
        Store.Item i = db.item(id);
        if (i == null) {
            throw new Fail("商品不存在或已下架");
        }
        return i;
    }

    /** An item of the caller's own shop. */
    static Store.Item own(Store db, Call c, int id) {
        Store.Item i = db.item(id);
        if (i == null || i.owner != c.user) {
            throw new Fail("商品不存在");
        }
        return i;
    }

    /** Whether the viewer may see the item: "" all, "-5" public, else only agents in those groups. */
    static boolean visible(Store db, Store.Item i, Store.User viewer) {
        if (i.groupIds.isEmpty() || i.groupIds.equals("-5") || i.owner == viewer) {
            return true;
        }
        Store.Link l = db.link(i.owner, viewer);
        return l != null && l.status == 3 && !l.black && l.group != null
                && Arrays.asList(i.groupIds.split(",")).contains(String.valueOf(l.group.id));
    }

    /** The visible range of a new or edited item: "" all agents, "-5" public, else my groups' ids. */
    static String groupIds(Store db, Store.User me, String value) {
        String ids = value.replaceAll(",+$", "");
        if (ids.isEmpty() || ids.equals("-1") || ids.equals("-5")) {
            return ids.equals("-5") ? ids : "";
        }
        for (String id : ids.split(",")) {
            if (db.group(me.shop, Integer.parseInt(id.trim())) == null) {
                throw new Fail("分组不存在：" + id);
            }
        }
        return ids;
    }

    private static List<Integer> shopCats(Store db, Store.User me, List<Integer> ids) {
        for (int id : ids) {
            if (db.category(me.shop, id) == null) {
                throw new Fail("分类不存在：" + id);
            }
        }
        return new ArrayList<>(ids);
    }

    private static double price(double value) {
        if (value < 0) {
            throw new Fail("价格不能为负数");
        }
        return value;
    }

    private static Call withUserId(Call c) {
        c.params.putIfAbsent("userId", c.str("userid"));
        return c;
    }

    static int cartCount(Store db, Store.User user) {
        int n = 0;
        for (Store.CartLine line : db.cart) {
            n += line.user == user ? 1 : 0;
        }
        return n;
    }
}
