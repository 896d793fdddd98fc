/*
 * Stand-in for the app's gold-bean (crystal gift) API (test scope only): accounts with available
 * and frozen quantities and a ledger, gifts sent with the pay password and delivered over the IM
 * stand-in as type-9 messages, opened once by their recipient after real-name verification,
 * exchanges between gold beans and the red-packet balance (frozen until reviewed, idempotent on
 * request_id) with a paged, filterable history, and crystal_gift_changed commands when a gift
 * changes, with the receipt notice (1011) to the sender when a gift is opened. Every account
 * opens with OPENING_BEANS gold beans, OPENING_PACKET red-packet balance and the pay password
 * PAY_PASSWORD.
 */
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import stubs.server.ApiServer.Reply;
import wkim.protocol.PacketCodec;

public final class CrystalGiftRoutes {
    public static final String PAY_PASSWORD = "123456";
    public static final BigDecimal OPENING_BEANS = new BigDecimal("100");
    public static final BigDecimal OPENING_PACKET = new BigDecimal("50");
    public static final BigDecimal MINIMUM = BigDecimal.ONE;
    public static volatile boolean exchangeEnabled = true;
    /** Real names by uid: a user without one cannot open a gift (4601). */
    public static final Map<String, String> REAL_NAMES = new ConcurrentHashMap<>();
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Gift> GIFTS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> EXCHANGES = new ConcurrentHashMap<>();
    private static final List<JSONObject> EXCHANGE_LOG = new ArrayList<>();
    private static final AtomicLong IDS = new AtomicLong(5_000_000);
    private static ApiServer api;

    private CrystalGiftRoutes() {
    }

    /** One user's gold beans (available, frozen, ledger) and red-packet balance. */
    public static final class Account {
        public BigDecimal available = BigDecimal.ZERO, frozen = BigDecimal.ZERO;
        public BigDecimal packetAvailable = OPENING_PACKET, packetFrozen = BigDecimal.ZERO;
        public String payPassword = PAY_PASSWORD;
        final List<JSONObject> ledger = new ArrayList<>();

        void move(String scene, String remark, BigDecimal availableDelta, BigDecimal frozenDelta) {
            JSONObject entry = new JSONObject();
            entry.put("scene", scene);
            entry.put("remark", remark);
            entry.put("available_delta", plain(availableDelta));
            entry.put("frozen_delta", plain(frozenDelta));
            entry.put("available_before", plain(available));
            entry.put("frozen_before", plain(frozen));
            available = available.add(availableDelta);
            frozen = frozen.add(frozenDelta);
            entry.put("available_after", plain(available));
            entry.put("frozen_after", plain(frozen));
            entry.put("created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date()));
            ledger.add(0, entry);
        }
    }

    private static final class Gift {
        final String id = "g" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String sender, recipient, remark;
        BigDecimal quantity;
        JSONObject claim;
        JSONObject sendAnswer;
    }

    public static synchronized Account account(String uid) {
        return ACCOUNTS.computeIfAbsent(uid, key -> {
            Account account = new Account();
            account.move("ADJUST", "开户赠送金豆", OPENING_BEANS, BigDecimal.ZERO);
            return account;
        });
    }

    public static void install(ApiServer server) {
        api = server;
        server.route("POST", "/v1/crystal/gifts", true, call -> send(call.uid, call.json()));
        server.route("GET", "/v1/crystal/gifts/{id}", true, call -> gift(call.uid, call.params.get("id"), false));
        server.route("POST", "/v1/crystal/gifts/{id}/open", true, call -> gift(call.uid, call.params.get("id"), true));
        server.route("GET", "/v1/crystal/account", true, call -> {
            synchronized (CrystalGiftRoutes.class) {
                Account account = account(call.uid);
                JSONObject body = new JSONObject();
                body.put("available_quantity", plain(account.available));
                body.put("frozen_quantity", plain(account.frozen));
                return Reply.ok(body);
            }
        });
        server.route("GET", "/v1/crystal/ledger", true, call -> {
            synchronized (CrystalGiftRoutes.class) {
                return Reply.ok(page(account(call.uid).ledger, call.query));
            }
        });
        server.route("GET", "/v1/crystal/exchange/summary", true, call -> {
            synchronized (CrystalGiftRoutes.class) {
                Account account = account(call.uid);
                JSONObject body = new JSONObject();
                body.put("crystal_available", plain(account.available));
                body.put("packet_available", plain(account.packetAvailable));
                body.put("packet_frozen", plain(account.packetFrozen));
                body.put("minimum_in", plain(MINIMUM));
                body.put("minimum_out", plain(MINIMUM));
                body.put("precision", 2);
                body.put("enabled", exchangeEnabled);
                return Reply.ok(body);
            }
        });
        server.route("POST", "/v1/crystal/exchange", true, call -> exchange(call.uid, call.json()));
        server.route("GET", "/v1/crystal/exchange/history", true, call -> {
            synchronized (CrystalGiftRoutes.class) {
                String status = call.query.getOrDefault("status", "");
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject record : EXCHANGE_LOG) {
                    if (record.getString("uid").equals(call.uid) && (status.isEmpty() || status.equals(record.getString("status")))) {
                        mine.add(0, record);
                    }
                }
                return Reply.ok(page(mine, call.query));
            }
        });
        // The reviewer's decision on an exchange (no session: the back office's).
        server.route("POST", "/v1/crystal/exchange/{id}/review", false, call -> {
            JSONObject body = call.json();
            JSONObject record = settle(call.params.get("id"), body.getBooleanValue("approve"), body.getString("remark"));
            return record == null ? Reply.error(404, "兑换申请不存在或已处理") : Reply.ok(record);
        });
        server.route("POST", "/v1/user/realname", true, call -> {
            String name = call.json().getString("real_name");
            if (name == null || name.isBlank()) return Reply.error(400, "请输入真实姓名");
            REAL_NAMES.put(call.uid, name.trim());
            return Reply.ok("{\"status\":200}");
        });
    }

    private static synchronized Reply send(String uid, JSONObject body) {
        String requestId = body.getString("request_id");
        for (Gift gift : GIFTS.values()) {
            if (gift.sender.equals(uid) && requestId != null && requestId.equals(gift.sendAnswer.getString("request_id"))) {
                return Reply.ok(gift.sendAnswer);
            }
        }
        if (body.getIntValue("channel_type") != 1) return Reply.error(4003, "仅当前群成员可以发送金豆红包");
        String recipient = body.getString("recipient_uid");
        if (recipient == null || !api.accounts.nameByUid.containsKey(recipient)) return Reply.error(400, "接收人不存在");
        if (recipient.equals(uid)) return Reply.error(400, "不能给自己赠送金豆");
        if (body.getIntValue("count") != 1) return Reply.error(400, "红包份数不能超过群成员数量");
        BigDecimal quantity = amount(body.getString("total_quantity"));
        if (quantity == null) return Reply.error(400, "金豆数量需大于0，最多支持2位小数");
        Account account = account(uid);
        if (!account.payPassword.equals(body.getString("pay_password"))) return Reply.error(4, "支付密码错误");
        if (account.available.compareTo(quantity) < 0) return Reply.error(3, "金豆余额不足，当前可用 " + plain(account.available));
        account.move("SEND", "赠送金豆", quantity.negate(), BigDecimal.ZERO);
        Gift gift = new Gift();
        gift.sender = uid;
        gift.recipient = recipient;
        gift.quantity = quantity;
        gift.remark = body.getString("remark");
        GIFTS.put(gift.id, gift);
        gift.sendAnswer = detail(gift, uid);
        gift.sendAnswer.put("request_id", requestId);
        gift.sendAnswer.put("msg", "金豆已赠送");
        deliver(gift);
        return Reply.ok(gift.sendAnswer);
    }

    /** The type-9 message: to the recipient (held while offline), and the sender's own copy. */
    private static void deliver(Gift gift) {
        JSONObject content = new JSONObject();
        content.put("asset_type", "BRICK");
        content.put("remark", gift.remark);
        content.put("envelope_type", 1);
        content.put("envelope_id", gift.id);
        content.put("gift_type_name", "金豆");
        content.put("recipient_uid", gift.recipient);
        content.put("schema_version", 1);
        content.put("status", "SENT");
        content.put("fallback_text", "收到一份金豆，请升级到最新版本查看");
        JSONObject payload = new JSONObject();
        payload.put("type", 9);
        payload.put("content", content);
        ImServer im = StandIns.im();
        im.deliver(gift.sender, gift.recipient, payload.toJSONString());
        long id = IDS.incrementAndGet();
        JSONObject copy = new JSONObject();
        copy.put("message_id", String.valueOf(id));
        copy.put("message_seq", id);
        copy.put("client_msg_no", "gift-" + gift.id);
        copy.put("from_uid", gift.sender);
        copy.put("channel_id", gift.recipient);
        copy.put("channel_type", 1);
        copy.put("timestamp", System.currentTimeMillis() / 1000);
        copy.put("payload", payload);
        im.writeRaw(gift.sender, PacketCodec.encode(PacketCodec.RECV, copy.toJSONString()));
    }

    private static synchronized Reply gift(String uid, String id, boolean open) {
        Gift gift = GIFTS.get(id);
        if (gift == null) return Reply.error(404, "金豆不存在");
        if (!uid.equals(gift.sender) && !uid.equals(gift.recipient)) return Reply.error(403, "无权查看这个金豆红包");
        if (open) {
            if (uid.equals(gift.sender)) return Reply.error(400, "不能领取自己赠送的金豆");
            if (!REAL_NAMES.containsKey(uid)) return Reply.error(4601, "完成实名认证后才能领取金豆红包");
            if (gift.claim == null) {
                account(uid).move("CLAIM", "领取金豆", gift.quantity, BigDecimal.ZERO);
                gift.claim = new JSONObject();
                gift.claim.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
                gift.claim.put("uid", uid);
                gift.claim.put("user_name", api.accounts.nameByUid.get(uid));
                gift.claim.put("quantity", plain(gift.quantity));
                changed(gift);
                claimed(gift);
            }
        }
        return Reply.ok(detail(gift, uid));
    }

    /** Tells both sides' clients that the gift changed. */
    private static void changed(Gift gift) {
        for (String uid : new String[]{gift.sender, gift.recipient}) {
            StandIns.im().cmd(uid, "crystal_gift_changed", "{\"gift_id\":\"" + gift.id + "\"}");
        }
    }

    /** The receipt notice (type 1011, asset BRICK) to the sender, in the chat with the recipient who opened it. */
    private static void claimed(Gift gift) {
        JSONObject recipient = new JSONObject();
        recipient.put("uid", gift.recipient);
        recipient.put("name", api.accounts.nameByUid.get(gift.recipient));
        JSONObject notice = new JSONObject();
        notice.put("type", 1011);
        notice.put("asset_type", "BRICK");
        notice.put("content", "🧧{0}领取了金豆红包");
        notice.put("extra", new JSONArray(List.of(recipient)));
        StandIns.im().deliver(gift.recipient, gift.sender, notice.toJSONString());
    }

    /** The gift as one of its parties sees it (statuses as in the app's CrystalGiftStatus). */
    private static JSONObject detail(Gift gift, String uid) {
        boolean sender = uid.equals(gift.sender), claimed = gift.claim != null;
        JSONObject detail = new JSONObject();
        detail.put("gift_id", gift.id);
        detail.put("title", api.accounts.nameByUid.get(gift.sender) + "的金豆");
        detail.put("describe", gift.remark);
        detail.put("uid", gift.sender);
        detail.put("my_gift_status", sender ? (claimed ? 6 : 3) : (claimed ? 2 : 1));
        detail.put("my_gift_status_name", sender ? (claimed ? "对方已领取" : "等待对方领取") : (claimed ? "已领取" : "待领取"));
        detail.put("record_title", "共 " + plain(gift.quantity) + " 金豆，" + (claimed ? "已被领取。" : "等待领取。"));
        if (!sender && !claimed) detail.put("end_desc", "领取后存入金豆账户");
        if (!sender && claimed) {
            detail.put("my_quantity", plain(gift.quantity));
            detail.put("my_quantity_title", "已存入金豆账户");
        }
        JSONArray records = new JSONArray();
        if (claimed) records.add(gift.claim);
        detail.put("record_list", records);
        return detail;
    }

    private static synchronized Reply exchange(String uid, JSONObject body) {
        String requestId = body.getString("request_id"), direction = body.getString("direction");
        if (requestId == null || requestId.isBlank()) return Reply.json(422, error(422, "缺少申请编号"));
        JSONObject earlier = EXCHANGES.get(uid + "/" + requestId);
        if (earlier != null) {
            boolean same = earlier.getString("direction").equals(direction)
                    && new BigDecimal(earlier.getString("amount")).compareTo(amountOrZero(body.getString("amount"))) == 0;
            return same ? Reply.ok(earlier) : Reply.json(422, error(422, "申请编号已用于另一笔兑换"));
        }
        if (!exchangeEnabled) return Reply.json(422, error(422, "兑换服务暂未开放，请稍后再试"));
        if (!"CRYSTAL_IN".equals(direction) && !"CRYSTAL_OUT".equals(direction)) return Reply.json(422, error(422, "兑换方向无效"));
        BigDecimal amount = amount(body.getString("amount"));
        if (amount == null || amount.compareTo(MINIMUM) < 0) return Reply.json(422, error(422, "兑换数量低于最低门槛"));
        Account account = account(uid);
        boolean in = "CRYSTAL_IN".equals(direction);
        if ((in ? account.available : account.packetAvailable).compareTo(amount) < 0) {
            return Reply.json(422, error(422, in ? "金豆余额不足" : "红包余额不足"));
        }
        if (in) {
            account.move("EXCHANGE_FREEZE", "兑换为红包余额（审核中）", amount.negate(), amount);
        } else {
            account.packetAvailable = account.packetAvailable.subtract(amount);
            account.packetFrozen = account.packetFrozen.add(amount);
        }
        JSONObject record = new JSONObject();
        record.put("id", "x" + IDS.incrementAndGet());
        record.put("uid", uid);
        record.put("request_id", requestId);
        record.put("direction", direction);
        record.put("amount", plain(amount));
        record.put("status", "PENDING");
        record.put("created_at", System.currentTimeMillis() / 1000);
        EXCHANGES.put(uid + "/" + requestId, record);
        EXCHANGE_LOG.add(record);
        return Reply.ok(record);
    }

    /** The ids of a user's exchanges, oldest first (the reviewer's queue). */
    public static synchronized List<String> exchangeIds(String uid) {
        List<String> ids = new ArrayList<>();
        for (JSONObject record : EXCHANGE_LOG) if (record.getString("uid").equals(uid)) ids.add(record.getString("id"));
        return ids;
    }

    /** Approves or rejects a pending exchange and settles the balances; false when there is none. */
    public static boolean review(String id, boolean approve, String remark) {
        return settle(id, approve, remark) != null;
    }

    private static synchronized JSONObject settle(String id, boolean approve, String remark) {
        for (JSONObject record : EXCHANGE_LOG) {
            if (!record.getString("id").equals(id) || !"PENDING".equals(record.getString("status"))) continue;
            Account account = account(record.getString("uid"));
            BigDecimal amount = new BigDecimal(record.getString("amount"));
            boolean in = "CRYSTAL_IN".equals(record.getString("direction"));
            if (in && approve) {
                account.move("EXCHANGE_SETTLE", "兑换为红包余额", BigDecimal.ZERO, amount.negate());
                account.packetAvailable = account.packetAvailable.add(amount);
            } else if (in) {
                account.move("EXCHANGE_UNFREEZE", "兑换被拒绝，解除冻结", amount, amount.negate());
            } else {
                account.packetFrozen = account.packetFrozen.subtract(amount);
                if (approve) account.move("EXCHANGE_IN", "红包余额兑换为金豆", amount, BigDecimal.ZERO);
                else account.packetAvailable = account.packetAvailable.add(amount);
            }
            record.put("status", approve ? "APPROVED" : "REJECTED");
            if (remark != null) record.put("remark", remark);
            return record;
        }
        return null;
    }

    /** A page of rows (query page, 1-based, and page_size, 20 by default): {list, count}. */
    private static JSONObject page(List<JSONObject> rows, Map<String, String> query) {
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        int size = Math.max(1, Integer.parseInt(query.getOrDefault("page_size", "20")));
        JSONObject body = new JSONObject();
        body.put("list", new JSONArray(new ArrayList<>(rows.subList(Math.min(rows.size(), (page - 1) * size),
                Math.min(rows.size(), page * size)))));
        body.put("count", rows.size());
        return body;
    }

    /** A positive amount with at most two decimals, or null. */
    private static BigDecimal amount(String text) {
        if (text == null || !text.matches("[0-9]{1,16}(\\.[0-9]{1,2})?")) return null;
        BigDecimal amount = new BigDecimal(text);
        return amount.signum() > 0 ? amount : null;
    }

    private static BigDecimal amountOrZero(String text) {
        BigDecimal amount = amount(text);
        return amount == null ? BigDecimal.ZERO : amount;
    }

    private static JSONObject error(int status, String msg) {
        JSONObject body = new JSONObject();
        body.put("status", status);
        body.put("msg", msg);
        return body;
    }

    static String plain(BigDecimal value) {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
