/*
 * Shows one message's detail, starting from the selection held in the activity's
 * MessagesModelView. The views are filled at once from that cached object. On every resume the
 * fragment marks the message read, fetches the full detail and redraws with it, or shows a toast
 * on failure. setData fills the title, HTML body, sender, date and the reply and call buttons,
 * then rebuilds the list of collapsible reply rows. The reply button re-selects the message and
 * opens MessagesReplyFragment as a child dialog.
 */
package com.fenroLix.view.messages

import android.os.Bundle
import android.text.util.Linkify
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Messages
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import java.util.concurrent.atomic.AtomicBoolean

class MessagesDetailFragment : Fragment(R.layout.fragment_message_detail) {

    /**
     * Set only when an activity is attached in onCreate; every later use assumes it was set.
     */
    private lateinit var modelView: MessagesModelView
    /**
     * Keeps the most recent dialog so dismissProgress can close it; each getData call overwrites
     * it.
     */
    private var progress: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            modelView = ViewModelProvider(it).get(MessagesModelView::class.java)
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Draws the cached list copy straight away, before the detail request in onResume returns.
        modelView.selectedMessage.value?.let {
            setData(it)
        }

    }

    override fun onResume() {
        super.onResume()
        // Also runs when the activity calls onResume directly after a reply, so the detail is
        // refetched then.
        getData()
    }

    private fun showProgress(){
        progress = UtilsFunction.showProgressDialog(requireContext(), getString(R.string.loading))
    }

    private fun dismissProgress(){
        progress?.dismiss()
    }

    private fun getData(){
        // With no selected message or a null id, nothing happens: no progress dialog and no
        // request.
        val id = modelView.selectedMessage.value?.id
        id?.let {
            showProgress()
            modelView.readedMessage(id.toString())
            // Observed with viewLifecycleOwner so the callback stops when the view is destroyed.
            // The progress dialog is dismissed on the first emission, whatever its status.
            modelView.getMessageDetail(id.toString()).observe(viewLifecycleOwner, Observer { resource ->
                //Rimuovo il progress bar
                dismissProgress()

                val data = resource?.data
                // Only SUCCESS with non-null data redraws. Any other case, including SUCCESS with
                // null data, falls through to the toast, which shows the error message or "Error".
                if(resource?.status == Resource.Status.SUCCESS && data != null){
                    setData(data)
                }else{
                    //Utilizzo il context in quanto il fragment potrebbe non essere più presente
                    //Quindi usare requireContext provocherebbe il crash
                    context?.let {
                        val mex = resource?.error?.message ?: "Error"
                        UtilsFunction.longToast(it, mex)
                    }
                }
            })
        }
    }

    private fun setData(item : Messages) {

        // A null subject clears the title instead of leaving the previous text.
        requireView().findViewById<TextView>(R.id.text_title_message).text = item.subject ?: ""
        //Inserisco il body del messaggio
        item.body?.let {
            // A null or empty body leaves whatever text the view already held.
            if(it != ""){
                requireView().findViewById<TextView>(R.id.text_body_message).text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
                Linkify.addLinks(requireView().findViewById<TextView>(R.id.text_body_message), Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
            }
        }


        //Inserisco il sender del messaggio assieme alla data e orario
        item.sender?.let {
            if(it != ""){
                requireView().findViewById<TextView>(R.id.text_sender_message).text = it
            }else{
                UtilsFunction.hide(requireView().findViewById<TextView>(R.id.text_sender_message))
            }
        } ?: UtilsFunction.hide(requireView().findViewById<TextView>(R.id.text_sender_message))
        // A null date falls back to "00/00/0000" before formatting, and a null time falls back to
        // "0:00".
        requireView().findViewById<TextView>(R.id.text_date_message).text = "${UtilsFunction.getDateFormat(item.date ?: "00/00/0000", 2)} ${item.time ?: "0:00"}"

        //Se il messaggio può avere una risposta attivo il tasto per andare in risposta
        if(item.canReplies){
            UtilsFunction.show(requireView().findViewById<Button>(R.id.view_reply_button))
        }else{
            UtilsFunction.hide(requireView().findViewById<Button>(R.id.view_reply_button))
        }
        // The listener is set even while the button is hidden; it captures this item.
        requireView().findViewById<Button>(R.id.view_reply_button).setOnClickListener {
            showReplyMessage(item)
        }


        //Displaying phone number or not
        val phoneNumber = item.metadata?.call_number
        // The button shows for any non-null number, including an empty string.
        if(phoneNumber != null){
            UtilsFunction.show(requireView().findViewById<Button>(R.id.view_call_button))
        }else{
            UtilsFunction.hide(requireView().findViewById<Button>(R.id.view_call_button))
        }
        //Gestisco l'evento click sul pulsante per consentire la chiamata
        requireView().findViewById<Button>(R.id.view_call_button).setOnClickListener {
            // The "0" fallback only matters if phoneNumber is null, and in that case the button
            // was hidden above.
            UtilsFunction.callNumber(requireContext(), phoneNumber ?: "0")
        }

        //Aggiungo le repliche al messaggio
        addRepliesMessages(item.replies ?: emptyList())

    }

    private fun addRepliesMessages(list : List<Messages>){

        // With an empty list, removeAllViews is skipped, so reply rows from an earlier setData
        // call stay on screen.
        if(list.isNotEmpty()){
            requireView().findViewById<LinearLayout>(R.id.linear_response_message).removeAllViews()

            for(i in 0 until list.count()){

                //Definisco l'oggetto che rappresenta l'elemento
                val item = list[i]

                //Istanzio la vista che descrive l'elemento
                val reply = LayoutInflater.from(requireContext()).inflate(R.layout.item_message_reply, null, false)


                val linearExpand = reply.findViewById<LinearLayout>(R.id.linear_expand)
                val headerExpand = reply.findViewById<LinearLayout>(R.id.header_expand)
                val iconArrow = reply.findViewById<ImageView>(R.id.icon_arrow)


                val d_sender = reply.findViewById<TextView>(R.id.d_sender)
                val d_date = reply.findViewById<TextView>(R.id.d_date)
                val d_description = reply.findViewById<TextView>(R.id.text_description)

                // A separate flag for each row, captured by that row's listener, so each reply
                // expands and collapses on its own.
                val isExpanded: AtomicBoolean = AtomicBoolean(false)

                item.sender?.let {
                    if(it != ""){
                        d_sender.text = it
                    }else{
                        UtilsFunction.hide(d_sender)
                    }
                } ?: UtilsFunction.hide(d_sender)
                d_date.text = "${UtilsFunction.getDateFormat(item.date ?: "00/00/0000", 2)} ${item.time ?: "0:00"}"

                item.body?.let {
                    if(it != ""){
                        d_description.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        Linkify.addLinks(d_description, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
                    }
                }


                //Riduco la vista
                UtilsFunction.reduceViewHeight(linearExpand, headerExpand)

                // Tapping toggles between the expand and collapse animations and swaps the arrow
                // icon to match the new state.
                linearExpand.setOnClickListener {
                    if(!isExpanded.get()){
                        UtilsFunction.expandedAnimationViewHeight(linearExpand, headerExpand)
                        iconArrow.background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_keyboard_arrow_up_24)
                        isExpanded.set(true)
                    }else{
                        UtilsFunction.reduceAnimationViewHeight(linearExpand, headerExpand)
                        iconArrow.background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_keyboard_arrow_down_24)
                        isExpanded.set(false)
                    }
                }


                requireView().findViewById<LinearLayout>(R.id.linear_response_message).addView(reply)
            }
        }
    }

    private fun showReplyMessage(message : Messages) {
        // Stores the message as selected so MessagesReplyFragment can read it from the shared
        // model. The dialog is shown through childFragmentManager, so it belongs to this fragment.
        modelView.setSelectedMessage(message)
        val transaction = childFragmentManager.beginTransaction()
        val replyDialogFragment = MessagesReplyFragment()
        replyDialogFragment.show(transaction, "dialog")
    }


}
