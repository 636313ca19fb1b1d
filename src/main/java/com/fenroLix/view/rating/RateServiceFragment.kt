/*
 * Shows the driver of the service held in the activity-scoped MainModelView and lets the user rate
 * that service. Choosing stars locks the controls, shows progress and sends the rate. When the
 * result arrives, the controls unlock, and a failure resets the stars and shows a toast. The
 * continue button only notifies the host, which must implement OnServiceRated, as checked in
 * onAttach. The view model must be fetched in onCreate before onViewCreated reads it.
 */
package com.fenroLix.view.rating

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.main.MainModelView
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class RateServiceFragment : Fragment(){
    /**
     * Assigned in onAttach from the host context.
     */
    private var mListener: OnServiceRated? = null
    /**
     * Assigned in onCreate only when activity is non-null. If it stays unassigned, reading it in
     * onViewCreated throws.
     */
    lateinit var modelView: MainModelView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.also {
            // Scoped to the activity, so this screen sees the same serviceInProcess as other
            // screens of that activity.
            modelView=ViewModelProviders.of(it).get(MainModelView::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rate_service,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the current value once, so later changes to serviceInProcess do not refresh this
        // view. Any null in the chain makes taxi null.
        val   taxi =  modelView.serviceInProcess?.value?.data?.taxi

        Log.d("+SERVICE IN PROCESS","- A ${modelView.serviceInProcess?.value?.data}")
        // TextUtils.isEmpty treats null as empty, so a null taxi or name keeps the layout's
        // default text.
        if(!TextUtils.isEmpty(taxi?.name)){
            requireView().findViewById<TextView>(R.id.taxiDriverName).text=taxi?.name
        }

        if(TextUtils.isEmpty(taxi?.avatar).not()){
            // If loading fails, Picasso shows the blank portrait drawable.
            Picasso.get()
                .load(taxi?.avatar)
                .error(R.drawable.com_facebook_profile_picture_blank_portrait)
                .into(requireView().findViewById<CircleImageView>(R.id.imageDriver))
        }



        requireView().findViewById<RatingBar>(R.id.ratingBar).onRatingBarChangeListener =
            object : RatingBar.OnRatingBarChangeListener {
                override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
                    // A zero rating is ignored. This also covers the reset to 0f in the failure
                    // branch below, so that reset does not send again.
                    if (ratingBar.rating > 0) {

                        // toInt truncates, e.g. 3.5 becomes 3.
                        val rate = ratingBar.rating.toInt()
                        requireView().findViewById<TextView>(R.id.textTitleRate).text =
                            UtilsFunction.getRateTitle(context, rate, false)

                        UtilsFunction.show(requireView().findViewById<ProgressBar>(R.id.progress))

                        // Disabling the button and the bar prevents another rating or continuing
                        // while the request is pending.
                        requireView().findViewById<Button>(R.id.buttonContinueRate).isEnabled = false
                        requireView().findViewById<RatingBar>(R.id.ratingBar).isEnabled=false


                        // Bound to viewLifecycleOwner, so callbacks stop once the view is
                        // destroyed.
                        modelView.sendRating(rate).observe(viewLifecycleOwner, Observer {
                            UtilsFunction.hide(requireView().findViewById<ProgressBar>(R.id.progress))
                            requireView().findViewById<Button>(R.id.buttonContinueRate).isEnabled = true
                            requireView().findViewById<RatingBar>(R.id.ratingBar).isEnabled=true

                            // Any status other than SUCCESS, including a null resource, is handled
                            // as a failure.
                            if(it?.status!=Resource.Status.SUCCESS){

                                ratingBar.rating = 0f
                                context?.let {  UtilsFunction.longToast(it,R.string.failed_rate_service) }


                            }
                        })


                    }
                }

            }

        requireView().findViewById<Button>(R.id.buttonContinueRate).setOnClickListener {
            // Calls the host whatever the rating state is.
            mListener?.onServiceFinisgRating()
        }

    }



    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement OnServiceRated makes attaching throw.
        if (context is OnServiceRated) {
            this.mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnSearchingTaxiListener")
        }
    }

    interface OnServiceRated{
        fun onServiceFinisgRating()
    }



}
