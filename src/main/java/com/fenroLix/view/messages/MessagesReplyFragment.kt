/*
 * Shows a full-screen dialog for replying to the message stored in the shared MessagesModelView.
 * The subject is prefilled from that message, both fields must be non-empty, and the reply is sent
 * with the stored message's id. On success it shows a toast, tells the hosting MessagesListener
 * and closes itself; on failure it shows the error as a toast and stays open.
 */
package com.fenroLix.view.messages

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.ReplyMessage
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction

class MessagesReplyFragment : DialogFragment(){

    private var progress: MaterialDialog? = null
    /**
     * Taken from the activity's ViewModelProvider, so it is the same instance MessagesFragment
     * uses.
     */
    private lateinit var modelView: MessagesModelView
    private var listener: MessagesListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MessagesListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            modelView = ViewModelProvider(it).get(MessagesModelView::class.java)
        }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then; the transparent background and
        // match-parent size let the layout fill the screen.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setStyle(STYLE_NORMAL, R.style.Theme_MaterialComponents_Dialog_Alert)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_reply_messages, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        initView()
    }

    private fun initView() {
        // With no selected message the subject stays empty; otherwise it becomes "Re: " plus the
        // original subject.
        modelView.selectedMessage.value?.let {
            requireView().findViewById<EditText>(R.id.edt_subject).setText(
                "Re: ${it.subject}")
        }
        requireView().findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<Button>(R.id.btn_reply).setOnClickListener {
            validateData()
        }
    }

    private fun showProgress() {
        progress = UtilsFunction.showProgressDialog(requireContext(),getString(R.string.loading))
    }

    private fun dismissProgress() {
        progress?.dismiss()
    }

    private fun validateData() {
        // Checks run in order and stop at the first empty field, marking it with an error and
        // focusing it; text made only of spaces is not empty here and passes.
        if (requireView().findViewById<EditText>(R.id.edt_subject).text.toString() == "") {
            requireView().findViewById<EditText>(R.id.edt_subject).error = getString(R.string.no_empty)
            requireView().findViewById<EditText>(R.id.edt_subject).requestFocus()
        } else if (requireView().findViewById<EditText>(R.id.edt_body).text.toString() == "") {
            requireView().findViewById<EditText>(R.id.edt_body).error = getString(R.string.no_empty)
            requireView().findViewById<EditText>(R.id.edt_body).requestFocus()
        } else {
            replyMessage()
        }
    }

    private fun replyMessage() {
        // Without a selected message id nothing happens: no progress dialog and no request.
        modelView.selectedMessage.value?.id?.let { id ->
            showProgress()
            val reply = ReplyMessage(
                id,
                requireView().findViewById<EditText>(R.id.edt_subject).text.toString(),
                requireView().findViewById<EditText>(R.id.edt_body).text.toString()
            )
            modelView.replyMessage(reply).observe(viewLifecycleOwner, Observer { resource ->
                dismissProgress()
                if (resource.status == Resource.Status.SUCCESS && resource.data != null) {
                    context?.let { UtilsFunction.longToast(it, R.string.message_sent) }
                    // The listener is told before dismiss(), while the fragment is still attached.
                    listener?.onClickReplyMessage()
                    dismiss()
                } else {
                    context?.let { UtilsFunction.longToast(it, (resource?.error?.message) ?: "Error") }
                }
            })
        }

    }
}
