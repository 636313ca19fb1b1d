/*
 * Shows a list of Extra items in a RecyclerView, drawing each one as one of four row kinds picked
 * from its typeOfExtra: a section header, an on/off switch for an option or a language, a traveler
 * name and phone form, or a passenger counter. Every user action goes to the single listener
 * lambda, which receives the extra, the checked state, the edited TextView or null, a flag marking
 * passenger count changes, and the current passenger count. The adapter keeps the traveler, the
 * two selection maps and the passenger count as mutable state that the rows read each time they
 * are bound. getItemViewType and the create and bind methods must agree on the codes 0 to 3.
 */
package com.fenroLix.view.adapter

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.TYPE
import com.fenroLix.datamodel.Traveler
import com.fenroLix.utils.UtilsFunction
import java.util.ArrayList
import java.util.HashMap

/**
 * The traveler and the two maps are kept as references, not copies, so changes the caller makes to
 * them appear on the next bind. The listener arguments are, in order: the extra, the checked
 * state, the text field or null, the passenger-count flag, and the current count.
 */
class ExtraOptionAdapter (private val extras: ArrayList<Extra>, numPassengers:Int, maxPassengers:Int?, traveler:Traveler, optionSelected:HashMap<String, Boolean>, optionLanguage:HashMap<String, Boolean>, val listener: (Extra, Boolean, TextView?, Boolean, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var travelerT: Traveler

    var optionSelectedT: HashMap<String, Boolean>
    var optionLanguageT: HashMap<String, Boolean>

    /**
     * This is the running passenger count. Only the counter buttons change it, and every listener
     * call passes it on.
     */
    var numPassengersT: Int
    /**
     * When this is null, the increase button uses the app configuration's limit instead, and 7 if
     * that is also missing.
     */
    var maxPassengers: Int?

    init {
        optionSelectedT = optionSelected
        optionLanguageT = optionLanguage
        travelerT = traveler
        numPassengersT = numPassengers
        this.maxPassengers = maxPassengers

    }

    /**
     * The codes come from getItemViewType. Any code other than 1, 2 or 3, including 0, gets a
     * switch row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> HeaderViewHolder(LayoutInflater.from(parent.context), parent)
            2 -> TravelerViewHolder(LayoutInflater.from(parent.context), parent)
            3 -> PassengersViewHolder(LayoutInflater.from(parent.context), parent)
            else -> ExtraViewHolder(LayoutInflater.from(parent.context), parent)
        }
    }

    /**
     * This has no branch for codes outside 0 to 3, which is fine because getItemViewType returns
     * only those.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
       when (holder.itemViewType){
           1 -> {
               val headerViewHolder: HeaderViewHolder = holder as HeaderViewHolder
               headerViewHolder.bindHeaderHolder(extras[position])
           }
           2 -> {
               val travelerViewHolder: TravelerViewHolder = holder as TravelerViewHolder
               travelerViewHolder.bindTravelerHolder(extras[position])
           }
           3 -> {
               val passengersViewHolder: PassengersViewHolder = holder as PassengersViewHolder
               passengersViewHolder.bindPassengerHolder(extras[position])
           }
           0 -> {
               val holderExtra: ExtraViewHolder = holder as ExtraViewHolder
               holderExtra.bindExtraHolder(extras[position])
           }
       }
    }

    override fun getItemCount(): Int {
        return extras.size
    }


    /**
     * Only the three types checked here get their own rows. For example, TYPE.OPTION and
     * TYPE.LANGUAGE both fall through to 0 and become switch rows.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            extras[position].typeOfExtra == TYPE.PASSENGERS -> 3
            extras[position].typeOfExtra == TYPE.TRAVELER -> 2
            extras[position].typeOfExtra == TYPE.HEADER -> 1
            else -> 0
        }
    }

    inner class ExtraViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_extraoption_language, parent, false)) {

        internal val text: SwitchCompat = itemView.findViewById(R.id.textExtraOption)

        fun bindExtraHolder(extra: Extra) {
            UtilsFunction.fontAlsaRegular(text, 20F)
            text.text = extra.description
            // setOnCheckedChangeListener replaces the listener from the previous bind. It is
            // attached before isChecked is set below, so when a recycled switch's old state
            // differs from the new one, binding reports the new state to listener.
            text.setOnCheckedChangeListener { buttonView, isChecked ->
                listener(extra, isChecked, null, false, numPassengersT )
            }
            // The state is looked up by extra.key in the map for that type. A missing key gives
            // false, and any other type is always shown as off.
            text.isChecked = when {
                extra.typeOfExtra == TYPE.OPTION -> {
                    if(optionSelectedT[extra.key] != null){

                        optionSelectedT[extra.key]!!
                    }else{
                        false
                    }
                }
                extra.typeOfExtra == TYPE.LANGUAGE -> {
                    if(optionLanguageT[extra.key] != null){

                        optionLanguageT[extra.key]!!
                    }else{
                        false
                    }
                }
                else -> {

                    false
                }

            }

        }
    }

    inner class HeaderViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_header_options_extra, parent, false)) {

        internal val text: TextView = itemView.findViewById(R.id.textHeader)

        fun bindHeaderHolder(extra: Extra) {
            UtilsFunction.fontAlsaRegular(text, 20F)
            text.text = extra.description
        }
    }

    inner class TravelerViewHolder (inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_traveller_company, parent, false)) {

        /**
         * The views are EditText in the layout but are held as TextView. The listener receives
         * these fields so it can read their text.
         */
        internal val name: TextView = itemView.findViewById<EditText>(R.id.travellerName)
        internal val phone: TextView = itemView.findViewById<EditText>(R.id.travellerPhone)
        // The watchers of the last bind, removed on a rebind so they do not pile up.
        private var nameWatcher: TextWatcher? = null
        private var phoneWatcher: TextWatcher? = null

        fun bindTravelerHolder(extra: Extra) {
            val itemTitle = itemView.findViewById<TextView>(R.id.titleTraveller)
            UtilsFunction.fontAlsaRegular(itemTitle, 20F)
            UtilsFunction.fontAlsaRegular(name, 20F)
            UtilsFunction.fontAlsaRegular(phone, 20F)

            // set data
            name.removeTextChangedListener(nameWatcher)
            phone.removeTextChangedListener(phoneWatcher)
            // The field is written only when the traveler has a value. Otherwise it keeps whatever
            // text the view already shows.
            if (!TextUtils.isEmpty(travelerT.name)) {
                name.setText(travelerT.name)
            }
            nameWatcher = object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(editable: Editable?) {
                    // Each edit reports the name field with the checked state and the count flag
                    // both false.
                    listener(extra, false, name, false, numPassengersT)
                }
            }
            name.addTextChangedListener(nameWatcher)
            // Pressing Done reports the field and consumes the action by returning true. Any other
            // action returns false, so its default handling still runs.
            name.setOnEditorActionListener { textView, i, event ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    listener(extra, false, textView, false, numPassengersT)
                    true
                } else {
                    false
                }
            }

            // Text Phone
            if (!TextUtils.isEmpty(travelerT.phone)) {
                phone.setText(travelerT.phone)
            }
            // The phone field follows the same watcher pattern as the name field, reporting the
            // phone view.
            phoneWatcher = object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(editable: Editable?) {
                    listener(extra, false, phone, false, numPassengersT)
                }
            }
            phone.addTextChangedListener(phoneWatcher)
            phone.setOnEditorActionListener { textView, i, event ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    listener(extra, false, textView, false, numPassengersT)
                    true
                } else {
                    false
                }
            }

        }
    }

    inner class PassengersViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_extra_passengers, parent, false)) {

        internal val textNumber : TextView = itemView.findViewById(R.id.textNumberOfPassengers)
        internal val btnMore : ImageButton = itemView.findViewById(R.id.buttonIncreaseNumberPassenger)
        internal val btnDown : ImageButton = itemView.findViewById(R.id.buttonDownPasseger)

        fun bindPassengerHolder(extra: Extra) {

            UtilsFunction.fontAlsaRegular(itemView.findViewById<TextView>(R.id.titlePassenger), 20F)
            UtilsFunction.fontAlsaRegular(itemView.findViewById<TextView>(R.id.titleNumPassenger), 17F)
            UtilsFunction.fontAlsaRegular(textNumber, 17F)
            // The count is stored in the adapter, not the holder, so a recycled counter row shows
            // the current value.
            textNumber.text = numPassengersT.toString()
            btnMore.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Upper bound: adapter value, else app configuration, else 7
                    if(numPassengersT < (maxPassengers ?: FenrolixApplication.configurationApp?.maxNumPassengers ?: 7)){
                        numPassengersT +=1
                    }
                    textNumber.text = numPassengersT.toString()
                    listener(extra, false , null, true, numPassengersT)
                }
            })
            btnDown.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // The count never drops below 1. Pressing down at 1 leaves it at 1, yet the
                    // listener still gets the unchanged count.
                    if(numPassengersT > 1){
                        numPassengersT -=1
                    }
                    textNumber.text = numPassengersT.toString()
                    listener(extra, false , null, true, numPassengersT)
                }
            })
        }

    }
}
