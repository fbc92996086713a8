// Stand-in for the shop server's database: the in-memory data (users with their shops, items, agents,
// fans, news...) and the queries the handlers share.
package com.mirevo.stub.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Store {
    static class User {
        int id;
        String account, pwd, name;
        Shop shop;
        String smsKey;
        boolean payOpened;
        double balance;
        List<String> safeQuestions = new ArrayList<>();
        /** My notes and the addresses I keep for other users' goods, by their user id. */
        Map<Integer, String> descs = new HashMap<>(), addresses = new HashMap<>();
        Set<Integer> favorites = new LinkedHashSet<>();
    }

    static class Shop {
        int id;
        User owner;
        String name, domain = "", mobile = "", qq = "", logo = "", signature = "", address = "";
        Map<String, String> values = new HashMap<>();
        /** In the shop's order; the first is the fixed default category. */
        List<Category> cats = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
    }

    /** A category of a shop's items; a Group is one of its agents. */
    static class Category {
        int id;
        String name;
    }

    static class Group extends Category {
    }

    /** A user's relation to a supplier: 1 applying, 2 refused, 3 agent. */
    static class Link {
        User supplier, agent;
        int status;
        Group group;
        boolean black;
        String msg;
        long date;
    }

    static class Follow {
        Shop shop;
        User fan;
        long date;
    }

    static class Product {
        String Color, Size;
        double Price;
        int Stock;
    }

    static class Item {
        int id;
        User owner;
        /** 1 own item, 2 shared from a supplier, 3 copied from a supplier. */
        int sourceType = 1;
        Item parent;
        String name = "", intro = "", groupIds = "", cat = "";
        double price, retailPrice;
        List<String> images = new ArrayList<>();
        List<Product> products = new ArrayList<>();
        boolean top, onSale, offShelf;
        List<Integer> cats = new ArrayList<>();
        int style;
        long created;
    }

    static class CartLine {
        User user;
        Item item;
        String color, size;
        int qty;
    }

    /** 0 waiting for payment, 1 paid and waiting for shipment, 2 finished. */
    static class Order {
        User buyer, seller, supplier;
        int status;
    }

    static class News {
        int id, group;
        String title, content;
        long time;
    }

    static class SysCat {
        int id;
        String name;
        Map<Integer, String> children = new LinkedHashMap<>();
    }

    final List<User> users = new ArrayList<>();
    final List<Item> items = new ArrayList<>();
    final List<Link> links = new ArrayList<>();
    final List<Follow> follows = new ArrayList<>();
    final List<CartLine> cart = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    final List<News> news = new ArrayList<>();
    final List<SysCat> sysCats = new ArrayList<>();
    final Map<Integer, String> styles = new LinkedHashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, User> sessions = new HashMap<>();
    final List<String> suggests = new ArrayList<>(), errorLogs = new ArrayList<>();
    int versionCode = 1;
    String versionName = "1.0", versionFeature = "", versionUrl = "";
    private int nextId = 1;
    /** Every clock reading goes up, so "newest first" is well defined. */
    private long lastTime;

    int newId() {
        return nextId++;
    }

    long now() {
        lastTime = Math.max(lastTime + 1000, System.currentTimeMillis());
        return lastTime;
    }

    static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }

    User addUser(String account, String pwd) {
        User u = new User();
        u.id = newId();
        u.account = account;
        u.pwd = pwd;
        u.name = account;
        Shop s = new Shop();
        s.id = newId();
        s.owner = u;
        s.name = account;
        s.mobile = account;
        Category c = new Category();
        c.id = newId();
        c.name = "默认分类";
        s.cats.add(c);
        u.shop = s;
        users.add(u);
        return u;
    }

    User user(int id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    User userByAccount(String account) {
        for (User u : users) {
            if (u.account.equals(account)) {
                return u;
            }
        }
        return null;
    }

    Shop shop(int shopId) {
        for (User u : users) {
            if (u.shop.id == shopId) {
                return u.shop;
            }
        }
        return null;
    }

    Item item(int id) {
        for (Item i : items) {
            if (i.id == id && !i.offShelf) {
                return i;
            }
        }
        return null;
    }

    Link link(User supplier, User agent) {
        for (Link l : links) {
            if (l.supplier == supplier && l.agent == agent) {
                return l;
            }
        }
        return null;
    }

    /** The agent's status toward the supplier: 0 none, 1 applying, 2 refused, 3 agent. */
    int applyStatus(User viewer, User supplier) {
        Link l = link(supplier, viewer);
        return l == null ? 0 : l.status;
    }

    /** My agents (accepted, not blacklisted), oldest first. */
    List<Link> agents(User supplier) {
        List<Link> list = new ArrayList<>();
        for (Link l : links) {
            if (l.supplier == supplier && l.status == 3 && !l.black) {
                list.add(l);
            }
        }
        return list;
    }

    List<Link> linksOf(User supplier, int status, boolean black) {
        List<Link> list = new ArrayList<>();
        for (Link l : links) {
            if (l.supplier == supplier && l.status == status && l.black == black) {
                list.add(l);
            }
        }
        return list;
    }

    Follow follow(Shop shop, User fan) {
        for (Follow f : follows) {
            if (f.shop == shop && f.fan == fan) {
                return f;
            }
        }
        return null;
    }

    void setFollow(Shop shop, User fan, boolean on) {
        Follow f = follow(shop, fan);
        if (on && f == null) {
            f = new Follow();
            f.shop = shop;
            f.fan = fan;
            f.date = now();
            follows.add(f);
        } else if (!on && f != null) {
            follows.remove(f);
        }
    }

    /** The listed items of a user's shop, newest first. */
    List<Item> itemsOf(User owner) {
        List<Item> list = new ArrayList<>();
        for (Item i : items) {
            if (i.owner == owner && !i.offShelf) {
                list.add(0, i);
            }
        }
        return list;
    }

    /** Whether the item counts in the category: items with no category count in the default one. */
    boolean inCategory(Item item, Shop shop, int catId) {
        return item.cats.contains(catId) || item.cats.isEmpty() && shop.cats.get(0).id == catId;
    }

    Category category(Shop shop, int catId) {
        for (Category c : shop.cats) {
            if (c.id == catId) {
                return c;
            }
        }
        return null;
    }

    Group group(Shop shop, int groupId) {
        for (Group g : shop.groups) {
            if (g.id == groupId) {
                return g;
            }
        }
        return null;
    }

    /** The supplier whose goods the item sells: its owner, or for a forwarded item its parent's owner. */
    static User supplier(Item item) {
        return item.parent == null ? item.owner : item.parent.owner;
    }

    /** The first original item a forwarded item comes from. */
    static Item source(Item item) {
        while (item.parent != null) {
            item = item.parent;
        }
        return item;
    }
}
