package com.syraren.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import relay.Host

class FamilyTest : RelayTest() {

    @Test fun joinWaitsForApprovalThenPicksWhoItIs() {
        val mom = Device("媽媽")
        val code = mom.create()
        mom.connect()
        mom.post("/family/settings", JSONObject().put("approve", true))
        val a = main().get()

        val codeField = Host.find(a, "邀請碼")
        codeField.text = "000000".takeIf { it != code } ?: "999999"
        click(a, "加入")
        assertTrue(Host.until { "邀請碼不對，或已經過期" in screen(a) })

        codeField.text = code
        click(a, "加入")
        val request = mom.next("join_request")
        assertEquals(Hub.deviceName(), request.getString("device"))
        assertTrue(Host.until { "等家人同意" in screen(a) })
        mom.post("/join/answer", JSONObject().put("ticket", request.getString("ticket")).put("ok", true))
        assertTrue(Host.until { "這支手機是誰的？" in screen(a) })

        click(a, "👨 爸爸")
        click(a, "好了")
        val hello = entry(mom.next("members") { entry(it)?.optString("name") == "爸爸" })!!
        assertEquals("👨", hello.getString("avatar"))
        assertTrue(Host.until { "媽媽" in screen(a) })
    }

    @Test fun createdFamilyApprovesAndDeniesNewPhones() {
        val a = main().get()
        val code = createInApp(a)
        assertEquals("爸爸", Prefs.name)

        click(a, "設定")
        click(a, "新裝置加入要經過同意")
        assertTrue(Host.until { Prefs.approveJoin })
        click(a, "返回")

        val kid = Device("小孩")
        fun ask() = JSONObject(kid.post("/join", JSONObject().put("id", kid.id).put("code", code)
            .put("device", "Kid Phone")).second).getString("pending")
        fun status(ticket: String) = JSONObject(kid.post("/join/status", JSONObject().put("ticket", ticket)).second)

        val first = ask()
        assertTrue(Host.until { "Kid Phone 想加入家庭" in screen(a) })
        click(a, "拒絕")
        assertTrue(Host.until { "declined" == status(first).optString("error") })
        assertFalse("想加入" in screen(a))

        val second = ask()
        assertTrue(Host.until { "Kid Phone 想加入家庭" in screen(a) })
        click(a, "同意")
        assertTrue(Host.until { status(second).optString("token").isNotEmpty() })
        kid.token = status(second).getString("token")
        kid.connect()
        assertTrue(Host.until { "小孩" in screen(a) })
    }

    @Test fun leaveAndDelete() {
        val mom = Device("媽媽")
        val code = mom.create()
        mom.connect()
        val a = main().get()
        Host.find(a, "邀請碼").text = code
        click(a, "加入")
        assertTrue(Host.until { "這支手機是誰的？" in screen(a) })
        click(a, "👧 姊姊")
        click(a, "好了")
        assertTrue(Host.until { Hub.members.any { it.name == "姊姊" } })

        click(a, "設定")
        click(a, "刪除整個家庭")
        assertTrue(Host.until { "只有建立這個家庭的人可以刪除它" in screen(a) })
        assertTrue(Hub.joined)

        click(a, "離開這個家庭")
        assertTrue(Host.until { "建立新家庭" in screen(a) })
        assertFalse(Hub.joined)
        mom.next("members") { it.getJSONArray("list").length() == 1 }

        createInApp(a)
        click(a, "設定")
        click(a, "刪除整個家庭")
        assertTrue(Host.until { "建立新家庭" in screen(a) })
        assertEquals(401, Device("x").apply { token = Prefs.token }.post("/events").first)
    }
}
