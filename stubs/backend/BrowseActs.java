// Backend replacement written for this project (the real server cannot be had): the browsing acts
// (home page data, categories, goods, packages, cases, stores, search, forum) and the app=phone pages.
package backend;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class BrowseActs {
	private static final String[] PACKAGE_KEYS = {"goods_id", "price", "price_sale", "price_market", "goods_name",
			"default_image", "default_image_mid", "default_image_small", "collects", "sales", "store_id", "store_name"};

	static void register(Map<String, BackendServer.Act> acts) {
		acts.put("Lct_HBS_DefPackage", (server, item, form) -> BackendServer.reply("1", first(server.db.getJSONArray("packages"), item)));
		acts.put("Lct_HBS_DefCase", (server, item, form) -> BackendServer.reply("1", first(server.db.getJSONArray("cases"), item)));
		acts.put("Lct_HBS_DefGoods", (server, item, form) -> BackendServer.reply("1", first(server.db.getJSONArray("tiles"), item)));
		acts.put("Lct_HBS_DefAdvImages", (server, item, form) -> BackendServer.reply("1", server.db.getJSONArray("adverts")));
		acts.put("Lct_HBS_DefAdvImagesList", (server, item, form) -> BackendServer.reply("1", first(server.db.getJSONArray("slides"), item)));
		acts.put("Lct_HBS_AdvertList", BrowseActs::advertList);
		acts.put("Lct_HBS_DefStore", BrowseActs::defStore);
		acts.put("Lct_HBS_getCategory", BrowseActs::category);
		acts.put("Lct_HBS_getGoodsList", BrowseActs::goodsList);
		acts.put("Lct_HBS_StoreList", BrowseActs::storeList);
		acts.put("Lct_HBS_SearchAll", BrowseActs::searchAll);
		acts.put("Lct_HBS_Bbs_List", BrowseActs::bbsList);
	}

	private static JSONArray first(JSONArray rows, JSONObject item) {
		JSONArray first = new JSONArray();
		int count = item.optInt("iCount", rows.length());
		for (int i = 0; i < rows.length() && i < count; i++) {
			first.put(rows.opt(i));
		}
		return first;
	}

	private static String keywords(JSONObject item) {
		return item.optString("sKeywords").isEmpty() ? item.optString("sKeyWords") : item.optString("sKeywords");
	}

	private static int count(JSONArray rows, String key, String value) {
		int count = 0;
		for (int i = 0; i < rows.length(); i++) {
			if (rows.optJSONObject(i).optString(key).equals(value)) {
				count++;
			}
		}
		return count;
	}

	private static JSONObject advertList(BackendServer server, JSONObject item, Map<String, String> form) throws Exception {
		JSONArray all = server.db.getJSONArray("quicknav");
		JSONArray rows = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("advert_name").equals(item.optString("advert_name"))) {
				rows.put(all.getJSONObject(i));
			}
		}
		if (rows.length() == 0) {
			return BackendServer.fail("暂无广告");
		}
		return BackendServer.reply("1", rows);
	}

	/** A store row with its goods, package and case counts and its fans as both collect and collects. */
	private static JSONObject store(BackendServer server, JSONObject store) throws Exception {
		JSONObject row = new JSONObject(store.toString());
		String id = store.getString("store_id");
		row.put("goods", String.valueOf(count(server.db.getJSONArray("goods"), "store_id", id)));
		row.put("package_count", String.valueOf(count(server.db.getJSONArray("packages"), "store_id", id)));
		row.put("case_count", String.valueOf(count(server.db.getJSONArray("cases"), "store_id", id)));
		row.put("collects", store.getString("collect"));
		row.remove("description");
		return row;
	}

	private static JSONObject defStore(BackendServer server, JSONObject item, Map<String, String> form) throws Exception {
		JSONArray stores = first(server.db.getJSONArray("stores"), item);
		JSONArray rows = new JSONArray();
		for (int i = 0; i < stores.length(); i++) {
			rows.put(store(server, stores.getJSONObject(i)));
		}
		return BackendServer.reply("1", rows);
	}

	private static JSONObject category(BackendServer server, JSONObject item, Map<String, String> form) throws Exception {
		JSONArray categories = server.db.getJSONArray("categories");
		JSONArray groups = new JSONArray();
		for (int i = 0; i < categories.length(); i++) {
			JSONObject group = categories.getJSONObject(i);
			if (!group.getString("parent_id").equals("0")) {
				continue;
			}
			JSONArray items = new JSONArray();
			for (int j = 0; j < categories.length(); j++) {
				JSONObject cate = categories.getJSONObject(j);
				String id = cate.getString("cate_id");
				if (!cate.getString("parent_id").equals(group.getString("cate_id"))) {
					continue;
				}
				if (group.getString("cate_type").equals("service")
						&& count(server.db.getJSONArray("packages"), "cate_id", id) + count(server.db.getJSONArray("cases"), "cate_id", id) == 0) {
					continue;
				}
				JSONObject row = new JSONObject();
				row.put("cate_id", id);
				row.put("cate_name", cate.getString("cate_name"));
				items.put(row);
			}
			JSONObject row = new JSONObject();
			row.put("cate_id", group.getString("cate_id"));
			row.put("cate_type", group.getString("cate_type"));
			row.put("cate_name", group.getString("cate_name"));
			row.put("cate_icon_path", group.getString("cate_icon_path"));
			row.put("items", items);
			groups.put(row);
		}
		return BackendServer.reply("1", groups);
	}

	private static JSONObject goodsList(BackendServer server, JSONObject item, Map<String, String> form) throws Exception {
		String type = item.optString("sType");
		JSONArray all;
		if (type.equals("material") || type.equals("goods")) {
			all = server.db.getJSONArray("goods");
		} else if (type.equals("package")) {
			all = server.db.getJSONArray("packages");
		} else if (type.equals("case")) {
			all = server.db.getJSONArray("cases");
		} else {
			return BackendServer.fail("参数错误");
		}
		String id = item.optString("sId");
		if (!id.isEmpty() && !id.equals("0")) {
			JSONObject row = BackendServer.find(all, "goods_id", id);
			if (row == null) {
				return BackendServer.fail("该商品不存在或已下架");
			}
			return BackendServer.reply("1", new JSONArray().put(row));
		}
		String cate = item.optString("cate_id");
		String words = keywords(item);
		String store = item.optString("store_id");
		JSONArray rows = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject row = all.getJSONObject(i);
			if ((cate.isEmpty() || cate.equals("1") || cate.equals("2") || row.getString("cate_id").equals(cate))
					&& row.getString("goods_name").contains(words)
					&& (store.isEmpty() || row.getString("store_id").equals(store))) {
				rows.put(row);
			}
		}
		return BackendServer.reply("1", BackendServer.page(rows, item));
	}

	private static JSONArray stores(BackendServer server, String cate, String words) throws Exception {
		JSONArray all = server.db.getJSONArray("stores");
		JSONArray rows = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject store = all.getJSONObject(i);
			if ((cate.isEmpty() || cate.equals("0") || store.getString("cate_id").equals(cate))
					&& store.getString("store_name").contains(words)) {
				rows.put(store(server, store));
			}
		}
		return rows;
	}

	private static JSONObject storeList(BackendServer server, JSONObject item, Map<String, String> form) throws Exception {
		String id = item.optString("sId");
		if (!id.isEmpty()) {
			JSONObject store = BackendServer.find(server.db.getJSONArray("stores"), "store_id", id);
			if (store == null) {
				return BackendServer.fail("当前店铺不存在或已关闭。");
			}
			return BackendServer.reply("1", new JSONArray().put(store(server, store)));
		}
		return BackendServer.reply("1", BackendServer.page(stores(server, item.optString("cate_id"), keywords(item)), item));
	}

	/** The matching rows of one search group in the package shape: the first three, and the total. */
	private static JSONObject searchGroup(JSONArray all, String words) throws Exception {
		JSONArray items = new JSONArray();
		int count = 0;
		for (int i = 0; i < all.length(); i++) {
			JSONObject row = all.getJSONObject(i);
			if (!row.getString("goods_name").contains(words)) {
				continue;
			}
			if (++count <= 3) {
				JSONObject shaped = new JSONObject();
				for (String key : PACKAGE_KEYS) {
					shaped.put(key, row.optString(key, "0"));
				}
				items.put(shaped);
			}
		}
		JSONObject group = new JSONObject();
		group.put("item", items);
		group.put("count", String.valueOf(count));
		return group;
	}

	private static JSONObject searchAll(BackendServer server, JSONObject item, Map<String, String> form) throws Exception {
		String words = keywords(item);
		JSONObject v = new JSONObject();
		v.put("goods", searchGroup(server.db.getJSONArray("goods"), words));
		v.put("package", searchGroup(server.db.getJSONArray("packages"), words));
		v.put("case", searchGroup(server.db.getJSONArray("cases"), words));
		JSONArray stores = stores(server, "", words);
		JSONObject store = new JSONObject();
		store.put("item", first(stores, new JSONObject().put("iCount", 3)));
		store.put("count", String.valueOf(stores.length()));
		v.put("store", store);
		return BackendServer.reply("1", v);
	}

	private static JSONObject post(BackendServer server, JSONObject post) throws Exception {
		JSONObject row = new JSONObject(post.toString());
		JSONObject user = BackendServer.find(server.db.getJSONArray("users"), "sId", post.getString("user_id"));
		row.put("user_head", user == null ? "" : user.getString("head_pic"));
		row.remove("body");
		return row;
	}

	private static JSONObject bbsList(BackendServer server, JSONObject item, Map<String, String> form) throws Exception {
		JSONArray posts = server.db.getJSONArray("posts");
		String id = item.optString("sId");
		if (!id.isEmpty() && !id.equals("0")) {
			JSONObject post = BackendServer.find(posts, "article_id", id);
			if (post == null) {
				return BackendServer.fail("帖子不存在或已删除");
			}
			return BackendServer.reply("1", new JSONArray().put(post(server, post)));
		}
		String cate = item.optString("cate_id");
		String words = keywords(item);
		JSONArray rows = new JSONArray();
		for (int i = 0; i < posts.length(); i++) {
			JSONObject post = posts.getJSONObject(i);
			if ((cate.isEmpty() || post.getString("cate_id").equals(cate)) && post.getString("title").contains(words)) {
				rows.put(post(server, post));
			}
		}
		return BackendServer.reply("1", BackendServer.page(rows, item));
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String userName(BackendServer server, String userId) throws Exception {
		JSONObject user = BackendServer.find(server.db.getJSONArray("users"), "sId", userId);
		if (user == null) {
			return "网友";
		}
		return user.getString("real_name").isEmpty() ? user.getString("user_name") : user.getString("real_name");
	}

	/** The app=phone pages: store_details and bbs_details, plain HTML without JavaScript. */
	static String page(BackendServer server, Map<String, String> query) throws Exception {
		StringBuilder body = new StringBuilder();
		String title;
		if ("store_details".equals(query.get("act"))) {
			JSONObject store = BackendServer.find(server.db.getJSONArray("stores"), "store_id", String.valueOf(query.get("store_id")));
			if (store == null) {
				title = "店铺详情";
				body.append("<p>当前店铺不存在或已关闭。</p>");
			} else {
				title = store.getString("store_name");
				body.append("<h3>").append(html(title)).append("</h3>");
				body.append("<p>地址：").append(html(store.getString("region_name") + " " + store.getString("address"))).append("</p>");
				body.append("<p>").append(html(store.getString("description"))).append("</p>");
			}
		} else if ("bbs_details".equals(query.get("act"))) {
			JSONObject post = BackendServer.find(server.db.getJSONArray("posts"), "article_id", String.valueOf(query.get("article_id")));
			if (post == null) {
				title = "帖子详情";
				body.append("<p>帖子不存在或已删除。</p>");
			} else {
				title = post.getString("title");
				body.append("<p>").append(html(post.getString("body"))).append("</p>");
				JSONArray all = server.db.getJSONArray("comments");
				JSONArray comments = new JSONArray();
				for (int i = 0; i < all.length(); i++) {
					if (all.getJSONObject(i).getString("article_id").equals(post.getString("article_id"))) {
						comments.put(all.getJSONObject(i));
					}
				}
				body.append("<h4>评论 (").append(comments.length()).append(")</h4>");
				if (comments.length() == 0) {
					body.append("<p>暂无评论，快来抢沙发吧。</p>");
				}
				for (int i = 0; i < comments.length(); i++) {
					JSONObject comment = comments.getJSONObject(i);
					body.append("<p><b>").append(html(userName(server, comment.getString("user_id")))).append("</b> ")
							.append(html(comment.getString("add_time"))).append("<br>");
					JSONObject parent = BackendServer.find(all, "comment_id", comment.getString("recomment_id"));
					if (parent != null) {
						body.append("回复 ").append(html(userName(server, parent.getString("user_id")))).append("：");
					}
					body.append(html(comment.getString("content"))).append("</p>");
				}
			}
		} else {
			title = "";
			body.append("<p>页面不存在。</p>");
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<title>" + html(title) + "</title></head><body>" + body + "</body></html>";
	}
}
