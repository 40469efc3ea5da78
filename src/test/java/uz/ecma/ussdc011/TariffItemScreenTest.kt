/*
 * Robolectric tests for the tariff detail screen. Each test gets the app from Stub.start, which
 * first brings up the stub server, then navigates the NavController to tariffItemScreen with a
 * bundle describing one tariff, and runs the looper until the screen's views exist. The checks
 * cover the shown text and colour, the dial button's call intent or toast depending on the SIMs
 * set up with sims, the list of same-price tariffs, and the info menu dialog.
 */
package uz.ecma.ussdc011

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uz.ecma.ussdc011.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class TariffItemScreenTest {
    /** Opens the first tariff of the stub server's data, as a tariff list would. */
    private fun open(tel: String = "*110*1#"): MainActivity {
        val activity = Stub.start()
        // The bundle holds the screen's arguments; tel defaults to a USSD code, and passing "-"
        // stands for a tariff with no code to dial.
        activity.controller.navigate(R.id.tariffItemScreen, bundleOf("id" to 1, "price" to 50000, "img" to "t1.png",
            "desc" to "5 GB internet", "batafsil" to "Oyiga 5 GB", "title" to "Start", "tel" to tel))
        // Navigation creates the fragment on the main looper, so the title view appears only after
        // the looper runs.
        waitFor { activity.findViewById<View>(R.id.title) != null }
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun tariffIsShown() {
        val activity = open()
        assertEquals("Start", activity.text(R.id.title))
        assertEquals(color(R.color.operator1), activity.findViewById<TextView>(R.id.title).currentTextColor)
        assertEquals("5 GB internet", activity.text(R.id.desc))
        assertEquals("Tarif rejalari", activity.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun dialButtonDialsThroughTheOperatorsSim() {
        sims("Beeline")
        val activity = open()
        activity.click(R.id.btn)
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The '#' of the code is percent-encoded as %23 in the URI, since a bare '#' would start a
        // fragment.
        assertEquals("tel:*110*1%23", call.dataString)
    }

    @Test
    fun dialButtonToastsWithoutTheSimAndHidesForDash() {
        val activity = open()
        activity.click(R.id.btn)
        // With no SIM set up, no call activity starts and only the toast appears.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Sizning telefoningizda Beeline sim kartasi mavjud emas", ShadowToast.getTextOfLatestToast())
        val dash = open("-")
        // A tel of "-" hides the dial button; tapping a listed tariff makes it visible again, so
        // visibility follows the shown tariff.
        assertEquals(View.GONE, dash.findViewById<View>(R.id.btn).visibility)
        val list = dash.findViewById<RecyclerView>(R.id.same_tariff_list)
        waitFor { list.childCount == 2 }
        list.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.btn).visibility)
    }

    @Test
    fun samePriceTariffsListedAndOneOpensOnTap() {
        val activity = open()
        val list = activity.findViewById<RecyclerView>(R.id.same_tariff_list)
        waitFor { list.childCount == 2 }
        assertEquals(listOf("Oson", "Arzon"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text })
        val scroll = activity.findViewById<NestedScrollView>(R.id.scroll_view)
        // Scrolling first lets the next checks prove that opening a listed tariff resets the
        // scroll to the top.
        scroll.scrollTo(0, 100)
        list.getChildAt(0).performClick()
        assertEquals("Oson", activity.text(R.id.title))
        assertEquals(0, scroll.scrollY)
        // After the tap, the tapped tariff takes the slot of the one that was open before, which
        // is Start here.
        waitFor { list.getChildAt(0).findViewById<TextView>(R.id.name).text == "Start" }
        assertEquals(listOf("Start", "Arzon"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text })
    }

    @Test
    fun infoItemShowsTheDetails() {
        val activity = open()
        shadowOf(activity).clickMenuItem(R.id.info_menu)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Oyiga 5 GB", dialog.findViewById<TextView>(android.R.id.message)!!.text)
    }
}
