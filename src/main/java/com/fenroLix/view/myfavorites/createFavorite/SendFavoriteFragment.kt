/*
 * A full-screen dialog that collects an alias, an optional description and a default flag for a
 * favorite address, and submits them through the activity-scoped FavoriteModelView. initView fills
 * the address field from the view model's current address and locks the field once it holds text.
 * Accept runs validateData, which either flags the first empty required field or calls
 * sendFavorite. sendFavorite shows a progress dialog and observes the LiveData from
 * addNewFavorite; on a non-null success it shows a toast, dismisses the dialog and asks the
 * hosting FavoriteListener to refresh. modelView is assigned in onCreate, before initView reads
 * it.
 */
package com.fenroLix.view.myfavorites.createFavorite

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.myfavorites.FavoriteListener
import com.fenroLix.view.myfavorites.FavoriteModelView

class SendFavoriteFragment : DialogFragment() {

    /**
     * Set only when the host context implements FavoriteListener; otherwise it stays null and the
     * refresh after a successful save is skipped.
     */
    private var listener: FavoriteListener? = null

    private lateinit var modelView: FavoriteModelView

    private var progress: MaterialDialog? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FavoriteListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Obtained from the activity rather than the fragment, so this dialog gets the same
            // FavoriteModelView instance as anything else in that activity, including the address
            // it holds.
            modelView = ViewModelProvider(it).get(FavoriteModelView::class.java)
        }
    }

    override fun onStart() {
        super.onStart()
        // The transparent background and the match-parent size are applied in onStart, when the
        // dialog's window exists, so the inflated layout covers the whole screen.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        setStyle(STYLE_NORMAL, R.style.Theme_MaterialComponents_Dialog_Alert)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_send_favorite, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        var address = modelView.getValueAddress()
        if (address != null) {
            // A non-empty street gives "street, number", for example street "Main" and number 12
            // give "Main, 12". A null or empty street falls back to the address name.
            if ((address.street?.length ?: 0) > 0) {
                requireView().findViewById<EditText>(R.id.edt_address)
                    .setText("${address.street}, ${address.number}")
            } else {
                requireView().findViewById<EditText>(R.id.edt_address).setText(address.name)
            }

            // The field is disabled only when prefilling produced text, so if the name is also
            // empty the user can still type an address.
            if (requireView().findViewById<EditText>(R.id.edt_address).text.toString().isNotEmpty()) {
                requireView().findViewById<EditText>(R.id.edt_address).isEnabled = false
            }
        }
        requireView().findViewById<Button>(R.id.btn_cancel).setOnClickListener { dismiss() }
        requireView().findViewById<Button>(R.id.btn_accept).setOnClickListener { validateData() }
    }

    private fun showProgress() {
        progress = UtilsFunction.showProgressDialog(requireContext(), getString(R.string.loading))
    }

    private fun dismissProgress() {
        progress?.dismiss()
    }

    /**
     * Address is checked before alias, so only the first empty field gets the error and focus. The
     * description is never checked.
     */
    private fun validateData() {

        when {
            requireView().findViewById<EditText>(R.id.edt_address).text.toString().isEmpty() -> {
                requireView().findViewById<EditText>(R.id.edt_address).error = getString(R.string.no_empty)
                requireView().findViewById<EditText>(R.id.edt_address).requestFocus()
            }
            requireView().findViewById<EditText>(R.id.edt_alias).text.toString().isEmpty() -> {
                requireView().findViewById<EditText>(R.id.edt_alias).error = getString(R.string.no_empty)
                requireView().findViewById<EditText>(R.id.edt_alias).requestFocus()
            }

            else -> {
                sendFavorite()
            }
        }
    }

    private fun sendFavorite() {
        showProgress()
        // Values are read when the user submits; the address text is not passed to addNewFavorite.
        val alias = requireView().findViewById<EditText>(R.id.edt_alias).text.toString()
        val description = requireView().findViewById<EditText>(R.id.edt_body).text.toString()
        val default = requireView().findViewById<CheckBox>(R.id.check_default).isChecked

        // Each submit adds a new observer tied to viewLifecycleOwner. The progress dialog is
        // dismissed on every emission, before the status is examined.
        modelView.addNewFavorite(alias, description, default).observe(viewLifecycleOwner, Observer<Resource<Message?>> { resource ->
            dismissProgress()
            when (resource.status) {
                Resource.Status.SUCCESS -> {
                    when (resource.data) {
                        // A SUCCESS with null data is treated as a failure and shows the error
                        // message, or "Error" if there is none.
                        null -> {
                            context?.let { ctx ->
                                UtilsFunction.longToast(ctx, resource.error?.message ?: "Error")
                            }
                        }
                        else -> {
                            context?.let { ctx ->
                                UtilsFunction.longToast(ctx, R.string.favorite_created)
                            }
                            // The dialog is dismissed before the listener is told to refresh the
                            // favorites.
                            dismiss()
                            listener?.onRefreshFavorite()
                        }
                    }
                }
                else -> {
                    // Any status other than SUCCESS shows a toast. context?.let skips the toast if
                    // the fragment is no longer attached.
                    context?.let { ctx ->
                        UtilsFunction.longToast(ctx, resource.error?.message ?: "Error")
                    }
                }
            }
        })
    }
}
