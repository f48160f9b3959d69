/*
 * Route keys for screen navigation. Each screen has a fixed string constant, and the helper
 * functions build parameterized routes by appending arguments after a slash, such as
 * newsDetail("intro") giving "news_detail/intro". Arguments are inserted as given, without
 * escaping, so a value containing a slash produces extra path segments. botEdit and gameZoneEdit
 * use literal prefixes that equal BOT_EDIT and GAME_ZONE_EDIT, so changing either constant needs
 * the matching helper changed too.
 */
package com.landelor.qqbot.ui

/**
 * Navigation route registry.
 *
 * Secondary routes may carry one path argument through the *() helper functions.
 */
object Routes {
    const val MAIN = "main"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val FORGOT_PASSWORD = "forgot_password"
    const val SMS_LOGIN = "sms_login"
    const val SMS_REGISTER = "sms_register"
    const val ABOUT = "about"
    const val LICENSE = "license"
    const val HELP = "help"
    const val CONFIG_EDIT = "config_edit"
    const val CONFIG_LIST = "config_list"
    const val NEWS = "news"
    const val NEWS_DETAIL = "news_detail"
    const val CONN_CHECK = "conn_check"
    const val GIFT = "gift"
    const val RENEW = "renew"
    const val POLICY = "policy"
    const val QR_LOGIN = "qr_login"
    const val GAME_RANK = "game_rank"
    const val GROUP_DETAIL = "group_detail"
    const val UDISC = "udisc"
    const val FEATURE_DETAIL = "feature_detail"

    // Feature areas
    const val XUFEI = "xufei"
    const val SECURITY = "security"

    const val LIVE = "live"
    const val WX_CHANNEL = "wx_channel"
    const val WECOM = "wecom"
    const val UPDATE = "update"
    const val AI_AD = "ai_ad"
    const val AI_CHAT = "ai_chat"
    const val BACKEND_HUB = "backend_hub"

    fun newsDetail(slug: String) = "$NEWS_DETAIL/$slug"

    fun policy(docId: String) = "$POLICY/$docId"

    fun featureDetail(id: String) = "$FEATURE_DETAIL/$id"

    fun renew(no: String) = "$RENEW/$no"
    fun groupDetail(no: String) = "$GROUP_DETAIL/$no"

    /**
     * For example, configList("bots") yields "config_list/bots".
     */
    fun configList(collection: String) = "$CONFIG_LIST/$collection"

    /**
     * Builds two argument segments, for example configEdit("bots", 2) gives "config_edit/bots/2";
     * the index is not range-checked here.
     */
    fun configEdit(collection: String, index: Int) = "$CONFIG_EDIT/$collection/$index"

    /**
     * The prefix is written out rather than taken from BOT_EDIT, so both must stay equal.
     */
    fun botEdit(index: Int) = "bot_edit/$index"

    /** A blank id maps to the `new` placeholder route value. */
    fun gameZoneEdit(id: String) = "game_zone_edit/${id.ifBlank { "new" }}"
    const val BOTS = "bots"
    const val BOT_EDIT = "bot_edit"

    const val SWITCH_ACCOUNT = "switch_account"
    const val GAMECAST = "gamecast"
    const val GAME_ZONE = "game_zone"
    /**
     * Used as a prefix by gameZoneEdit, where a blank or whitespace-only id such as "  " becomes
     * "game_zone_edit/new".
     */
    const val GAME_ZONE_EDIT = "game_zone_edit"
    const val CARDS = "cards"
    const val MEMBERS = "members"
    const val GROUP_OPEN = "group_open"
    const val GBL_REVIEW = "gbl_review"
    const val INVITE_STATS = "invite_stats"
    const val QQ_LOGIN = "qq_login"
    const val COUPONS = "coupons"
    const val BOT_MANAGE = "bot_manage"

    const val VIEW_AS = "view_as"                   // 用户端视图（我）
    const val PASSWORD = "password"                  // 修改密码
    const val PROFILE_EDIT = "profile_edit"           // 编辑资料
    const val PAY_BUY = "pay_buy"                 // 购买授权
    const val PAY_ORDERS = "pay_orders"             // 我的订单
    const val SMS_CHANNEL = "sms_channel"           // 短信通道接入指引
    const val FEEDBACK = "feedback"                 // 联系客服
    const val NO_PERMISSION = "no_permission"       // 无权限提示
}
