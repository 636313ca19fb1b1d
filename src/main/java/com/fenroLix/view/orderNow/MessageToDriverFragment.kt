/*
 * Shows a full-screen dialog where the user types a message for the driver and keeps it in the
 * MainModelView shared with the host activity. onCreate fetches that view model first, because
 * onViewCreated needs it to fill the text field from messageToDriver. The toolbar's done action
 * writes the field back through setMessage and closes the dialog. The back button closes it
 * without saving.
 */
package com.fenroLix.view.orderNow

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.fenroLix.R
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.main.MainModelView

class MessageToDriverFragment : DialogFragment() {
    private lateinit var modelView: MainModelView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // The view model is scoped to the activity, so the saved message outlives this dialog
            // and other fragments of that activity share it.
            this.modelView = ViewModelProviders.of(it).get(MainModelView::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_message_to_driver, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupFont()
        initToolbar()
        initMessageView()
    }

    private fun setupFont() {
        UtilsFunction.fontAlsaRegular(requireView().findViewById(R.id.titleMessageDriver), 22f)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<EditText>(R.id.textMessage), 20f)
    }

    private fun initMessageView() {
        // Tying the observer to viewLifecycleOwner drops it when the view is destroyed.
        modelView.messageToDriver.observe(
            viewLifecycleOwner,
            Observer {
                // Null or empty values leave the field unchanged.
                if (it != null && !TextUtils.isEmpty(it)) {
                    requireView().findViewById<EditText>(R.id.textMessage).setText(it)
                }
            }
        )
    }

    private fun initToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbarMessage).inflateMenu(R.menu.menu_message)
        ColorUtil.setColorMenuItem(requireView().findViewById<Toolbar>(R.id.toolbarMessage).menu.findItem(R.id.action_message_done).icon, resources)
        requireView().findViewById<Toolbar>(R.id.toolbarMessage).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_message_done -> {
                    // The field's text is saved as-is, including an empty string.
                    val text = requireView().findViewById<EditText>(R.id.textMessage).text.toString()
                    modelView.setMessage(text)
                    dismiss()
                }
            }
            // Returning false reports the click as not consumed, even after the done action has
            // already run.
            false
        }

        // Closing here never calls setMessage, so the view model keeps its earlier message.
        requireView().findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { dismiss() }
    }

    override fun onResume() {
        // The window is resized in onResume, once the dialog window exists. If there is no dialog,
        // the null-safe calls skip the resize.
        val params: WindowManager.LayoutParams? = dialog?.window?.attributes
        params?.width  = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog?.window?.attributes = params
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_message, menu)
    }
}
