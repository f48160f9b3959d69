/*
 * Feeds ApiMappers.parseBoot a boot reply full of null, missing and malformed fields. Each
 * assertion pins the fallback that field is expected to take, so the mapper must build a complete
 * state from partial data without throwing.
 */
package com.landelor.qqbot.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiMappersTest {
    @Test fun bootWithMissingAndNullKeysFallsBackToDefaults() {
        val boot = JSONObject("""{"data": {
            "bots": [{"id": 7, "platform": "official", "nick": null}],
            "groups": [{"no": null, "name": "x"}, {"no": "12345", "name": null, "botId": 9, "expireAt": "abc", "enabled": true}],
            "messages": [null, {"content": "<@1> ", "time": "09"}],
            "settings": {"siteName": null}}, "me": {"user": "u1", "role": null}}""")
        val s = ApiMappers.parseBoot(boot, "", null)
        // The group with a null no is expected to be dropped. The kept group has a null name,
        // which is expected to become a label built from its number.
        assertEquals(listOf("群 12345"), s.groups.map { it.name })
        // botId 9 matches no listed bot (only id 7 exists), and expireAt "abc" is not a time, so
        // both are expected to fall back to fixed labels.
        assertEquals("未绑定", s.groups[0].botName)
        assertEquals("永久授权", s.groups[0].expireDate)
        assertEquals("机器人 7", s.bots[0].name)
        assertTrue(s.bots[0].online)
        // The null entry in messages is expected to be skipped. Content that is only a mention
        // plus a space is expected to count as empty.
        assertEquals("（空消息）", s.messages.single().content)
        assertEquals("09", s.messages.single().time)
        assertEquals("QQ群管后台", s.siteName)
        assertEquals("5.16.0", s.version)
        assertEquals("user", s.me.role)
        assertEquals(1, s.license.activeCount)
        assertEquals(List(7) { "D${it + 1}" }, s.trend.map { it.day })
    }
}
