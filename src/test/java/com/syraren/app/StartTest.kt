/*
 * Starts the app against a fresh relay and checks that it runs under App and opens on the join
 * screen, with the relay's URL shown in the server field.
 */
package com.syraren.app

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import relay.Host

class StartTest : RelayTest() {
    @Test fun startsOnTheJoinScreen() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val a = main().get()
        val s = screen(a)
        assertTrue(s, "加入家人的家庭" in s && "建立新家庭" in s)
        assertEquals(relay.url, Host.find(a, relay.url).text.toString())
    }
}
