/*
 * Shows the details of the taxi held by the activity-scoped MainModelView and lets the user
 * confirm it or close the panel. The view model is fetched in onCreate. In onViewCreated the fonts
 * are styled, the taxi fields are copied into the views and the two buttons are wired. Each button
 * writes back to the view model and reports the outcome through OnTaxiInfoListener, which the host
 * must implement and which is held only between onAttach and onDetach.
 */
package com.fenroLix.view.directSelection

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.fenroLix.R
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.main.MainModelView
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class InfoTaxiFragment : androidx.fragment.app.Fragment() {

    /**
     * Shared with the host activity and its other fragments, because it is requested from the
     * activity's ViewModelProviders scope rather than the fragment's own.
     */
    lateinit var modelView: MainModelView
    /**
     * Set to the host context in onAttach and cleared in onDetach, so a click after detach reaches
     * no listener.
     */
    private var listener: OnTaxiInfoListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(activity)
        {
            this?.let {
                modelView = ViewModelProviders.of(it).get(MainModelView::class.java)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_info_taxi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupFont()
        initInformation()
        // Closing tells the host false first, then clears the selected taxi in the model by
        // passing null.
        requireView().findViewById<ImageButton>(R.id.buttonCloseTaxi).setOnClickListener {
            listener?.onTaxiSelected(false)
            modelView.setTaxiSelected(null)
        }

        // Selecting calls confirmTaxi on the model before telling the host true, the reverse of
        // the close button's order.
        requireView().findViewById<Button>(R.id.buttonSelecTaxi).setOnClickListener {
            modelView.confirmTaxi()
            listener?.onTaxiSelected(true)
        }
    }

    /**
     * Three sizes are applied: 16 for the fixed labels, 18 for the taxi values (bold, except the
     * extra options text) and 22 for the select button.
     */
    private fun setupFont() {
        val fontNormalDefaultSize = 16f
        UtilsFunction.fontAlsaRegular(
            (requireView().findViewById<TextView>(R.id.textView31)),
            fontNormalDefaultSize
        )
        UtilsFunction.fontAlsaRegular(
            (requireView().findViewById<TextView>(R.id.textView32)),
            fontNormalDefaultSize
        )
        UtilsFunction.fontAlsaRegular(
            (requireView().findViewById<TextView>(R.id.textView33)),
            fontNormalDefaultSize
        )
        UtilsFunction.fontAlsaRegular(
            (requireView().findViewById<TextView>(R.id.textView34)),
            fontNormalDefaultSize
        )

        val fontInformationSize = 18f
        UtilsFunction.fontAlsaBold(
            (requireView().findViewById<TextView>(R.id.taxiNameTextV2)),
            fontInformationSize
        )
        UtilsFunction.fontAlsaBold(
            (requireView().findViewById<TextView>(R.id.taxiCarTextV2)),
            fontInformationSize
        )
        UtilsFunction.fontAlsaBold(
            (requireView().findViewById<TextView>(R.id.taxiLicenseTextV2)),
            fontInformationSize
        )
        UtilsFunction.fontAlsaBold(
            (requireView().findViewById<TextView>(R.id.taxiCarRegistrationTextV2)),
            fontInformationSize
        )
        UtilsFunction.fontAlsaRegular(
            (requireView().findViewById<TextView>(R.id.textExtraOptions)),
            fontInformationSize
        )
        val fontButtonSize = 22f
        UtilsFunction.fontAlsaRegular((requireView().findViewById<Button>(R.id.buttonSelecTaxi)), fontButtonSize)
    }

    private fun initInformation() {
        // Reads the taxi once when the view is created instead of observing it, so later LiveData
        // changes are not shown; with no value, every view keeps its layout defaults.
        modelView.getTaxi().value?.also {


            // Each text field is written only when non-empty, so a blank field leaves the layout's
            // placeholder text.
            if (!TextUtils.isEmpty(it.name))
                requireView().findViewById<TextView>(R.id.taxiNameTextV2).text = it.name
            if (!TextUtils.isEmpty(it.model))
                requireView().findViewById<TextView>(R.id.taxiCarTextV2).text = it.model
            if (!TextUtils.isEmpty(it.license))
                requireView().findViewById<TextView>(R.id.taxiLicenseTextV2).text = it.license
            if (!TextUtils.isEmpty(it.plate))
                requireView().findViewById<TextView>(R.id.taxiCarRegistrationTextV2).text = (it.plate)
            if (!TextUtils.isEmpty(it.avatar))
                // If the avatar URL fails to load, Picasso shows the blank portrait drawable
                // instead.
                Picasso.get().load(it.avatar).error(R.drawable.com_facebook_profile_picture_blank_portrait).into(requireView().findViewById<CircleImageView>(R.id.imageAvatarDriver2))
            // GONE removes the extra options line from the layout entirely when there is nothing
            // to describe.
            if (!TextUtils.isEmpty(it.extraOptionsDescription)) {
                requireView().findViewById<TextView>(R.id.textExtraOptions).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textExtraOptions).text =
                    it.extraOptionsDescription
            } else
                requireView().findViewById<TextView>(R.id.textExtraOptions).visibility = View.GONE

            if (it.rating != null) {
                requireView().findViewById<ImageView>(R.id.ratingStar2).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.taxiRatingTExtV2).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.taxiRatingTExtV2).setText(it.rating.toDouble().toString())
            } else {
                requireView().findViewById<ImageView>(R.id.ratingStar2).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.taxiRatingTExtV2).visibility =
                    View.INVISIBLE
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement OnTaxiInfoListener fails at once with a
        // RuntimeException.
        if (context is OnTaxiInfoListener)
            listener = context
        else
            throw RuntimeException(
                context.toString()
                        + " must implement OnFragmentInteractionListener"
            )
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    /**
     * Receives true when the user confirms the shown taxi and false when the panel is closed.
     */
    interface OnTaxiInfoListener {
        fun onTaxiSelected(confirm: Boolean)
    }
}
