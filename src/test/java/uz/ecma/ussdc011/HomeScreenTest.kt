/*
 * Checks the home screen of the MainActivity from Stub.start. It covers the first operator on top,
 * the other four in the small slots, swapping on tap, tiles that navigate and the dialog for a
 * failed host lookup. Colours are read from tint lists, the values each view was tinted with.
 */
package uz.ecma.ussdc011

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.MutableLiveData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import uz.ecma.ussdc011.ui.main.MainActivity
import uz.ecma.ussdc011.ui.main.home.HomeScreen

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * The same five colour resources, in the same order, as AppModule's listColor, so index i
     * belongs to operator i+1.
     */
    private val colors = listOf(R.color.operator1, R.color.operator2, R.color.operator3, R.color.operator4, R.color.operator5).map(::color)
    private val slots = listOf(R.id.operator_item1_back, R.id.operator_item2_back, R.id.operator_item3_back, R.id.operator_item4_back)

    private fun MainActivity.tint(id: Int) = findViewById<AppCompatImageView>(id).supportImageTintList!!.defaultColor
    private fun MainActivity.description() = findViewById<AppCompatTextView>(R.id.description).text.toString()

    @Test
    fun operatorsShownWithTheMainOneOnTop() {
        val activity = Stub.start()
        assertEquals(colors[0], activity.findViewById<AppCompatImageView>(R.id.main_operator).supportBackgroundTintList!!.defaultColor)
        assertEquals(colors[0], activity.tint(R.id.network_back))
        assertEquals("Beeline operatori", activity.description())
        // The slots show operators two to five, so they take the colours at index 1 to 4.
        assertEquals(colors.drop(1), slots.map { activity.tint(it) })
        val logo = activity.findViewById<AppCompatImageView>(R.id.operator_item1)
        val bundled = BitmapFactory.decodeResource(activity.resources, R.drawable.operator2)
        // Bitmap.sameAs compares size and pixels, so a freshly decoded copy of the second image
        // matches.
        waitFor { (logo.drawable as? BitmapDrawable)?.bitmap?.sameAs(bundled) == true }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.operator_item1_circle).visibility)
    }

    @Test
    fun tappingASlotSwapsItWithTheMainOperator() {
        val activity = Stub.start()
        // Tapping the first slot is expected to swap it with the top: the second operator moves
        // up, and the slot takes the first operator's colour.
        activity.click(R.id.operator_item1)
        assertEquals("Ucell operatori", activity.description())
        assertEquals("Ucell", activity.currentOperator.operator.name)
        assertEquals(colors[0], activity.tint(R.id.operator_item1_back))
        // The circle of the second slot also counts as a tap. It brings the third operator up, and
        // the slot takes colours[1], the colour of the operator it replaced.
        activity.click(R.id.operator_item2_circle)
        assertEquals("Uzmobile operatori", activity.description())
        assertEquals(colors[1], activity.tint(R.id.operator_item2_back))
        assertEquals(colors[2], activity.tint(R.id.network_icon_back))
    }

    @Test
    fun tilesOpenTheirScreens() {
        val activity = Stub.start()
        mapOf(R.id.network_btn to R.id.internetScreen, R.id.ussd_btn to R.id.ussdCodesScreen,
            R.id.tariff_btn to R.id.tariffPlansScreen, R.id.service_btn to R.id.serviceCategoryScreen,
            R.id.minut_btn to R.id.daqiqaCategoryScreen, R.id.sms_btn to R.id.smsPackagesScreen
        ).forEach { (tile, screen) ->
            activity.click(tile)
            assertEquals(screen, activity.destination())
            activity.controller.popBackStack()
            waitFor { true }
        }
    }

    @Test
    fun onlyAFailedHostLookupShowsTheDialogThatFinishes() {
        val activity = Stub.start()
        // The cast works because HomeViewModel exposes the repository's MutableLiveData, which
        // lets the test post messages without a real failure.
        val error = activity.screen<HomeScreen>().homeViewModel.error as MutableLiveData
        error.value = "timeout"
        assertNull(ShadowDialog.getLatestDialog())
        error.value = "Unable to resolve host \"localhost\": No address associated with hostname"
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog cannot be dismissed, and its positive button must finish the activity.
        assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
    }
}
