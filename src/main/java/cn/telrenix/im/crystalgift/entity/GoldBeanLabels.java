/*
 * Rewrites user-facing text into gold-bean wording. Titles pass through or get a default, and a
 * fixed set of five server notices is swapped for gift-specific variants. Free text has its
 * crystal and packet terms replaced, and null input stays null in notice and systemLabel.
 */
package cn.telrenix.im.crystalgift.entity;

public final class GoldBeanLabels {
    private GoldBeanLabels() {
    }

    public static String packetTitle(String content) {
        return content;
    }

    public static String envelopeTitle(String content) {
        // Null or empty content falls back to the default 金豆 title, unlike packetTitle, which
        // returns content unchanged.
        return content == null || content.isEmpty() ? "金豆" : content;
    }

    public static String notice(String content) {
        if (content == null) return null;
        switch (content) {
            case "仅当前群成员可以发送金豆红包":
                return "仅当前群成员可以发送金豆";
            case "无权查看这个金豆红包":
                return "无权查看这份金豆";
            case "对方当前版本不支持金豆红包，请对方升级后再试":
                return "对方当前版本不支持金豆，请对方升级后再试";
            case "红包份数不能超过群成员数量":
                return "金豆份数不能超过群成员数量";
            case "完成实名认证后才能领取金豆红包":
                return "完成实名认证后才能领取金豆";
            default:
                return content;
        }
    }

    public static String systemLabel(String content) {
        if (content == null) return null;
        // Order matters: the first replacement turns 晶石 into 金豆, so a 晶石红包 phrase then matches the
        // second replacement and ends as 金豆; the English pairs likewise end at "Gold beans".
        return content.replace("晶石", "金豆")
                .replace("金豆红包", "金豆")
                .replace("Crystal packet", "Gold beans")
                .replace("crystal packet", "gold beans")
                .replace("Gold bean packet", "Gold beans")
                .replace("gold bean packet", "gold beans");
    }
}
