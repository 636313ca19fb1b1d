/*
 * Shows a full-screen dialog where the user toggles extra options and languages, sets the
 * passenger count and, for company clients, enters a traveler name and phone. onCreate reads the
 * current values from the activity-scoped MainModelView's serviceApplication into local fields.
 * The adapter's listener sends each interaction to onExtraInteraction, which updates those fields
 * and pushes them back into the adapter. The confirm button writes the fields back to
 * serviceApplication; cancel only dismisses.
 */
package com.fenroLix.view.orderNow

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.TYPE
import com.fenroLix.datamodel.Traveler
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.ViewUtils
import com.fenroLix.view.adapter.ExtraOptionAdapter
import com.fenroLix.view.main.MainModelView

class ExtraOptionsListDialogFragment : DialogFragment() {

    private lateinit var modelView: MainModelView
    /**
     * Starts at 1 and is replaced in onCreate by the passenger count stored in serviceApplication.
     */
    private var numPassengers = 1

    private lateinit var array: ArrayList<Extra>
    private lateinit var options: HashMap<String, Boolean>
    private lateinit var languageOption: HashMap<String, Boolean>
    private lateinit var traveler: Traveler

    private lateinit var adapter: ExtraOptionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lateinit fields are assigned only inside this block, and initViewExtras later reads
        // array, so the fragment has to be attached to an activity by the time onCreate runs.
        activity?.let {
            // Passing the activity as the owner gives this dialog the same MainModelView instance
            // as the screen that opened it.
            modelView = ViewModelProvider(it).get(MainModelView::class.java)
            // The null fallbacks (empty maps and a traveler with blank name and phone) let
            // onExtraInteraction add, remove and assign without null checks.
            options = modelView.serviceApplication.options ?: hashMapOf()
            languageOption = modelView.serviceApplication.languages ?: hashMapOf()
            traveler = modelView.serviceApplication.traveler ?: Traveler("", "")
            numPassengers = modelView.serviceApplication.passenger
            array =modelView.getExtrasToShow()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_extraoption_list_dialog, container)
    }

    override fun onStart() {
        super.onStart()
        // transparent background, dialog window fills the screen
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog_Alert)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // hide the dialog title bar
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        initViewExtras()
        initConfirmButton()
    }

    private fun initConfirmButton() {
        UtilsFunction.fontAlsaRegular(requireView().findViewById<TextView>(R.id.titleOptions), 20f)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<TextView>(R.id.textOptions), 20f)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<Button>(R.id.buttonCancelExtras), 22f)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<Button>(R.id.buttonConfirmationExtras), 22f)

        // Options, languages and passenger count are always written back, but the traveler is
        // written only when the current client is a company.
        requireView().findViewById<Button>(R.id.buttonConfirmationExtras).setOnClickListener {
            modelView.serviceApplication.options = options
            modelView.serviceApplication.languages = languageOption
            modelView.serviceApplication.passenger = numPassengers
            if (FenrolixApplication.client?.isCompany == true)
                modelView.serviceApplication.traveler = traveler
            dismiss()
        }

        requireView().findViewById<Button>(R.id.buttonCancelExtras).setOnClickListener {
            dismiss()
        }
    }

    private fun initViewExtras() {
        // With an empty extras list the recycler is hidden and no adapter is created, so the
        // adapter listener never reaches onExtraInteraction.
        if (array.size > 0) {
            requireView().findViewById<RecyclerView>(R.id.recyclerExtraOptions).visibility =
                    View.VISIBLE
            val selectedAgrupation = modelView.selectedAgrupation
            // This is null when no agrupation is selected, and the null is passed on to the
            // adapter unchanged.
            val maxPassenger = selectedAgrupation?.maxNumPassengers
            // The adapter reports (extra, set, textView, isNumPassenger, count), and the lambda
            // swaps set and textView to match onExtraInteraction's parameter order.
            adapter = ExtraOptionAdapter( array,
                    numPassengers,
                    maxPassenger,
                    traveler,
                    options,
                    languageOption,
                    listener = { order, set, textView, isNumPassenger, numPassenger ->
                        onExtraInteraction(order, textView, set, isNumPassenger, numPassenger)
                    })

            requireView().findViewById<RecyclerView>(R.id.recyclerExtraOptions).layoutManager =
                    LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.recyclerExtraOptions).adapter = adapter
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerExtraOptions).visibility =
                    View.GONE
        }
    }

    /**
     * Branches are checked in priority order: passenger count, then text input, then toggles. For
     * example, set=true for an OPTION key not yet in options stores options[key]=true. The same
     * call again finds currentOption non-null and changes nothing. set=false removes the key from
     * both maps, whatever its type.
     */
    private fun onExtraInteraction(
            order: Extra,
            textview: TextView?,
            set: Boolean,
            isNumPassenger: Boolean,
            passenger: Int
    ) {
        val currentOption = options[order.key]
        if (isNumPassenger)
            numPassengers = passenger
        else if (textview != null) {
            // Only the travellerName field sets the name, so any other text view passed in is
            // treated as the phone field.
            if (textview.id == com.libercab.alsa.customer.R.id.travellerName) {
                traveler.name = textview.text.toString()
            } else {
                traveler.phone = textview.text.toString()
            }
            if (activity != null)
                // The keyboard is hidden after each text update, but only while the fragment is
                // still attached to an activity.
                ViewUtils.hideSoftKeyboard(requireActivity())
        } else if (set && currentOption == null) {
            if (order.typeOfExtra == TYPE.OPTION)
                options[order.key] = true
            else if (order.typeOfExtra == TYPE.LANGUAGE)
                languageOption[order.key] = true
        } else if (!set) {
            options.remove(order.key)
            languageOption.remove(order.key)
        }

        // Each interaction ends by handing the adapter the current passenger count, option maps
        // and traveler.
        adapter.numPassengersT = numPassengers
        adapter.optionSelectedT = options
        adapter.optionLanguageT = languageOption
        adapter.travelerT = traveler
    }


}
