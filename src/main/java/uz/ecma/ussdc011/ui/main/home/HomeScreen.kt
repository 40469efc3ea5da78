/*
 * Shows a home screen with one large current operator and four smaller operator slots. Each slot
 * shows either a downloaded logo or a bundled bitmap, tinted with a colour for that operator.
 * Operator ids index the injected bitmap and colour lists as id - 1, so ids start at 1. The view
 * model feeds two streams. operators fills the slots and picks the current operator, and
 * renderView repaints the main area and the six category buttons in the current colour. Tapping a
 * slot moves the current operator into that slot and asks the view model to make the slot's
 * previous operator current.
 */
package uz.ecma.ussdc011.ui.main.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.content.res.ColorStateList
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import de.hdodenhof.circleimageview.CircleImageView
import javax.inject.Inject
import kotlin.math.roundToInt
import uz.ecma.domain.models.Operator
import uz.ecma.domain.models.enams.Language
import uz.ecma.ussdc011.R
import uz.ecma.ussdc011.ui.base.BaseScreen
import uz.ecma.ussdc011.ui.main.MainActivity
import uz.ecma.ussdc011.viewmodles.ViewModelProvideFactory

class HomeScreen : BaseScreen(R.layout.fragment_home2) {
    /**
     * Assigned first thing in onViewCreate. Both observers and every click handler go through it.
     */
    lateinit var homeViewModel: HomeViewModel
    @Inject lateinit var provideFactory: ViewModelProvideFactory
    @Inject lateinit var language:Language
    /**
     * opImage, secImage and listColor are all read at index id - 1, so each needs an entry for
     * every operator id the view model can send. opImage backs the four slots and secImage the
     * main image.
     */
    @Inject lateinit var opImage: List<Bitmap>
    @Inject lateinit var secImage: List<Bitmap>
    @Inject lateinit var listColor: List<Int>
    /**
     * Holds a copy of the last non-empty list from the operators stream.
     */
    private var operators = arrayListOf<Operator>()
    /**
     * Operator shown in the main area. A slot tap draws its image into the tapped slot.
     */
    private var currentOperator  = Operator()
    /**
     * currentId is the main operator, and firstId to fourId are the operators in slots 1 to 4.
     * With these defaults, id 1 starts as current and ids 2 to 5 fill the slots. A tap sets a slot
     * id to currentId, and only renderView changes currentId, so two of these ids are equal until
     * renderView delivers the new operator.
     */
    private var currentId = 1
    private var firstId = 2
    private var secondId = 3
    private var thirdId = 4
    private var fourId = 5

    override fun onViewCreate(view: View, savedInstanceState: Bundle?) {
        // Scoped to this fragment, so the same view model instance is returned when the view is
        // recreated while the fragment lives.
        homeViewModel = ViewModelProvider(this, provideFactory)[HomeViewModel::class.java]
        homeViewModel.operators.observe(viewLifecycleOwner, operatorObserver)
        homeViewModel.renderView.observe(this, renderView)
        // Labels are set in code from string resources rather than left to the layout.
        requireView().findViewById<AppCompatTextView>(R.id.network_text).text = getString(R.string.internet_paketlar)
        requireView().findViewById<AppCompatTextView>(R.id.ussd_text).text = getString(R.string.ussd_kodlar)
        requireView().findViewById<AppCompatTextView>(R.id.tariff_text).text = getString(R.string.tarif_rejalari)
        requireView().findViewById<AppCompatTextView>(R.id.service_text).text = getString(R.string.xizmatlar)
        requireView().findViewById<AppCompatTextView>(R.id.minut_text).text = getString(R.string.daqiqa)
        requireView().findViewById<AppCompatTextView>(R.id.sms_text).text = getString(R.string.sms_to_plamlar)
        // Only a host-resolution failure gets a response here. Any other error message is ignored.
        homeViewModel.error.observe(viewLifecycleOwner, Observer {
            if (it.startsWith("Unable to resolve host")){
                // setCancelable(false) leaves OK as the only way out of the dialog, and OK
                // finishes the whole activity.
                AlertDialog.Builder(context!!).apply {
                    setMessage(R.string.check_network_connection)
                    setPositiveButton("OK") { dialog, _ ->
                        requireActivity().finish()
                        dialog.dismiss()
                    }
                    setCancelable(false)
                }.show()
            }
        })
        // Each of the six category buttons navigates by a fixed action id and passes no arguments.
        requireView().findViewById<LinearLayoutCompat>(R.id.network_btn).setOnClickListener {
            findNavController().navigate(R.id.action_navigation_home_to_internetScreen)
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.ussd_btn).setOnClickListener {
            findNavController().navigate(R.id.action_navigation_home_to_ussdCodesScreen)
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.tariff_btn).setOnClickListener {
            findNavController().navigate(R.id.action_navigation_home_to_tariffPlansScreen)
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.service_btn).setOnClickListener {
            findNavController().navigate(R.id.action_navigation_home_to_serviceCategoryScreen)
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.sms_btn).setOnClickListener {
            findNavController().navigate(R.id.action_navigation_home_to_smsPackagesScreen)
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.minut_btn).setOnClickListener {
            findNavController().navigate(R.id.action_navigation_home_to_daqiqaCategoryScreen)
        }

        // Slot tap swap, traced from the defaults. Slot 1 is redrawn with operator 1's image and
        // colour, firstId becomes 1, and setCurrentOperator(2) is called. Once renderView receives
        // operator 2, currentId becomes 2. A second tap therefore puts 2 back in the slot and
        // requests 1.
        requireView().findViewById<AppCompatImageView>(R.id.operator_item1).setOnClickListener {
            val drawable: Drawable = BitmapDrawable(resources, opImage[currentId - 1])
            loadImage(
                drawable,
                currentOperator.image,
                requireView().findViewById(R.id.operator_item1),
                requireView().findViewById(R.id.operator_item1_circle)
            )
            // The slot background takes the colour of the operator being moved into it, not of the
            // one leaving.
            requireView().findViewById<AppCompatImageView>(R.id.operator_item1_back).supportImageTintList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[currentId - 1]) )
            // previousId must be read before firstId is overwritten, or the request would name the
            // current operator again.
            val previousId = firstId
            firstId = currentId
            homeViewModel.setCurrentOperator(previousId)
        }

        requireView().findViewById<AppCompatImageView>(R.id.operator_item2).setOnClickListener {
            val drawable: Drawable = BitmapDrawable(resources, opImage[currentId - 1])
            loadImage(
                drawable,
                currentOperator.image,
                requireView().findViewById(R.id.operator_item2),
                requireView().findViewById(R.id.operator_item2_circle)
            )
            requireView().findViewById<AppCompatImageView>(R.id.operator_item2_back).supportImageTintList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[currentId - 1]) )
            val previousId = secondId
            secondId = currentId
            homeViewModel.setCurrentOperator(previousId)
        }

        requireView().findViewById<AppCompatImageView>(R.id.operator_item3).setOnClickListener {
            val drawable: Drawable = BitmapDrawable(resources, opImage[currentId - 1])
            loadImage(
                drawable,
                currentOperator.image,
                requireView().findViewById(R.id.operator_item3),
                requireView().findViewById(R.id.operator_item3_circle)
            )
            requireView().findViewById<AppCompatImageView>(R.id.operator_item3_back).supportImageTintList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[currentId - 1]) )
            val previousId = thirdId
            thirdId = currentId
            homeViewModel.setCurrentOperator(previousId)
        }

        requireView().findViewById<AppCompatImageView>(R.id.operator_item4).setOnClickListener {
            val drawable: Drawable = BitmapDrawable(resources, opImage[currentId - 1])
            loadImage(
                drawable,
                currentOperator.image,
                requireView().findViewById(R.id.operator_item4),
                requireView().findViewById(R.id.operator_item4_circle)
            )
            requireView().findViewById<AppCompatImageView>(R.id.operator_item4_back).supportImageTintList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[currentId - 1]) )
            val previousId = fourId
            fourId = currentId
            homeViewModel.setCurrentOperator(previousId)
        }

        // The circle and square views of a slot are never both visible: loadImage shows the circle
        // after a logo download and the square view otherwise. Each slot therefore repeats the
        // same swap handler on both views.
        requireView().findViewById<CircleImageView>(R.id.operator_item1_circle).setOnClickListener {
            val drawable: Drawable = BitmapDrawable(resources, opImage[currentId - 1])
            loadImage(
                drawable,
                currentOperator.image,
                requireView().findViewById(R.id.operator_item1),
                requireView().findViewById(R.id.operator_item1_circle)
            )
            requireView().findViewById<AppCompatImageView>(R.id.operator_item1_back).supportImageTintList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[currentId - 1]) )
            val previousId = firstId
            firstId = currentId
            homeViewModel.setCurrentOperator(previousId)
        }

        requireView().findViewById<CircleImageView>(R.id.operator_item2_circle).setOnClickListener {
            val drawable: Drawable = BitmapDrawable(resources, opImage[currentId - 1])
            loadImage(
                drawable,
                currentOperator.image,
                requireView().findViewById(R.id.operator_item2),
                requireView().findViewById(R.id.operator_item2_circle)
            )
            requireView().findViewById<AppCompatImageView>(R.id.operator_item2_back).supportImageTintList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[currentId - 1]) )
            val previousId = secondId
            secondId = currentId
            homeViewModel.setCurrentOperator(previousId)
        }

        requireView().findViewById<CircleImageView>(R.id.operator_item3_circle).setOnClickListener {
            val drawable: Drawable = BitmapDrawable(resources, opImage[currentId - 1])
            loadImage(
                drawable,
                currentOperator.image,
                requireView().findViewById(R.id.operator_item3),
                requireView().findViewById(R.id.operator_item3_circle)
            )
            requireView().findViewById<AppCompatImageView>(R.id.operator_item3_back).supportImageTintList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[currentId - 1]) )
            val previousId = thirdId
            thirdId = currentId
            homeViewModel.setCurrentOperator(previousId)
        }

        requireView().findViewById<CircleImageView>(R.id.operator_item4_circle).setOnClickListener {
            val drawable: Drawable = BitmapDrawable(resources, opImage[currentId - 1])
            loadImage(
                drawable,
                currentOperator.image,
                requireView().findViewById(R.id.operator_item4),
                requireView().findViewById(R.id.operator_item4_circle)
            )
            requireView().findViewById<AppCompatImageView>(R.id.operator_item4_back).supportImageTintList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[currentId - 1]) )
            val previousId = fourId
            fourId = currentId
            homeViewModel.setCurrentOperator(previousId)
        }
    }

    /**
     * Matches each operator's id against the slot ids in order: first, second, third, fourth, then
     * currentId. when takes the first branch that matches, and an id that matches none of them is
     * skipped. Reassigning the slot id in each branch stores the value it was just matched
     * against, so slot ids do not change here.
     */
    private val operatorObserver = Observer<ArrayList<Operator>> {
        // An empty list leaves the slots as they are.
        if (it.isEmpty()) return@Observer
        this.operators = ArrayList(it)
        for (index in operators.indices) {
            when (operators[index].id) {
                firstId -> {
                    // id!! throws on an operator with a null id. The bundled bitmap serves as the
                    // fallback and the placeholder for the downloaded logo.
                    val drawable: Drawable = BitmapDrawable(resources, opImage[operators[index].id!!-1] )
                    loadImage(
                        drawable,
                        operators[index].image,
                        requireView().findViewById(R.id.operator_item1),
                        requireView().findViewById(R.id.operator_item1_circle)
                    )
                    requireView().findViewById<AppCompatImageView>(R.id.operator_item1_back).supportImageTintList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[operators[index].id!! - 1]) )
                    firstId = operators[index].id!!
                }
                secondId -> {
                    val drawable: Drawable = BitmapDrawable(resources, opImage[operators[index].id!!-1] )
                    loadImage(
                        drawable,
                        operators[index].image,
                        requireView().findViewById(R.id.operator_item2),
                        requireView().findViewById(R.id.operator_item2_circle)
                    )
                    requireView().findViewById<AppCompatImageView>(R.id.operator_item2_back).supportImageTintList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[operators[index].id!! - 1]) )
                    secondId = operators[index].id!!
                }
                thirdId -> {
                    val drawable: Drawable = BitmapDrawable(resources, opImage[operators[index].id!!-1] )
                    loadImage(
                        drawable,
                        operators[index].image,
                        requireView().findViewById(R.id.operator_item3),
                        requireView().findViewById(R.id.operator_item3_circle)
                    )
                    requireView().findViewById<AppCompatImageView>(R.id.operator_item3_back).supportImageTintList= ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[operators[index].id!! - 1]) )
                    thirdId = operators[index].id!!
                }
                fourId -> {
                    val drawable: Drawable = BitmapDrawable(resources, opImage[operators[index].id!!-1] )
                    loadImage(
                        drawable,
                        operators[index].image,
                        requireView().findViewById(R.id.operator_item4),
                        requireView().findViewById(R.id.operator_item4_circle)
                    )
                    requireView().findViewById<AppCompatImageView>(R.id.operator_item4_back).supportImageTintList= ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[operators[index].id!! - 1]) )
                    fourId = operators[index].id!!
                }
                // The current operator is not drawn here. The branch records it and passes its own
                // id to setCurrentOperator, and the main area is painted only in renderView.
                currentId -> {
                    currentOperator = operators[index]
                    homeViewModel.setCurrentOperator(operators[index].id!!)
                }
            }
        }
    }

    /**
     * Shows an operator's logo in a slot. With no logo name, it shows the bundled drawable in the
     * square view. Otherwise it downloads the logo, draws it onto a round background and shows the
     * result in the circle view, falling back to the bundled drawable on any failure.
     */
    private fun loadImage(drawable: Drawable, image: String?, imageView: AppCompatImageView, circle: CircleImageView) {
        // A null or empty name skips the network call entirely.
        if (image == null || image == "") {
            imageView.visibility = View.VISIBLE
            circle.visibility = View.GONE
            imageView.setImageDrawable(drawable)
            return
        }
        // context!! throws if the fragment is detached when this runs. The placeholder shows the
        // bundled drawable while the download is in flight.
        Glide.with(context!!)
            .load("http://operators.example/$image")
            .placeholder(drawable)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true tells Glide the failure is handled, so Glide sets no error
                    // drawable of its own.
                    imageView.visibility = View.VISIBLE
                    circle.visibility = View.GONE
                    imageView.setImageDrawable(drawable)
                    return true
                }

                // Returning true stops Glide from putting the raw downloaded image into imageView.
                // The composed bitmap is set by hand instead.
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    try {
                        // The square view is made INVISIBLE, not GONE. It still receives the
                        // composed bitmap, which the circle then copies from it.
                        imageView.visibility = View.INVISIBLE
                        circle.visibility = View.VISIBLE
                        // The rasterised background fixes the output at 200x200, because
                        // mergeBitmap sizes its result from this bitmap.
                        val back = ContextCompat.getDrawable(context!!, R.drawable.operator_background)!!.toBitmap(200, 200, Bitmap.Config.ARGB_8888)
                        // Scale the logo to 190px wide keeping its aspect ratio, then centre it vertically on the 200x200 background
                        val height = (190 / (resource!!.toBitmap().width / resource.toBitmap().height.toFloat())).roundToInt()
                        val logo = resource.toBitmap(190, height, Bitmap.Config.ARGB_8888)
                        // Example: a 380x190 logo has ratio 2, so height = 95 and top = (200 - 95)
                        // / 2 = 52 with integer division. The x = 5 in mergeBitmap leaves 5px on
                        // each side of the 190px logo. A logo taller than it is wide gives height
                        // above 200 and a negative top, and the 200x200 canvas crops it.
                        val bitmap = mergeBitmap(back, logo, ((200 - height) / 2).toFloat())
                        // mergeBitmap returns null only when one of its inputs is null.
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap)
                            // The circle shows the same drawable instance that was just set on
                            // imageView.
                            circle.setImageDrawable(imageView.drawable)
                        } else {
                            imageView.visibility = View.VISIBLE
                            circle.visibility = View.GONE
                            imageView.setImageDrawable(drawable)
                        }
                    } catch (ex: Exception) {
                        // Any exception falls back to the bundled bitmap, as on a failed load.
                        // This covers a zero-height logo, which scales to height 0 and cannot be
                        // turned into a bitmap, and a null context.
                        imageView.visibility = View.VISIBLE
                        circle.visibility = View.GONE
                        imageView.setImageDrawable(drawable)
                    }
                    return true
                }

            })
            .into(imageView)

    }

    /**
     * Draws watermark over a copy of src, with its left edge 5px in and its top edge at top.
     * Returns null if either bitmap is null.
     */
    private fun mergeBitmap(src: Bitmap?, watermark: Bitmap?, top: Float): Bitmap? {
        if (src == null || watermark == null) {
            return null
        }
        val w = src.width
        val h = src.height
        // The result has src's size, so any part of the watermark outside it is cut off.
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // -----draw bg
        canvas.drawBitmap(src, 0f, 0f, null)
        // -----draw watermark
        canvas.drawBitmap(watermark, 5f, top, null)
        canvas.save()
        canvas.restore()
        return result
    }

    /**
     * Repaints the main area for the operator the view model reports as current. It also sets
     * currentId, which completes a slot tap swap.
     */
    private val renderView = Observer<Operator>{
        currentOperator = it
        // id!! throws if the operator has no id.
        currentId = it.id!!
        (activity as MainActivity).changeUI(listColor[currentId - 1], it)
        // A single empty state set matches every view state, so the colour applies whether a view
        // is pressed, focused or idle.
        val list= ColorStateList(arrayOf(intArrayOf()), intArrayOf(listColor[currentId - 1]))
        requireView().findViewById<AppCompatImageView>(R.id.main_operator).supportBackgroundTintList = list
        requireView().findViewById<AppCompatImageView>(R.id.main_operator).setImageBitmap(secImage[currentId - 1])
        // The description text is chosen by the injected language.
        requireView().findViewById<AppCompatTextView>(R.id.description).text = it.descriptionByLang(language)
        requireView().findViewById<AppCompatImageView>(R.id.network_back).supportImageTintList = list
        requireView().findViewById<AppCompatImageView>(R.id.ussd_back).supportImageTintList = list
        requireView().findViewById<AppCompatImageView>(R.id.tariff_back).supportImageTintList = list
        requireView().findViewById<AppCompatImageView>(R.id.service_back).supportImageTintList = list
        requireView().findViewById<AppCompatImageView>(R.id.minut_back).supportImageTintList = list
        requireView().findViewById<AppCompatImageView>(R.id.sms_back).supportImageTintList = list

        // The icon backgrounds of the six buttons take the same tint as the button backgrounds.
        requireView().findViewById<AppCompatImageView>(R.id.network_icon_back).supportImageTintList = list
        requireView().findViewById<AppCompatImageView>(R.id.ussd_icon_back).supportImageTintList = list
        requireView().findViewById<AppCompatImageView>(R.id.tariff_icon_back).supportImageTintList = list
        requireView().findViewById<AppCompatImageView>(R.id.service_icon_back).supportImageTintList = list
        requireView().findViewById<AppCompatImageView>(R.id.minut_icon_back).supportImageTintList = list
        requireView().findViewById<AppCompatImageView>(R.id.sms_icon_back).supportImageTintList = list
    }
}
