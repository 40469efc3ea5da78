/*
 * Hosts the app's single main screen: a navigation host, a toolbar with a side drawer, and
 * shortcut buttons that open screens or dial operator USSD codes. onCreated sets the locale, asks
 * for phone permissions, shows a progress overlay, registers a local "update" receiver, sends a
 * push token, and wires every click listener. A destination listener on the NavController switches
 * the toolbar between drawer mode and back-arrow mode as screens change. The progress overlay
 * stays up until changeUI is called with the chosen operator's colour and logo. Several actions
 * need currentOperator to hold an operator, and infoMenu must be set by onCreateOptionsMenu before
 * destinations change.
 */
package uz.ecma.ussdc011.ui.main

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import java.util.Locale
import javax.inject.Inject
import uz.ecma.data.local.SimCards
import uz.ecma.domain.models.Menu
import uz.ecma.domain.models.Operator
import uz.ecma.domain.models.TokenBody
import uz.ecma.domain.models.enams.Language
import uz.ecma.domain.repository.CurrentOperator
import uz.ecma.ussdc011.R
import uz.ecma.ussdc011.ui.base.BaseActivity
import uz.ecma.ussdc011.util.RunUssd
import uz.ecma.ussdc011.util.hide
import uz.ecma.ussdc011.viewmodles.ViewModelProvideFactory

class MainActivity : BaseActivity(R.layout.activity_main) {
    /**
     * Created in onCreated from providerFactory; the receiver, the token callback and the button
     * handlers all call into it afterwards.
     */
    lateinit var mainActivityViewModel: MainActivityViewModel
    lateinit var controller: NavController

    /**
     * Besides holding titles, the toolbar switches its navigation icon and click action between
     * opening the drawer and going back.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var navView: NavigationView
    private lateinit var drawerLayout: DrawerLayout
    /**
     * Assigned in onCreateOptionsMenu; setNavClick, goneToolbarIcons and the destination listener
     * touch it, so it must be set before they run.
     */
    private lateinit var infoMenu: MenuItem
    private var isClickStatistic = false

    @Inject
    lateinit var language: Language

    @Inject
    lateinit var providerFactory: ViewModelProvideFactory

    @Inject
    lateinit var currentOperator: CurrentOperator

    @Inject
    lateinit var simCards: SimCards

    @Inject
    lateinit var listColor: List<Int>

    @Inject
    lateinit var opImage: List<Bitmap>

    /**
     * Replaced by a fresh copy on every emission of the view model's menu list; the Telegram
     * button reads only its first element.
     */
    var menuList = ArrayList<Menu>()

    /**
     * Steps run in a set order: the locale is applied first so resources read later use it, and
     * the view model is created before observers and click handlers that use it.
     */
    override fun onCreated(savedInstanceState: Bundle?) {
        setLocale()
        requestPermissions()
        showProgress()
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("update"))
        getFirebaseToken()
        mainActivityViewModel = ViewModelProvider(this, providerFactory).get(MainActivityViewModel::class.java)

        // Until the first emission arrives, menuList is empty.
        mainActivityViewModel.getMenuList().observe(this, {
            menuList = ArrayList(it)
        })
        controller = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Filter and news open only after an operator is chosen; otherwise the tap does nothing.
        findViewById<ImageView>(R.id.filter).setOnClickListener {
            if (checkCurrentOperator()) {
                controller.navigate(
                    R.id.filterTariffScreen)
            }
        }
        findViewById<ImageView>(R.id.news).setOnClickListener {
            if (checkCurrentOperator()) {
                controller.navigate(R.id.newsAndStockScreen)
            }
        }
        findViewById<ImageView>(R.id.open_payme).setOnClickListener(
            MainActivityOpenPaymeClickListener(
                this
            )
        )

        // Shares a store link built from this app's own package name through the system chooser.
        findViewById<ImageView>(R.id.share).setOnClickListener {
            ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setChooserTitle(resources.getString(R.string.ulashish))
                .setText("http://play.google.com/store/apps/details?id=$packageName")
                .startChooser()
        }

        // If menuList is still empty, get(0) throws; that, or a URI no app can open, lands in the
        // catch and nothing is shown.
        findViewById<ImageView>(R.id.telegram).setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(menuList.get(0).botUrl)
                startActivity(intent)
            } catch (e: Exception) {

            }
        }

        findViewById<ConstraintLayout>(R.id.internetBtn).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23+ the USSD is sent through the slot of the matching SIM, and the user
                // is told if that SIM is absent or no operator is selected yet. Older versions
                // dial without choosing a slot.
                if (checkCurrentOperator() && mainActivityViewModel.getSimCards().isHave(currentOperator.getOperator()?.name!!)) {
                    // The slot number comes from the SIM whose operator name matches the current
                    // operator.
                    RunUssd.newCall(
                        this, currentOperator.getOperator()?.networkUssd,
                        mainActivityViewModel.getSimCards().getSlotNumber(currentOperator.getOperator()?.name!!)
                    )
                } else Toast.makeText(
                    this, "Sizning telefoningizda ${currentOperator.getOperator()?.name} sim kartasi mavjud emas",
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else RunUssd.call(this, currentOperator.getOperator()?.networkUssd)
        }

        // Works like the internet button, but dials the operator's balance USSD instead.
        findViewById<ConstraintLayout>(R.id.balansBtn).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkCurrentOperator() && mainActivityViewModel.getSimCards().isHave(currentOperator.getOperator()?.name!!)) {
                    RunUssd.newCall(
                        this, currentOperator.getOperator()?.balansUssd,
                        mainActivityViewModel.getSimCards().getSlotNumber(currentOperator.getOperator()?.name!!)
                    )
                } else Toast.makeText(
                    this, "Sizning telefoningizda ${currentOperator.getOperator()?.name} sim kartasi mavjud emas",
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else RunUssd.call(this, currentOperator.getOperator()?.balansUssd)
        }

        findViewById<ConstraintLayout>(R.id.cabinetBtn).setOnClickListener {
            controller.navigate(R.id.contactScreen)
        }

        findViewById<ConstraintLayout>(R.id.settingsMain).setOnClickListener {
            // The main panel stays hidden until changeUI calls showMainPanel().
            findViewById<ConstraintLayout>(R.id.constraintMain01).hide()
            controller.navigate(R.id.languageScreen2)
        }

        findViewById<ConstraintLayout>(R.id.homeBtn).setOnClickListener {
            // Pops only one back-stack entry, so from a deeper screen the user moves back one
            // level, not straight home.
            if (controller.currentDestination!!.id != R.id.navigation_home) {
                controller.popBackStack()
            }
        }

        toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        supportActionBar!!.apply {
            this.setHomeAsUpIndicator(R.drawable.bars)
            this.title = ""
            this.setDisplayHomeAsUpEnabled(true)
        }

        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.navigationViewMain)
        // The drawer menu is inflated here, not from the layout, before the item listener is
        // attached.
        findViewById<NavigationView>(R.id.navigationViewMain).inflateMenu(R.menu.nav_view_menu)
        findViewById<NavigationView>(R.id.navigationViewMain).setNavigationItemSelectedListener(
            NavigationViewItemSelectedListener(
                this
            )
        )
        // The navigation icon and click action set here replace the home-as-up indicator set just
        // above; setNavClick later switches the icon to bars.
        toolbar.apply {
            this.setNavigationIcon(R.drawable.ic_group_3)
            this.title = ""
            this.setNavigationOnClickListener { drawerLayout.openDrawer(Gravity.START) }
        }

        // goneToolbarIcons always hides infoMenu, so the branches below run after it and show
        // infoMenu again only for the listed info screens.
        controller.addOnDestinationChangedListener(NavController.OnDestinationChangedListener { nc, nd, _ ->
            if (nd.id == R.id.navigation_home) {
                setNavClick()
            } else {
                goneToolbarIcons()
            }
            // The language screen runs without a toolbar; leaving it makes the toolbar visible
            // again.
            if (nd.id == R.id.languageScreen2) {
                toolbar.visibility = View.GONE
            } else if (toolbar.visibility != View.VISIBLE) toolbar.visibility = View.VISIBLE

            if (nd.id == R.id.internetScreen) {
                infoMenu.isVisible = true
            } else if (nd.id == R.id.serviceCategoryScreen) {
                infoMenu.isVisible = true
            } else if (nd.id == R.id.smsPackagesScreen) {
                infoMenu.isVisible = true
            } else if (nd.id == R.id.daqiqaCategoryScreen) {
                infoMenu.isVisible = true
            } else if (nd.id == R.id.daqiqaCategoryScreen) {
                infoMenu.isVisible = true
            } else if (nd.id == R.id.tariffItemScreen) {
                infoMenu.isVisible = true
            }
        })

        // menu_back is tinted white here, while changeUI tints menu_list with the operator colour.
        val drawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.c11_items_uzmobile)!!)
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.white))
        findViewById<ConstraintLayout>(R.id.menu_back).background = drawable
    }

    /**
     * Fires on the local "update" action registered in onCreated; only an intent whose
     * "update_table" extra is true triggers updateDBA, and a missing extra counts as false.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.getBooleanExtra("update_table", false)) {
                mainActivityViewModel.updateDBA()
            }
        }
    }

    /**
     * Maps the injected language to a locale code: RUS gives ru, ENGLISH gives en, and any other
     * value gives uz. The default locale and the resources' configuration are both updated.
     */
    private fun setLocale() {
        val lang = if (language.name == "RUS") {
            "ru"
        } else if (language.name == "ENGLISH") "en" else "uz"
        val locale = Locale(lang)
        Locale.setDefault(locale)
        @Suppress("DEPRECATION") val config = resources.configuration
        config.locale = locale
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    private fun showMainPanel() {
        findViewById<ConstraintLayout>(R.id.constraintMain01).visibility = View.VISIBLE
    }

    /**
     * menu_list visibility serves as the mode flag: only when it is hidden is drawer mode
     * restored, so repeated home visits do not rebind the listener.
     */
    fun setNavClick() {
        if (findViewById<ConstraintLayout>(R.id.menu_list).visibility != View.VISIBLE) {
            toolbar.setNavigationIcon(R.drawable.bars)
            toolbar.title = ""
            toolbar.setNavigationOnClickListener { drawerLayout.openDrawer(Gravity.START) }
            findViewById<ConstraintLayout>(R.id.menu_list).visibility = View.VISIBLE
            infoMenu.isVisible = false
        }
    }

    /**
     * Switches to back-arrow mode only once, when menu_list is still visible, and hides infoMenu
     * every time.
     */
    fun goneToolbarIcons() {
        if (findViewById<ConstraintLayout>(R.id.menu_list).visibility == View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                toolbar.navigationIcon = resources.getDrawable(R.drawable.ic_arrow_back_black_24dp, theme)
            else
                toolbar.navigationIcon = resources.getDrawable(R.drawable.ic_arrow_back_black_24dp)
            toolbar.setNavigationOnClickListener {
                onBackPressed()
            }
            findViewById<ConstraintLayout>(R.id.menu_list).visibility = View.GONE
        }
        infoMenu.isVisible = false
    }

    fun setToolbarName(title: Int) {
        toolbar.setTitle(title)
    }

    /**
     * Called once the operator is known: it ends the progress overlay, shows the main panel, and
     * tints the drawer header and menu_list with operatorColor.
     */
    fun changeUI(operatorColor: Int, operator: Operator) {
        showMainPanel()
        hideProgress()
        val headerView = navView.getHeaderView(0)
        val imageViewHeader = headerView.findViewById<ImageView>(R.id.imageViewHeader)
        val operatorLogo = headerView.findViewById<ImageView>(R.id.operator_logo)
        val layoutInHead = headerView.findViewById<LinearLayout>(R.id.layoutInHead)
        val textOperatorHead = headerView.findViewById<TextView>(R.id.textOperatorHead)

        val drawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ellipse_head_in)!!)
        DrawableCompat.setTint(drawable, operatorColor)

        imageViewHeader.setBackgroundColor(operatorColor)
        layoutInHead.background = drawable
        // Operator ids are treated as 1-based: id 1 takes opImage[0], id 2 takes opImage[1].
        operatorLogo.setImageBitmap(opImage[operator.id!! - 1])

        val drawable2 = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.c11_items_uzmobile)!!)
        DrawableCompat.setTint(drawable2, operatorColor)
        findViewById<ConstraintLayout>(R.id.menu_list).background = drawable2
        textOperatorHead.text = operator.name
    }

    /**
     * Asks only for the permissions not yet granted, in one request with code 1; if both are held,
     * nothing is requested.
     */
    private fun requestPermissions() {
        val permissions = ArrayList<String>()
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) permissions.add(Manifest.permission.READ_PHONE_STATE)
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) permissions.add(Manifest.permission.CALL_PHONE)
        if (permissions.size != 0)
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 1)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. That is READ_PHONE_STATE when it was missing; if only
        // CALL_PHONE was requested, it is CALL_PHONE.
        if (requestCode == 1 && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                simCards.listCard(this)
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false.
     */
    internal fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Finds and hides the info item so it stays hidden until a matching destination shows it.
     */
    override fun onCreateOptionsMenu(menu: android.view.Menu?): Boolean {
        menuInflater.inflate(R.menu.info_menu, menu)

        if (menu != null) {
            infoMenu = menu.findItem(R.id.info_menu)
            infoMenu.isVisible = false
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * A tap on the info item is passed on as clickInfo(true). Returning false leaves the event
     * unconsumed, so normal menu handling still continues.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.info_menu) {
            mainActivityViewModel.clickInfo(true)
        }
        return false
    }

    /**
     * Hides both the spinner and the covering image view; showProgress shows them together.
     */
    fun hideProgress() {
        findViewById<ProgressBar>(R.id.progress_home).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.hide_screen_view).visibility = View.GONE
    }

    fun showProgress() {
        findViewById<ProgressBar>(R.id.progress_home).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.hide_screen_view).visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreated so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }

    /**
     * A null operator means none is chosen yet; several buttons check this first.
     */
    fun checkCurrentOperator(): Boolean {
        return currentOperator.getOperator() != null
    }

    /**
     * Runs only when a network is reported. In the callback, a successful task with a result gives
     * its token, and a failed task falls back to the synchronous token getter. A successful task
     * with a null result leaves token empty, so the fallback value below is used. Either way, one
     * TokenBody is sent.
     */
    private fun getFirebaseToken() {
        if (isNetworkConnected()) {
            var token = ""

            val firebaseInstanceId = FirebaseInstanceId.getInstance()
            firebaseInstanceId.instanceId.addOnCompleteListener(
                OnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null) {
                        token = task.result!!.token
                    } else if (!task.isSuccessful) {
                        token = FirebaseInstanceId.getInstance().token!!
                    }
                    // Fallback value sent when no token could be obtained
                    if (token == "") token = "AGsuy134DJt78gIWikas5a162u3ryweyr8923rkjdfie"
                    mainActivityViewModel.sendToken(TokenBody(token))
                }
            )
        }
    }

    /**
     * Any non-null active network counts as connected; its connected state is not checked further.
     */
    private fun isNetworkConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo != null
    }
}
