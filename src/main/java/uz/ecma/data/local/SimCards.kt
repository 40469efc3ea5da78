/*
 * Maps each active SIM's carrier name to its slot, rebuilt on every listCard call. Lookups match
 * an operator name as a case-insensitive substring of the carrier name.
 */
package uz.ecma.data.local

import android.content.Context
import android.telephony.SubscriptionManager

/** The phone's active SIM cards: carrier name to slot. */
class SimCards {
    private val cards = HashMap<String, Int>()

    fun listCard(context: Context) {
        cards.clear()
        SubscriptionManager.from(context).activeSubscriptionInfoList?.forEach {
            cards[it.carrierName.toString()] = it.simSlotIndex
        }
    }

    fun isHave(operatorName: String) = cards.keys.any { it.contains(operatorName, true) }

    /**
     * Throws NoSuchElementException when no carrier matches, so call isHave first.
     */
    fun getSlotNumber(operatorName: String) = cards.entries.first { it.key.contains(operatorName, true) }.value
}
