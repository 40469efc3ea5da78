/*
 * Starts the app as the tests do, then prints the current operator and every visible text of the
 * main content. Once the token has reached the stub server, it prints that server's log too.
 */
package uz.ecma.ussdc011

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start under Robolectric, its host here: `mvn -q test -Dtest=Launch` prints the first screen. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    /**
     * Walks the tree depth-first. A hidden group drops its whole subtree, and buttons count
     * because Button extends TextView.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val activity = Stub.start()
        println("Main operator: " + activity.currentOperator.operator.name)
        println(texts(activity.findViewById<DrawerLayout>(R.id.drawer_layout).getChildAt(0)).joinToString("\n"))
        // Waits for the token line so that the printed log includes it.
        waitFor { Stub.log.readText().contains("token:") }
        print("Stub server: " + Stub.log.readText())
    }
}
