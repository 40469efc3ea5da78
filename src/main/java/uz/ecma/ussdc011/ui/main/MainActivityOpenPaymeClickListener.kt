package uz.ecma.ussdc011.ui.main

import android.content.Intent
import android.net.Uri
import android.view.View

/** Opens the Payme app when it is installed, else its page in the app store. */
class MainActivityOpenPaymeClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val packageManager = activity.packageManager
        val intent = if (activity.isPackageInstalled(PAYME, packageManager)) {
            packageManager.getLaunchIntentForPackage(PAYME)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PAYME"))
        }
        activity.startActivity(intent)
    }

    companion object {
        const val PAYME = "uz.dida.payme"
    }
}
