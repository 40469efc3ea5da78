/*
 * Checks MainActivity as started by Stub.start under Robolectric. It covers start-up permissions
 * and token upload, the saved locale, buttons that need a current operator, external intents, USSD
 * dialling per SIM, navigation, the update broadcast and SIM reading after a grant. Started
 * intents are taken from the shadow one at a time, so each assertion sees only the next launch.
 */
package uz.ecma.ussdc011

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startAsksPermissionsShowsHomeSendsTokenAndLoadsMenu() {
        val activity = Stub.start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.constraintMain01).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.hide_screen_view).visibility)
        // Compared as a list, so both permissions must be asked in one request and in this order.
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        waitFor { activity.menuList.isNotEmpty() }
        // The stub's log must record the exact token that Firebase issued.
        val token = FirebaseInstanceId.getInstance().token!!
        waitFor { Stub.log.readText().contains("token: $token") }
    }

    @Test
    fun savedLanguageSetsTheLocale() {
        // Saved before start, because the Language singleton reads the settings only when first
        // provided.
        saveLanguage("RUS")
        val activity = Stub.start()
        activity.click(R.id.share)
        // The chooser title is expected in Russian once RUS is saved.
        assertEquals("Поделиться", shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TITLE))
    }

    @Test
    fun filterAndNewsOpenOnlyWithAnOperator() {
        val activity = Stub.start()
        val operator = activity.currentOperator.operator
        // With no current operator, both taps are expected to be ignored and leave home showing.
        activity.currentOperator.operator = null
        activity.click(R.id.filter)
        activity.click(R.id.news)
        assertEquals(R.id.navigation_home, activity.destination())
        activity.currentOperator.operator = operator
        activity.click(R.id.filter)
        assertEquals(R.id.filterTariffScreen, activity.destination())
        activity.click(R.id.news)
        assertEquals(R.id.newsAndStockScreen, activity.destination())
    }

    @Test
    fun paymeOpensTheAppWhenInstalledElseTheStore() {
        val activity = Stub.start()
        // Nothing is installed yet, so the intent is expected to point at the app's store page.
        activity.click(R.id.open_payme)
        assertEquals("market://details?id=uz.dida.payme", shadowOf(activity).nextStartedActivity.dataString)
        val payme = ComponentName("uz.dida.payme", "uz.dida.payme.Main")
        val pm = shadowOf(activity.packageManager)
        // getLaunchIntentForPackage needs an activity of the package with a MAIN filter in the
        // LAUNCHER category, so installing the package alone is not enough.
        pm.installPackage(PackageInfo().apply { packageName = payme.packageName })
        pm.addActivityIfNotPresent(payme)
        pm.addIntentFilterForActivity(payme, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.click(R.id.open_payme)
        assertEquals(payme, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun shareOffersTheStoreLink() {
        val activity = Stub.start()
        activity.click(R.id.share)
        val chooser = shadowOf(activity).nextStartedActivity
        // The send intent sits inside a chooser, so the link is read from its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("http://play.google.com/store/apps/details?id=uz.ecma.ussdc011",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun telegramOpensTheBotOfTheMenuAndNothingWithoutMenu() {
        val activity = Stub.start()
        // The bot link comes from the loaded menu, so the click waits for the menu first.
        waitFor { activity.menuList.isNotEmpty() }
        activity.click(R.id.telegram)
        assertEquals("https://t.me/ussd_bot", shadowOf(activity).nextStartedActivity.dataString)
        activity.menuList.clear()
        activity.click(R.id.telegram)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun internetAndBalanceDialThroughTheOperatorsSim() {
        // Given before start, since the SimCards singleton reads the SIMs once, when it is
        // created.
        sims("Ucell", "Beeline")
        val activity = Stub.start()
        activity.click(R.id.internetBtn)
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // Uri.encode turns # into %23; a bare # in a tel: URI would start a fragment.
        assertEquals("tel:*102%23", call.dataString)
        // The top operator matches the second carrier given to sims, so the call is expected to
        // carry the phone account with id slot1.
        assertEquals("slot1", call.getParcelableExtra<android.telecom.PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)!!.id)
        activity.click(R.id.balansBtn)
        assertEquals("tel:*100%23", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun ussdWithoutTheOperatorsSimShowsAToast() {
        // The only SIM belongs to another carrier, so isHave fails for the top operator's name,
        // and a toast appears instead of a call.
        sims("Ucell")
        val activity = Stub.start()
        activity.click(R.id.balansBtn)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Sizning telefoningizda Beeline sim kartasi mavjud emas", ShadowToast.getTextOfLatestToast())
        activity.currentOperator.operator = null
        activity.click(R.id.internetBtn)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Clearing the operator also blocks dialling, which gives a second toast.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun cabinetAndSettingsOpenTheirScreens() {
        val activity = Stub.start()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        activity.click(R.id.settingsMain)
        assertEquals(R.id.languageScreen2, activity.destination())
        // The language screen is expected to hide the home layout and the toolbar, and the contact
        // screen to bring the toolbar back.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.constraintMain01).visibility)
        assertEquals(View.GONE, toolbar.visibility)
        activity.click(R.id.cabinetBtn)
        assertEquals(R.id.contactScreen, activity.destination())
        assertEquals(View.VISIBLE, toolbar.visibility)
    }

    @Test
    fun homePopsOneLevelAndNothingOnHome() {
        val activity = Stub.start()
        // On home, the home button pops nothing. After network and then cabinet, it goes back one
        // level to the internet screen.
        activity.click(R.id.homeBtn)
        assertEquals(R.id.navigation_home, activity.destination())
        activity.click(R.id.network_btn)
        activity.click(R.id.cabinetBtn)
        activity.click(R.id.homeBtn)
        assertEquals(R.id.internetScreen, activity.destination())
    }

    @Test
    fun toolbarFollowsTheDestinationAndInfoCallsClickInfo() {
        val activity = Stub.start()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val menuList = activity.findViewById<View>(R.id.menu_list)
        val info = toolbar.menu.findItem(R.id.info_menu)
        activity.click(R.id.network_btn)
        // Off home, the menu list hides, the back arrow replaces the bars icon and the info item
        // shows.
        assertEquals(View.GONE, menuList.visibility)
        assertEquals(R.drawable.ic_arrow_back_black_24dp, shadowOf(toolbar.navigationIcon).createdFromResId)
        assertTrue(info.isVisible)
        shadowOf(activity).clickMenuItem(R.id.info_menu)
        // Selecting info is expected to call clickInfo(true) on the activity's ViewModel.
        assertEquals(true, activity.mainActivityViewModel.info.value)
        activity.click(R.id.cabinetBtn)
        assertFalse(info.isVisible)
        // Back on home, the bars icon and the menu list return, and info hides again.
        activity.controller.popBackStack(R.id.navigation_home, false)
        assertEquals(View.VISIBLE, menuList.visibility)
        assertFalse(info.isVisible)
        assertEquals(R.drawable.bars, shadowOf(toolbar.navigationIcon).createdFromResId)
    }

    @Test
    fun drawerOpensAndItsItemsNavigate() {
        val activity = Stub.start()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        // computeScroll advances the drawer's settle animation, so polling can see the drawer
        // fully open.
        waitFor { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.START) }
        val menu = activity.findViewById<NavigationView>(R.id.navigationViewMain).menu
        // NavigationViewItemSelectedListener forwards the cabinet id to the bar view's click, so
        // the contact screen opens and the drawer closes.
        menu.performIdentifierAction(R.id.cabinetBtn, 0)
        assertEquals(R.id.contactScreen, activity.destination())
        waitFor { drawer.computeScroll(); !drawer.isDrawerOpen(Gravity.START) }
        menu.performIdentifierAction(R.id.navigation_home, 0)
        assertEquals(R.id.navigation_home, activity.destination())
    }

    @Test
    fun updateBroadcastReloadsOnlyWithUpdateTable() {
        val activity = Stub.start()
        val menu = activity.mainActivityViewModel.getMenuList()
        waitFor { menu.value != null }
        val loaded = menu.value
        val broadcasts = LocalBroadcastManager.getInstance(activity)
        // sendBroadcastSync delivers on this thread; without update_table, no reload should
        // follow.
        broadcasts.sendBroadcastSync(Intent("update"))
        // The pause leaves time for a reload, if one had started, to land before the identity
        // check.
        Thread.sleep(300)
        waitFor { true }
        // Each response sets a new list object, so identity tells whether a reload happened.
        assertSame(loaded, menu.value)
        broadcasts.sendBroadcastSync(Intent("update").putExtra("update_table", true))
        waitFor { menu.value !== loaded }
    }

    @Test
    fun grantedPermissionReadsTheSimCards() {
        val activity = Stub.start()
        // The SIMs appear after the SimCards singleton was built, so it is expected not to see
        // them until the grant below.
        sims("Beeline")
        assertFalse(activity.simCards.isHave("Beeline"))
        // A granted READ_PHONE_STATE result is expected to read the SIMs again.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.simCards.isHave("Beeline"))
    }
}
