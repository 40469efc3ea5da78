/*
 * Drives a RecyclerView through ListAdapter. Lists given to submitList are diffed with Diff, so
 * only changed rows are rebound, and each bind fills a Holder's cached views from the tariff at
 * that position.
 */
package uz.ecma.ussdc011.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import uz.ecma.domain.models.Tariff
import uz.ecma.domain.models.enams.Language
import uz.ecma.ussdc011.R

/** Rows of tariffs, each its name and price in [language] and [color]; a tap hands the tariff to [onClick]. */
class TariffPlansAdapter(
    private val context: Context,
    private val color: Int,
    private val language: Language,
    private val onClick: (Tariff) -> Unit
) : ListAdapter<Tariff, TariffPlansAdapter.Holder>(Diff) {
    /**
     * Looks up the two text views once per inflated row rather than on every bind.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val price: TextView = view.findViewById(R.id.price)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_tariff, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val tariff = getItem(position)
        holder.name.text = tariff.nameByLang(language)
        holder.name.setTextColor(color)
        holder.price.text = context.getString(R.string.price, tariff.price)
        // Set on every bind so that a recycled row reports the tariff it now shows, not an earlier
        // one.
        holder.itemView.setOnClickListener { onClick(tariff) }
    }

    object Diff : DiffUtil.ItemCallback<Tariff>() {
        /**
         * Rows match by id, so a tariff whose price changes under the same id updates in place;
         * two null ids count as the same item.
         */
        override fun areItemsTheSame(oldItem: Tariff, newItem: Tariff) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Tariff, newItem: Tariff) = oldItem == newItem
    }
}
