package uz.ecma.ussdc011.ui.main

import android.view.MenuItem
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import uz.ecma.ussdc011.R

/**
 * The drawer's items. Each but home has the id of the bar view that opens the same screen, so a
 * tap goes through that view's rules.
 */
class NavigationViewItemSelectedListener(private val activity: MainActivity) :
    NavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.navigation_home) {
            activity.controller.popBackStack(R.id.navigation_home, false)
        } else {
            activity.findViewById<View>(item.itemId).performClick()
        }
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        return true
    }
}
