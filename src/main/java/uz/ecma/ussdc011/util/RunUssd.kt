package uz.ecma.ussdc011.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telecom.TelecomManager

/** Dials USSD codes; the caller holds CALL_PHONE. */
object RunUssd {
    fun call(context: Context, ussd: String?) = context.startActivity(intent(ussd))

    /** Dials through the phone account of the SIM in [slot]. */
    fun newCall(context: Context, ussd: String?, slot: Int) {
        val accounts = context.getSystemService(TelecomManager::class.java).callCapablePhoneAccounts
        context.startActivity(intent(ussd).putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accounts.getOrNull(slot)))
    }

    private fun intent(ussd: String?) = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(ussd)))
}
