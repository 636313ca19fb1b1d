/*
 * Shows the user's messages as a paged list, fetching each page from the activity-scoped
 * MessagesModelView with the current list length as the offset. Every resume clears the list and
 * loads from offset 0, and scrolling near the end loads the next page until a page arrives empty.
 * Taps go to the hosting activity when it implements MessagesListener. A delete tap asks for
 * confirmation, sends the delete and, on success, reloads from the start.
 */
package com.fenroLix.view.messages

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Messages
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.MessagesAdapter

class MessagesFragment : Fragment(R.layout.fragment_messages){

    /**
     * Built in initRecycler from listMessages, so it is null until the view exists; every use is
     * null-safe.
     */
    private var adapterMessages: MessagesAdapter? = null
    private lateinit var modelView: MessagesModelView
    /**
     * Set only by the scroll listener and cleared whenever a page request succeeds or fails, so
     * repeated scrolls don't request the same pending page again.
     */
    private var isLoadingData: Boolean = false
    private var listener: MessagesListener? = null
    private var progress: MaterialDialog? = null
    private var listMessages: ArrayList<Messages> = ArrayList()
    /**
     * Turns false when a page comes back with no messages, which stops scroll paging until
     * getMessages() resets it.
     */
    private var moreData: Boolean = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MessagesListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoped to the activity, so this is the same instance, with the same selectedMessage,
            // that MessagesReplyFragment gets in that activity.
            modelView = ViewModelProvider(it).get(MessagesModelView::class.java)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecycler()
    }

    /**
     * Reloading on every resume means returning from another screen always starts again from the
     * first page.
     */
    override fun onResume() {
        super.onResume()
        getMessages()
    }

    /**
     * Order matters: the list and adapter are emptied before offset 0 is requested, so the new
     * first page is not appended after stale rows.
     */
    private fun getMessages() {
        moreData = true
        listMessages.clear()
        adapterMessages?.clear()
        getMessages("0")
    }

    private fun initRecycler() {
        // The callback's second argument picks the action: true asks to delete the message, false
        // passes it to the listener.
        adapterMessages = MessagesAdapter(listMessages)  { message, delete ->
            if (delete) {
                deleteMessage(message.id!!.toInt())
            } else {
                listener?.onClickMessage(message)
            }
        }
        val manager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerMessages).apply {
            layoutManager = manager
            adapter = adapterMessages
            recycledViewPool.clear()
        }

        // Loads the next page once the list is scrolled to its end
        requireView().findViewById<RecyclerView>(R.id.recyclerMessages).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Worked example: with 10 items, totalItemCount is 9; if position 8 is the last
                // visible, lastVisibleItem is 9 and 9 <= 9 starts a load, so paging begins once
                // the second-last row shows.
                val totalItemCount = manager.itemCount - 1
                val lastVisibleItem = manager.findLastVisibleItemPosition() + 1
                if (!isLoadingData && moreData && (totalItemCount <= lastVisibleItem)) {
                    isLoadingData = true
                    // The offset is the count already loaded, e.g. 20 messages in the list gives
                    // offset 20 for the next page.
                    getMessages(listMessages.size.toString())
                }
            }
        })

    }

    /**
     * Each call observes a new LiveData from the view model, tied to viewLifecycleOwner so it is
     * removed when the view is destroyed.
     */
    private fun getMessages(offset: String) {
        // Flags the adapter as loading and redraws it before the request goes out.
        adapterMessages?.isLoading = true
        adapterMessages?.notifyDataSetChanged()
        modelView.getMessagesList(offset).observe(viewLifecycleOwner, Observer { resource ->
            if (resource.status == Resource.Status.SUCCESS && resource.data != null) {
                adapterMessages?.isLoading = false
                isLoadingData = false
                // An empty page marks the end of the data; a non-empty one is appended in arrival
                // order.
                if (resource.data.messages.isEmpty()) {
                    moreData = false
                } else {
                    listMessages.addAll(resource.data.messages)
                }
                adapterMessages?.notifyDataSetChanged()
                // The empty state is decided on the whole list, not the page, so an empty later
                // page keeps the existing rows visible.
                if (listMessages.size == 0) {
                    UtilsFunction.show(requireView().findViewById<ConstraintLayout>(R.id.empty_messages))
                    UtilsFunction.hide(requireView().findViewById<RecyclerView>(R.id.recyclerMessages))
                } else {
                    UtilsFunction.hide(requireView().findViewById<ConstraintLayout>(R.id.empty_messages))
                    UtilsFunction.show(requireView().findViewById<RecyclerView>(R.id.recyclerMessages))
                }
            } else {
                // Failures clear the loading flags too, so a later scroll can retry the same
                // offset; moreData is left unchanged.
                isLoadingData = false
                adapterMessages?.isLoading = false
                adapterMessages?.notifyDataSetChanged()
                context?.let { UtilsFunction.longToast(it, (resource?.error?.message) ?: "Error") }
            }
        })
    }

    private fun deleteMessage(id: Int) {
        // The delete request is only sent from the dialog's confirm callback.
        UtilsFunction.showDialogAlert(requireContext(), getString(R.string.taxicoming_message), getString(R.string.delete_message), true) {
            sendDeleteMessage(id)
        }
    }

    private fun sendDeleteMessage(id: Int) {
        showProgress()
        modelView.deleteMessage(id.toString()).observe(viewLifecycleOwner, Observer { resource ->
            dismissProgress()
            if (resource.status == Resource.Status.SUCCESS && resource.data != null) {
                // Success reruns onResume, which clears everything and fetches from offset 0 so
                // the deleted row disappears.
                onResume()
            } else {
                context?.let { UtilsFunction.longToast(it, (resource?.error?.message) ?: "Error") }
            }
        })
    }

    private fun showProgress() {
        progress = UtilsFunction.showProgressDialog(requireContext(),getString(R.string.loading))
    }

    private fun dismissProgress() {
        progress?.dismiss()
    }

}
