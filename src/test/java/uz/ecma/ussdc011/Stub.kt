package uz.ecma.ussdc011

import android.Manifest
import android.content.ComponentName
import android.os.Looper
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.view.View
import java.io.File
import java.net.Socket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import uz.ecma.ussdc011.ui.main.MainActivity

/** Starts the stub server once for the test run, on the port that the app's server_url names. */
object Stub {
    val log = File("target/stub-server.log")

    init {
        val server = ProcessBuilder("python3", "stubs/server.py").redirectErrorStream(true)
            .redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        waitFor { runCatching { Socket("localhost", 8011).close() }.isSuccess }
    }

    fun url(): String = RuntimeEnvironment.getApplication().getString(R.string.server_url)

    /** Starts the app at MainActivity and waits until the home screen has its main operator. */
    fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.findViewById<View>(R.id.progress_home).visibility == View.GONE }
        shadowOf(activity).clearNextStartedActivities()
        return activity
    }
}

/** Runs the main looper until [done] holds, as the phone would while the server answers. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Puts SIM cards of these carriers into slots 0, 1, ..., each with its phone account, and lets the app read them. */
fun sims(vararg carriers: String) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    shadowOf(app.getSystemService(SubscriptionManager::class.java)!!).setActiveSubscriptionInfos(
        *carriers.mapIndexed { slot, name ->
            SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setCarrierName(name).setSimSlotIndex(slot).buildSubscriptionInfo()
        }.toTypedArray()
    )
    carriers.indices.forEach {
        val handle = PhoneAccountHandle(ComponentName("android", "sim"), "slot$it")
        app.getSystemService(TelecomManager::class.java).registerPhoneAccount(
            PhoneAccount.builder(handle, "slot$it").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build()
        )
    }
}

fun saveLanguage(name: String) = RuntimeEnvironment.getApplication()
    .getSharedPreferences("settings", 0).edit().putString("language", name).commit()

fun MainActivity.destination() = controller.currentDestination!!.id

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

/** The screen that the NavController shows now. */
fun <T> MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
    .childFragmentManager.primaryNavigationFragment as T

fun color(id: Int) = RuntimeEnvironment.getApplication().getColor(id)
