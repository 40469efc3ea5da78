/*
 * Shows one tariff taken from the fragment arguments: its image, title and description, a button
 * that dials its USSD code, and a list of other tariffs that the view model fetches by price.
 * onViewCreate binds the views, reads the arguments and picks the operator color, then hands
 * everything to reload, which fills the views and asks for the related list. Tapping an item in
 * that list calls reload again with that item's data, so the screen switches tariffs in place
 * without opening a new fragment. The options menu shows the current batafsil text in a dialog.
 */
package uz.ecma.ussdc011.ui.main.tariff_item

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import javax.inject.Inject
import uz.ecma.domain.models.enams.Language
import uz.ecma.domain.repository.CurrentOperator
import uz.ecma.ussdc011.R
import uz.ecma.ussdc011.ui.adapters.TariffPlansAdapter
import uz.ecma.ussdc011.ui.base.BaseScreen
import uz.ecma.ussdc011.ui.main.MainActivity
import uz.ecma.ussdc011.ui.main.filter_tariff.TariffResultViewModel
import uz.ecma.ussdc011.util.RunUssd
import uz.ecma.ussdc011.viewmodles.ViewModelProvideFactory

class TariffItemScreen : BaseScreen(R.layout.fragment_tarif_item) {
    /**
     * Prefix for the relative image path in img; reload joins the two with no separator, so img
     * must not start with a slash.
     */
    private val host = "http://tariffs.example/"
    lateinit var tariffPlansViewModel: TariffResultViewModel

    @Inject
    lateinit var providerFactory: ViewModelProvideFactory

    @Inject
    lateinit var currentOperator: CurrentOperator

    @Inject
    lateinit var language: Language

    /**
     * One color per operator, read at index operator id minus one.
     */
    @Inject
    lateinit var listColor: List<Int>

    private lateinit var imageView: ImageView
    private lateinit var descView: TextView
    private lateinit var titleTv: TextView
    private lateinit var btn: Button
    private lateinit var sameTariffList: RecyclerView
    private lateinit var scrollView: NestedScrollView

    /**
     * State of the tariff on screen. reload overwrites only idA and batafsil, so after tapping a
     * related tariff the other fields still hold the original arguments.
     */
    var idA = 0
    var imgA = ""
    var descA = ""
    var batafsil = ""
    var title = ""
    var tel = ""
    var color = 0
    var price = 0
    override fun onViewCreate(view: View, savedInstanceState: Bundle?) {
        (activity as MainActivity).setToolbarName(R.string.tarif_rejalari)
        setHasOptionsMenu(true)

        // Scoped to this fragment, so every reload shares one view model and one tariff LiveData.
        tariffPlansViewModel = ViewModelProvider(this, providerFactory)[TariffResultViewModel::class.java]

        imageView = view.findViewById(R.id.img)
        descView = view.findViewById(R.id.desc)
        titleTv = view.findViewById(R.id.title)
        btn = view.findViewById(R.id.btn)
        sameTariffList = view.findViewById(R.id.same_tariff_list)
        scrollView = view.findViewById(R.id.scroll_view)


        idA = requireArguments().getInt("id")
        imgA = requireArguments().getString("img").toString()
        descA = requireArguments().getString("desc").toString()
        batafsil = requireArguments().getString("batafsil").toString()
        title = requireArguments().getString("title").toString()
        tel = requireArguments().getString("tel").toString()
        // Needs a non-null operator and id, with id between 1 and listColor.size; for example, id
        // 1 reads index 0 and id 0 throws.
        color = listColor[currentOperator.operator!!.id!! - 1]
        price = requireArguments().getInt("price")
        reload(imgA, descA, batafsil, title, tel, color, price, idA)

    }

    private fun reload(
        img: String,
        desc: String,
        batafsil: String,
        title: String,
        tel: String,
        color: Int,
        price: Int,
        id: Int,
    ) {
        // Starts the related-tariff request. Results come back later through the tariff LiveData
        // observed at the end of this method.
        tariffPlansViewModel.getPriceSameTariff(price, id)
        this.batafsil = batafsil
        // Must be set before any result arrives, because the observer's filter reads idA when it
        // runs, not when it was registered.
        idA = id
        // A tel of "-" marks a tariff with no code to dial, so the button is hidden.
        btn.visibility = if (tel == "-") View.GONE else View.VISIBLE

        Glide.with(requireContext())
            .load("$host$img")
            .placeholder(R.drawable.placeholder)
            .into(imageView)
        descView.text = desc
        titleTv.text = title
        titleTv.setTextColor(color)
        val shapeDrawable = GradientDrawable()
        shapeDrawable.setColor(color)
        shapeDrawable.cornerRadius = 10f
        btn.background = shapeDrawable
        btn.setOnClickListener {
            // On API 23 and above the code runs only if the phone holds a SIM of the current
            // operator, using that SIM's slot. Otherwise it shows a toast. Older versions dial
            // without choosing a slot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (tariffPlansViewModel.simCards.isHave(currentOperator.operator!!.name!!)){
                    RunUssd.newCall(requireContext(), tel, tariffPlansViewModel.simCards.getSlotNumber(currentOperator.operator!!.name!!))
                }else{
                    Toast.makeText(context, "Sizning telefoningizda ${currentOperator.operator!!.name} sim kartasi mavjud emas", Toast.LENGTH_SHORT).show()
                }
            } else {
                RunUssd.call(requireContext(), tel)
            }
        }


        // A new adapter is built on each reload. Its click handler captures this reload's color,
        // so every tariff opened from the list keeps the operator color.
        val adapter =
            TariffPlansAdapter(requireContext(),
                color,
                language) { tariff ->
                reload(tariff.image!!,
                    tariff.descriptionByLang(language)!!,
                    tariff.batafsilByLang(language)!!,
                    tariff.nameByLang(language)!!,
                    tariff.ussdCode!!,
                    color,
                    tariff.price!!,
                    tariff.id!!)
                // Brings the newly loaded tariff's header back into view after a tap further down
                // the list.
                scrollView.scrollTo(0, 0)
            }

        sameTariffList.layoutManager = LinearLayoutManager(context)
        sameTariffList.adapter = adapter

        // One observer at a time, so earlier reloads' adapters are not kept alive.
        tariffPlansViewModel.tariff.removeObservers(viewLifecycleOwner)
        tariffPlansViewModel.tariff.observe(viewLifecycleOwner) {
            // Leaves out the entry whose id equals idA, the tariff shown now.
            adapter.submitList(it.filter { tariff ->
                tariff.id != idA
            })

        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.info_menu, menu)
    }

    /**
     * Returns true only for the info item. Any other item returns false so other handlers can take
     * it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.info_menu -> {
                val dialog = AlertDialog.Builder(requireContext())
                dialog.setTitle("INFO")
                // Shows batafsil as it is now, which is the text from the most recent reload, not
                // from the first arguments.
                dialog.setMessage(batafsil)
                dialog.setNegativeButton(resources.getString(R.string.orqaga), null)
                dialog.show()
            }
            else -> {
                return false
            }
        }
        return true
    }
}
