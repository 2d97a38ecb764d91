// The README's start command: the host's part of starting the app here. It starts the relay
// stand-in in-process, points Prefs.server at it, builds MainActivity through Robolectric (so App
// runs first), runs the main looper for a few seconds and prints the texts the screen shows.
package relay

import com.syraren.app.MainActivity
import com.syraren.app.Prefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        val relay = Relay().start()
        Prefs.server = relay.url
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.run(3000)
        println("---- the screen, against the relay at ${relay.url} ----")
        Host.texts(screen.get()).forEach(::println)
        relay.shutdown()
    }
}
