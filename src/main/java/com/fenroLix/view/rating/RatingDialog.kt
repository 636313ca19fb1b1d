/*
 * Shows a star-rating dialog for a service, prefilled with the customer's earlier rating, and
 * sends the chosen value through a new RatingModelView. The class is its own LifecycleOwner, held
 * in STARTED, so it can observe the LiveData result without a fragment or activity. A success runs
 * mListener, and any other result shows an "Error" toast. The dialog closes only on Cancel or
 * after a result arrives.
 */
package com.fenroLix.view.rating

import android.content.Context
import android.view.LayoutInflater
import android.widget.RatingBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service

/**
 * mListener runs only after a successful send.
 */
class RatingDialog(private var context: Context, val mListener: () -> Unit) : LifecycleOwner {
    private var mLifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle {
        return mLifecycleRegistry
    }

    init {
        // Started, so the observer in sendRating is active and gets the result.
        mLifecycleRegistry.markState(Lifecycle.State.STARTED)
    }

    fun showRatingDialog(service: Service) {
        val view =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_rating,
                null
            )


        val ratingBar = view.findViewById<RatingBar>(com.libercab.alsa.customer.R.id.ratingBar)
        // Whole-star steps mean the later toInt loses nothing, e.g. 4.0 becomes 4.
        ratingBar.stepSize = 1f

        // The bar is prefilled only from a non-zero earlier rating. Otherwise it keeps its layout
        // default.
        if (service.rateCustomer != null && service.rateCustomer.rate != 0f) {
            ratingBar.rating = service.rateCustomer.rate
        }

        // With autoDismiss(false), Send leaves the dialog open until sendRating's observer
        // dismisses it.
        MaterialDialog.Builder(context)
            .customView(view, true)
            .negativeText(context.getString(R.string.dialog_rating_button_cancel))
            .negativeColor(ContextCompat.getColor(context,R.color.colorButton))
            .onNegative { dialog, _ ->
                dialog.dismiss()
            }
            .positiveText(context.getString(R.string.dialog_rating_button_send))
            .positiveColor(ContextCompat.getColor(context,R.color.colorButton))
            .onPositive { dialog, _ ->
                sendRating(dialog, service, ratingBar.rating)
            }
            .autoDismiss(false)
            .show()
    }

    private fun sendRating(dialog: MaterialDialog, service: Service, rate: Float) {
        // A new RatingModelView is built for each send, outside any ViewModelProvider. service is
        // set first because sendRating reads it. The dialog is dismissed after either outcome.
        RatingModelView().also { it.service = service }.sendRating(rate.toInt()).observe(this, Observer {
            if (it?.status == Resource.Status.SUCCESS) {
                mListener()
            } else {
                Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        })
    }
}
