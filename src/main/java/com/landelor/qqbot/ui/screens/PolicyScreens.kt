/*
 * Renders one read-only policy page, chosen by a string id from a fixed in-memory list of
 * documents; each document has a title, a summary and ordered sections of paragraphs. PolicyScreen
 * looks the id up and then takes one of two paths. If no document matches, it hands off to a
 * fallback page. Otherwise it builds the page inside PageScaffold: an overview card, one numbered
 * card per section, and a closing contact card. A single update-date constant feeds the scaffold
 * subtitle, the section header and the overview card, so changing it updates all of them together.
 * The shown code does no loading or saving, and its only outward action is the onBack callback
 * supplied by the caller.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.GradientCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.SectionTitle
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

// 文档更新日期
private const val POLICY_DATE = "2026-11-14"

// 各法律文档的章节内容
private val POLICY_DOCS: List<PolicyDoc> = listOf(
    PolicyDoc(
        id = "terms",
        title = "服务条款",
        summary = "本条款约定你使用「QQ群管」辅助工具时的权利与义务。使用前请完整阅读；继续使用即视为已阅读并同意本条款。",
        sections = listOf(
            PolicySection(
                heading = "服务性质说明",
                paragraphs = listOf(
                    "本服务是面向 QQ 群机器人的管理辅助工具，帮助你在已接入的 OneBot / 协议端之上配置群功能、查看机器人运行状态、管理按群授权与卡密。",
                    "本服务由「本服务运营方」提供，固定服务端地址为 https://service.example。本服务不是腾讯 QQ 官方产品，与腾讯及 QQ 官方无隶属、授权或背书关系。",
                    "本服务仅提供管理与配置能力，不替代 QQ 账号、QQ 群或协议端本身的功能，也不保证任何第三方接口的持续可用。"
                )
            ),
            PolicySection(
                heading = "账号注册与保管",
                paragraphs = listOf(
                    "你需要注册账号后方可使用管理功能。账号名由 3-20 位字母、数字或下划线组成，密码至少 8 位，并可通过邮箱验证或 QQ 互联快捷登录完成身份校验。",
                    "请妥善保管账号、密码、邮箱验证码与卡密，勿转借、出租或公开。因自身保管不当造成的损失，由你自行承担。",
                    "若发现账号异常或被盗用，请尽快修改密码，并通过 App 内「意见反馈」提交说明。"
                )
            ),
            PolicySection(
                heading = "可接受使用规范",
                paragraphs = listOf(
                    "你应遵守法律法规、QQ 平台规则及所在群的管理要求，仅在自己具备管理权限的群内启用相关功能。",
                    "不得利用本服务发送垃圾信息、骚扰他人、刷屏、发布违法违规内容，或干扰 QQ 群与协议端的正常运行。",
                    "不得逆向工程、抓取、篡改或攻击本服务及服务端接口，不得绕过授权与计费机制。"
                )
            ),
            PolicySection(
                heading = "服务可用性与变更、中断",
                paragraphs = listOf(
                    "本服务按「现状」提供，依赖 QQ 平台、协议端、网络与服务器等外部条件，可能因维护、升级、第三方接口调整或不可抗力出现短暂中断。",
                    "本服务运营方会尽力保障稳定，但不对服务的绝对连续、无差错或特定功能永久可用作出承诺。",
                    "功能调整、新增或下线会在 App 内或管理员公示渠道说明；涉及重大变更时会提前提示。"
                )
            ),
            PolicySection(
                heading = "授权与卡密规则",
                paragraphs = listOf(
                    "群功能采用按群授权，需使用有效卡密开通或续费；不同面额对应不同有效期，续费时长在现有到期日上累加，不清零。",
                    "卡密为一次性凭证，兑换成功后即与对应账号、群绑定，不支持转让、折现或退换；请通过正规渠道获取并妥善保管。",
                    "授权到期后相关群功能将暂停，续费后自动恢复；长期未续费的历史配置可能被清理。"
                )
            ),
            PolicySection(
                heading = "违规处理",
                paragraphs = listOf(
                    "对于违反本条款或涉嫌违法违规的行为，本服务运营方有权视情节采取提示、限制功能、暂停或终止服务等措施。",
                    "因违规导致第三方投诉、平台处罚或损失的，由违规账号自行承担相应责任。",
                    "对处置结果有异议的，可通过 App 内「意见反馈」提交申诉与说明材料。"
                )
            ),
            PolicySection(
                heading = "免责与责任限制",
                paragraphs = listOf(
                    "在法律允许范围内，本服务运营方对因网络故障、第三方服务变更、不可抗力或你自身操作导致的间接损失不承担责任。",
                    "本服务不存储你的 QQ 密码与服务器地址，也不对你在协议端上的指令内容作担保，请自行确认配置与操作后果。"
                )
            ),
            PolicySection(
                heading = "条款更新",
                paragraphs = listOf(
                    "本条款可能随功能与法规要求调整，更新后会在本页公布新的更新日期；继续使用即视为接受更新后的条款。",
                    "若你不同意更新内容，应停止使用本服务，并可通过「意见反馈」或管理员公示渠道联系本服务运营方。"
                )
            ),
            PolicySection(
                heading = "联系我们",
                paragraphs = listOf(
                    "对本条款的任何疑问、意见或投诉，可在 App 内通过「意见反馈」提交，或以管理员公示渠道联系本服务运营方。",
                    "本服务运营方会在核实后处理反馈；本页不列示具体主体名称、电话与地址，相关信息以 App 内公示为准。"
                )
            )
        )
    ),
    PolicyDoc(
        id = "privacy",
        title = "隐私政策",
        summary = "本政策说明我们收集哪些信息、为何收集、如何存储与保护，以及你对个人信息享有的访问、更正与删除权利。",
        sections = listOf(
            PolicySection(
                heading = "我们收集哪些信息",
                paragraphs = listOf(
                    "为完成注册、登录与管理功能，我们会收集账号、密码（仅用于校验）、昵称、头像、邮箱与邮箱验证码，以及在你选择 QQ 互联快捷登录时取得的脱敏 openid。",
                    "为提供按群管理，我们会收集你配置的群号与群名称、机器人实例信息与相关功能配置，以及必要的操作日志。",
                    "App 本地会保存登录 token 与上次登录账号用于快速进入；不会在本地保存密码与服务器地址。"
                )
            ),
            PolicySection(
                heading = "为何收集",
                paragraphs = listOf(
                    "账号与校验信息用于建立身份、完成登录与找回；昵称、头像用于界面展示与识别。",
                    "群号、群名称、机器人实例与配置用于实现按群功能、授权与状态查看；操作日志用于故障排查、安全审计与防止滥用。",
                    "我们仅在实现上述功能所必需的范围内收集信息，不会为无关目的额外索取。"
                )
            ),
            PolicySection(
                heading = "如何存储与保护",
                paragraphs = listOf(
                    "数据存储在固定服务端 https://service.example 及其托管环境；传输采用加密通道，密码以不可逆方式校验存储，不对明文密码落库。",
                    "我们按最小权限原则控制访问，并对敏感字段（如 QQ 互联 openid）作脱敏处理，降低泄露风险。",
                    "QQ 群头像与 QQ 头像仅通过腾讯公共图片接口按群号或 UIN 请求展示，不在本地长期留存。"
                )
            ),
            PolicySection(
                heading = "保存期限",
                paragraphs = listOf(
                    "账号与配置信息在你使用本服务期间持续保存；注销或删除申请处理完成后，会在合理期限内删除或匿名化处理。",
                    "操作日志按安全审计需要保存一定期限后自动清理；登录 token 在你退出登录或过期后失效。"
                )
            ),
            PolicySection(
                heading = "你的权利：访问 / 更正 / 删除",
                paragraphs = listOf(
                    "你可在「账号与设置」中查看并修改昵称、头像、邮箱等资料，也可查看当前授权与群配置。",
                    "如需查阅、更正其他信息或删除账号及相关数据，可通过 App 内「意见反馈」提交申请，本服务运营方核实身份后处理。",
                    "删除账号后将无法继续使用需登录的功能，且该操作不可撤销，请提前确认。"
                )
            ),
            PolicySection(
                heading = "Cookie 与本地存储",
                paragraphs = listOf(
                    "本服务以 App 形式使用，不依赖浏览器 Cookie 做行为追踪。App 本地仅保存登录 token 与上次登录账号。",
                    "本地不保存密码，也不保存服务器地址；清除 App 数据或退出登录即可移除本地登录凭据。"
                )
            ),
            PolicySection(
                heading = "未成年人保护",
                paragraphs = listOf(
                    "若你为未成年人，请在监护人陪同下阅读本政策并在其同意后使用本服务。",
                    "我们不会主动收集与功能无关的未成年人信息；监护人可通过「意见反馈」或管理员公示渠道提出查询、更正或删除请求。"
                )
            ),
            PolicySection(
                heading = "政策更新",
                paragraphs = listOf(
                    "本政策更新后会在本页公布新的更新日期；涉及收集范围或使用目的的重大变更会另行提示。",
                    "如有疑问，可通过 App 内「意见反馈」或管理员公示渠道联系本服务运营方。"
                )
            )
        )
    ),
    PolicyDoc(
        id = "agreement",
        title = "用户协议",
        summary = "本协议是你与本服务运营方之间就使用「QQ群管」达成的约定，注册、登录或继续使用即表示你已阅读并同意。",
        sections = listOf(
            PolicySection(
                heading = "协议主体与生效",
                paragraphs = listOf(
                    "本协议由你与「本服务运营方」订立，自你注册、登录或以任何方式使用本服务时生效。",
                    "服务条款、隐私政策及 App 内公示规则为本协议组成部分；相关清单可在「账号与设置」中查阅。"
                )
            ),
            PolicySection(
                heading = "账号规则",
                paragraphs = listOf(
                    "账号名为 3-20 位字母、数字或下划线，密码至少 8 位；需完成邮箱验证后方可使用完整功能。",
                    "支持 QQ 互联快捷登录，第三方仅向你提供脱敏 openid 用于账号绑定，本服务不会取得你的 QQ 密码。",
                    "一个账号应对应一个实际使用者，请勿批量注册、买卖或共享账号。"
                )
            ),
            PolicySection(
                heading = "群功能与按群配置",
                paragraphs = listOf(
                    "群功能以「按群」为单位开启与配置，你应仅在拥有管理权限的群中启用，并自行确认配置内容符合群规与平台规则。",
                    "功能生效依赖已接入的 OneBot / 协议端在线状态，协议端离线或异常时相关功能可能不可用。"
                )
            ),
            PolicySection(
                heading = "卡密兑换与授权有效期",
                paragraphs = listOf(
                    "卡密用于开通或续费按群授权，兑换后与账号及群绑定，时长按面额累加，不支持转让、折现或退换。",
                    "授权到期功能自动暂停，续费后恢复；到期前请留意 App 内提示，避免服务中断。"
                )
            ),
            PolicySection(
                heading = "禁止行为",
                paragraphs = listOf(
                    "禁止利用本服务发送违法违规、骚扰、欺诈或垃圾信息，禁止刷屏、恶意刷接口或干扰他人与平台运行。",
                    "禁止逆向、篡改、攻击服务端或绕过授权计费机制，禁止冒用他人身份或伪造凭证。"
                )
            ),
            PolicySection(
                heading = "服务终止",
                paragraphs = listOf(
                    "你可通过「意见反馈」申请删除账号并停止使用；存在违规、长期欠费或风险处置情形时，本服务运营方可暂停或终止服务。",
                    "服务终止后，你应立即停止使用，本服务运营方将按隐私政策处理相关数据。"
                )
            ),
            PolicySection(
                heading = "争议解决",
                paragraphs = listOf(
                    "因本协议产生的争议，双方应先通过 App 内「意见反馈」或管理员公示渠道友好协商。",
                    "协商不成的，按适用法律及本服务运营方公示渠道载明的规则处理；本页不列示具体机构与地址信息。"
                )
            )
        )
    ),
    PolicyDoc(
        id = "pii",
        title = "个人信息收集清单",
        summary = "以下逐项列出本服务收集或处理的个人信息，包含信息项、收集场景、使用目的与是否必需。",
        sections = listOf(
            PolicySection(
                heading = "账号",
                paragraphs = listOf(
                    "收集场景：注册账号与登录时由你主动填写。",
                    "使用目的：作为账号唯一标识，用于登录校验、数据归属与问题排查。",
                    "是否必需：必需，不提供无法注册或登录。"
                )
            ),
            PolicySection(
                heading = "密码",
                paragraphs = listOf(
                    "收集场景：注册与登录时输入，仅用于身份校验。",
                    "使用目的：验证账号归属；以不可逆方式校验存储，不保存明文，App 本地亦不保存。",
                    "是否必需：必需（使用 QQ 互联快捷登录的账号可不设置独立密码）。"
                )
            ),
            PolicySection(
                heading = "昵称",
                paragraphs = listOf(
                    "收集场景：注册后于「账号与设置」中填写或修改。",
                    "使用目的：在界面与操作日志中展示与识别使用者。",
                    "是否必需：非必需，可保留默认值。"
                )
            ),
            PolicySection(
                heading = "头像",
                paragraphs = listOf(
                    "收集场景：在「账号与设置」中自定义上传，或选择使用 QQ 头像。",
                    "使用目的：用于个人资料与界面展示；QQ 头像仅按 UIN 向腾讯公共接口请求图片。",
                    "是否必需：非必需，不提供时显示默认头像。"
                )
            ),
            PolicySection(
                heading = "邮箱与邮箱验证码",
                paragraphs = listOf(
                    "收集场景：绑定邮箱、找回密码与关键操作时接收并填写验证码。",
                    "使用目的：完成邮箱验证、身份确认与安全提醒。",
                    "是否必需：邮箱为完成完整功能所需；验证码仅在验证流程中临时使用。"
                )
            ),
            PolicySection(
                heading = "QQ 互联 openid",
                paragraphs = listOf(
                    "收集场景：你选择 QQ 互联快捷登录时由第三方返回。",
                    "使用目的：与本地账号绑定以完成快捷登录；仅保存脱敏标识，不获取 QQ 密码。",
                    "是否必需：非必需，仅在使用快捷登录时产生。"
                )
            ),
            PolicySection(
                heading = "群号与群名称",
                paragraphs = listOf(
                    "收集场景：你在开通群、绑定机器人或同步群资料时提供。",
                    "使用目的：标识被管理的群、实现按群授权与功能配置、展示群资料。",
                    "是否必需：必需，不提供无法对群进行管理。"
                )
            ),
            PolicySection(
                heading = "机器人实例信息",
                paragraphs = listOf(
                    "收集场景：你添加、启用机器人实例或查看运行状态时产生。",
                    "使用目的：关联账号与协议端、展示在线状态并下发按群配置。",
                    "是否必需：使用群功能时必需。"
                )
            ),
            PolicySection(
                heading = "操作日志",
                paragraphs = listOf(
                    "收集场景：你在 App 内的登录、兑换、配置变更等关键操作。",
                    "使用目的：用于安全审计、故障排查与防止滥用，不作营销用途。",
                    "是否必需：服务运行自动产生，属于必要记录。"
                )
            ),
            PolicySection(
                heading = "登录 token",
                paragraphs = listOf(
                    "收集场景：登录成功后由服务端签发并保存在 App 本地。",
                    "使用目的：维持登录状态、避免重复输入密码。",
                    "是否必需：登录后自动产生；退出登录或清除 App 数据即被移除。"
                )
            )
        )
    ),
    PolicyDoc(
        id = "third_party",
        title = "第三方信息共享清单",
        summary = "以下逐项列出本服务涉及的第三方及共享内容、目的与方式。我们不会出售个人信息，也不会用于无关营销。",
        sections = listOf(
            PolicySection(
                heading = "QQ 互联（移动应用登录）",
                paragraphs = listOf(
                    "共享内容：登录授权结果及脱敏 openid。",
                    "目的：实现 QQ 账号快捷登录与账号绑定。",
                    "方式：通过 QQ 互联移动应用登录接口在用户主动发起时完成，不共享 QQ 密码。"
                )
            ),
            PolicySection(
                heading = "腾讯 QQ 群头像与 QQ 头像公共接口",
                paragraphs = listOf(
                    "共享内容：群号或 UIN（仅用于拼接图片地址）。",
                    "目的：拉取并展示群头像与 QQ 头像。",
                    "方式：仅按群号或 UIN 向 p.qlogo.cn / q1.qlogo.cn 等公共图片接口发起请求，不上传通讯录、好友列表或消息内容，图片不作长期留存。"
                )
            ),
            PolicySection(
                heading = "OneBot / 协议端",
                paragraphs = listOf(
                    "共享内容：机器人实例运行状态与按群消息配置。",
                    "目的：下发功能配置、获取在线状态以驱动群功能。",
                    "方式：由你自行接入的协议端与本服务对接，数据流向以你的配置为准；不涉及对外出售。"
                )
            ),
            PolicySection(
                heading = "邮件 SMTP 服务",
                paragraphs = listOf(
                    "共享内容：收件邮箱地址与邮箱验证码。",
                    "目的：发送邮箱验证、找回密码等安全类邮件。",
                    "方式：仅在验证流程中由服务端经 SMTP 通道发送，不用于营销群发。"
                )
            ),
            PolicySection(
                heading = "服务器托管方",
                paragraphs = listOf(
                    "共享内容：账号、配置与日志等需持久化的数据，存储于固定服务端 https://service.example 所在托管环境。",
                    "目的：提供数据存储、备份与访问能力。",
                    "方式：数据由本服务运营方按最小必要原则管理，托管方仅在提供服务所需范围内接触。"
                )
            ),
            PolicySection(
                heading = "我们不做的事",
                paragraphs = listOf(
                    "本服务不会出售、出租或以交易为目的向第三方提供你的个人信息。",
                    "除上述清单所列情形外，不会将个人信息用于与本服务功能无关的营销、画像或定向推送。",
                    "如清单发生变更，会在本页更新「更新日期」，并可通过 App 内「意见反馈」或管理员公示渠道联系本服务运营方。"
                )
            )
        )
    )
)

/**
 * Entry point for a policy page. docId must exactly equal one of the ids in the document list
 * ("terms", "privacy", "agreement", "pii" or "third_party"). Because the comparison is plain
 * string equality, it is case-sensitive, so "Terms" does not match and leads to the not-found
 * page.
 */
@Composable
fun PolicyScreen(docId: String, onBack: () -> Unit) {
    // firstOrNull scans the list in order and returns the first document whose id matches, or null
    // if none does. If two entries ever shared an id, only the earlier one could be shown.
    val doc = POLICY_DOCS.firstOrNull { it.id == docId }
    // A null result means the id is unknown. The early return stops the rest of the function from
    // running, and it lets Kotlin smart-cast doc to non-null for every line below.
    if (doc == null) {
        // The fallback page receives the same onBack, so leaving it behaves the same as leaving a
        // real document.
        PolicyNotFound(docId = docId, onBack = onBack)
        return
    }
    // The scaffold title comes from the matched document. The subtitle interpolates the shared
    // date constant, so every document shows the same update date.
    PageScaffold(
        title = doc.title,
        onBack = onBack,
        subtitle = "更新日期 $POLICY_DATE"
    ) {
        // The overview card comes first and shows the title, dates, section count and summary
        // before any section body.
        PolicyOverviewCard(doc)
        // The 20dp gap separates the overview block from the body heading. The 12dp gaps inside
        // the body are smaller, which visually groups the section cards.
        Spacer(Modifier.height(20.dp))
        // This header repeats the same date constant as the start of applicability, so it always
        // agrees with the subtitle and the overview card.
        SectionTitle(
            title = "文档正文",
            subtitle = "以下内容自 $POLICY_DATE 起适用"
        )
        // This gap sits between the header and the first section card. The loop below adds gaps
        // only between cards, never before the first one.
        Spacer(Modifier.height(12.dp))
        // forEachIndexed supplies a zero-based index, which PolicySectionCard turns into a
        // one-based badge. For "terms", with 9 sections, the indexes run 0..8 and the badges show
        // 1..9.
        doc.sections.forEachIndexed { index, section ->
            PolicySectionCard(index = index, section = section)
            // lastIndex is size minus one, so a spacer follows every card except the last. With 9
            // sections, spacers follow indexes 0..7, giving 8 gaps. With an empty section list,
            // lastIndex is -1 and the loop body never runs.
            if (index < doc.sections.lastIndex) Spacer(Modifier.height(12.dp))
        }
        // The footer group (gap, label, contact card, trailing gap) is appended after the sections
        // whatever the document is.
        Spacer(Modifier.height(20.dp))
        PageSectionLabel(text = "帮助与联系")
        // The contact card takes no parameters, so its wording is identical on every document
        // page.
        PolicyContactCard()
        // The small trailing gap keeps the last card from sitting flush against the bottom of the
        // scaffold content.
        Spacer(Modifier.height(8.dp))
    }
}

// 渐变总览卡：展示文档标题、生效日期与摘要。
@Composable
private fun PolicyOverviewCard(doc: PolicyDoc) {
    // The overview card takes the full width. Its text colours below are fixed white rather than
    // theme colours, so they do not follow the colour scheme.
    GradientCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp)) {
            // Centre alignment keeps the section-count chip vertically centred against the
            // two-line title block.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title column all the width left after the chip. A long
                // title then wraps inside the column instead of pushing the chip out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = doc.title,
                        style = AppTextStyles.titleLarge,
                        color = Color.White
                    )
                    Spacer(Modifier.height(4.dp))
                    // Both labels interpolate the same constant, so the displayed update date and
                    // effective date are always identical. The reduced alpha of 0.78 marks this
                    // line as secondary to the title.
                    Text(
                        text = "更新日期 $POLICY_DATE · 生效日期 $POLICY_DATE",
                        style = AppTextStyles.labelRegular,
                        color = Color.White.copy(alpha = 0.78f)
                    )
                }
                // The chip reports the live section count, so it stays correct when sections are
                // added or removed. For example, "terms" shows 9, "privacy" 8, "agreement" 7,
                // "pii" 10 and "third_party" 6.
                StatusChip(
                    text = "共 ${doc.sections.size} 节",
                    color = Color.White,
                    bordered = true
                )
            }
            // This gap separates the title row from the summary paragraph. The summary uses alpha
            // 0.9, sitting between the full-white title and the dimmer date line.
            Spacer(Modifier.height(14.dp))
            Text(
                text = doc.summary,
                style = AppTextStyles.bodyMedium,
                color = Color.White.copy(alpha = 0.9f)
            )
        }
    }
}

// 一节 = 一张卡：序号 + 标题 + 正文段落
@Composable
private fun PolicySectionCard(index: Int, section: PolicySection) {
    // The theme colours and the extra colour set are read here, in composable scope, because
    // composition locals such as LocalExtraColors can only be read during composition.
    val colors = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The card shows the heading row, a divider and the paragraph column, stacked in that order.
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 26dp square, clipped to the chip shape, holds the section number. It is tinted
            // with the primary colour at 14% alpha so the number, drawn in full primary, stands
            // out against it.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(AppShapes.chip)
                    .background(colors.primary.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                // The caller passes a zero-based index, so adding one makes the first section read
                // 1 rather than 0.
                Text(
                    text = (index + 1).toString(),
                    style = AppTextStyles.labelRegular,
                    color = colors.primary
                )
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the heading fill the width remaining after the badge and the 10dp
            // spacer, so long headings wrap beside the badge.
            Text(
                text = section.heading,
                modifier = Modifier.weight(1f),
                style = AppTextStyles.titleMedium,
                color = colors.onSurface
            )
        }
        Spacer(Modifier.height(12.dp))
        // A 1dp full-width Box filled with the soft outline colour serves as the divider between
        // heading and body. The 12dp spacers on both sides keep the spacing symmetric.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(extra.outlineSoft)
        )
        Spacer(Modifier.height(12.dp))
        // spacedBy inserts space only between children, so three paragraphs get two 10dp gaps and
        // none above the first or below the last.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each paragraph string becomes one Text as-is, with no markup parsing. Line breaks or
            // emphasis would therefore have to be expressed as separate list entries.
            section.paragraphs.forEach { paragraph ->
                Text(
                    text = paragraph,
                    style = AppTextStyles.bodyMedium,
                    color = colors.onSurfaceVariant
                )
            }
        }
    }
}

// 页尾联系卡：引导用户通过意见反馈或管理员公示渠道联系运营方
@Composable
private fun PolicyContactCard() {
    // Only the theme colour scheme is needed here; unlike the section card, this card uses no
    // extra colours.
    val colors = MaterialTheme.colorScheme
    AppCard(modifier = Modifier.fillMaxWidth()) {
        // Top alignment keeps the badge level with the title line when the body text wraps onto
        // several lines; centring would let it drift down.
        Row(verticalAlignment = Alignment.Top) {
            // This badge is slightly larger than the section badge (30dp against 26dp) and uses a
            // lighter 12% primary tint.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(AppShapes.chip)
                    .background(colors.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                // The info mark is a literal "i" drawn as text in the title style, so it needs no
                // icon resource.
                Text(
                    text = "i",
                    style = AppTextStyles.titleMedium,
                    color = colors.primary
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text column take the remaining width after the badge and spacer,
            // so the long body sentence wraps within the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "有疑问或需要行使相关权利？",
                    style = AppTextStyles.titleMedium,
                    color = colors.onSurface
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "可在 App 内通过「意见反馈」提交，或以管理员公示渠道联系本服务运营方。本页内容由本服务运营方负责解释与更新。",
                    style = AppTextStyles.bodyMedium,
                    color = colors.onSurfaceVariant
                )
            }
        }
    }
}

// 未知文档 id 的兜底页
@Composable
private fun PolicyNotFound(docId: String, onBack: () -> Unit) {
    // Only the muted text colour is taken from the extra colour set, for the secondary hint card
    // below.
    val extra = LocalExtraColors.current
    // The fallback page uses its own scaffold with a fixed title and subtitle, and is shown
    // instead of any document content. Its back action is the caller's onBack.
    PageScaffold(
        title = "文档不存在",
        onBack = onBack,
        subtitle = "无法找到该文档"
    ) {
        AppCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The requested id is echoed inside quotes so the reader can see exactly which
                // value failed to match.
                Text(
                    text = "文档 \"$docId\" 不存在或已被移除",
                    style = AppTextStyles.bodyMedium
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The button calls the same onBack as the scaffold's back action, so both leave the
            // page the same way.
            TextButton(onClick = onBack) { Text("返回上一页") }
        }
        Spacer(Modifier.height(12.dp))
        // A second card carries a muted hint, separated from the first by a 12dp gap, and is drawn
        // in the muted text colour.
        AppCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "可返回上一页重新选择要查看的文档。",
                style = AppTextStyles.bodyMedium,
                color = extra.textMuted
            )
        }
    }
}
