/*
 * Shows one support ticket, first from the selected ticket in the activity-shared ReportViewModel
 * and then refreshed through showTicket. It renders the subject, HTML body, sender, attachment
 * links and a list of replies that can be expanded and collapsed. Tapping an attachment checks
 * storage permission, then either opens a saved copy or asks the view model to download it.
 * Download progress and the result come back through LiveData observed in setUpViewModel. The
 * reply button starts AnswerTicketActivity, and its result reloads the ticket. modelView is
 * assigned in onCreate and must exist before onActivityCreated runs.
 */
package com.fenroLix.view.report

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Answers
import com.fenroLix.datamodel.Attachments
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Tickets
import com.fenroLix.utils.FileUtils
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction

import kotlinx.android.synthetic.main.fragment_tickets_detail.view.*

import java.util.concurrent.atomic.AtomicBoolean

class TicketsDetailFragment : Fragment(R.layout.fragment_tickets_detail) {

    /**
     * Obtained with ViewModelProvider(activity), so selectedTicket is shared with the host
     * activity. It is assigned only when an activity is attached in onCreate, and every later use
     * assumes that happened.
     */
    private lateinit var modelView: ReportViewModel

    /**
     * Each showProgress call replaces this reference. onProgressDownloadFile updates its text and
     * dismissProgress closes it.
     */
    private var progressDialog: MaterialDialog? = null

    /**
     * Both permissions are checked and requested together before any attachment download.
     */
    private val STORAGE_PERMISION = arrayOf<String>(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * The last ticket rendered by setData, which openSetAnswer uses to choose whom the reply
     * quotes.
     */
    private var ticket: Tickets? = null

    /**
     * Request code matched in onRequestPermissionsResult. It is the same number as the reply
     * activity's request code, but the two arrive through separate callbacks.
     */
    private val INTENT_PERMISSION = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            modelView = ViewModelProvider(it).get(ReportViewModel::class.java)
        }
    }

    /**
     * The cached selection is rendered at once, so the screen shows content while showTicket
     * fetches the fresh copy, which setData renders again.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        modelView.selectedTicket.value?.let {
            ticket = it
            setData(it)
        }
        // Observers are registered before getData starts a request.
        setUpViewModel()
        getData()

        this.requireView().btn_reply_ticket.setOnClickListener {
            openSetAnswer()
        }
    }

    private fun openSetAnswer() {
        val intent = Intent(context, AnswerTicketActivity::class.java)
        // The id comes from the view model rather than from ticket, so it is sent even before the
        // fetched ticket arrives.
        intent.putExtra("ticketId", modelView.selectedTicket.value?.id)
        // Reply to the latest answer if there is one, otherwise to the ticket itself
        val answers = ticket?.answers
        if (answers != null && answers.isNotEmpty()) {
            // For example, a ticket with three answers quotes answers[2], the most recent.
            val answer = answers.get(answers.size - 1)
            intent.putExtra("userTicket", answer.answeredBy)
            intent.putExtra("contentTicket", answer.content)
        } else {
            intent.putExtra("userTicket", ticket?.petitioner)
            intent.putExtra("contentTicket", ticket?.content)
        }
        // onActivityResult handles this same code 200 by reloading the ticket.
        startActivityForResult(intent, 200)
    }

    private fun setUpViewModel() {
        modelView.init()
        // Observers use viewLifecycleOwner, so they stop when the view is destroyed, even if the
        // fragment remains.
        modelView.downloadFileProgress.observe(viewLifecycleOwner) { progress ->
            onProgressDownloadFile(progress)
        }

        modelView.downloadFileObserver.observe(viewLifecycleOwner) {
            dismissProgress()
            // The pair carries an error message in first and the file in second. A null error with
            // a file offers to open it, and a non-null error becomes a toast. If both are null,
            // only the dialog is dismissed.
            if (it.first == null) {
                if (it.second != null) {
                    UtilsFunction.showDialogAlert(
                        context,
                        getString(R.string.taxicoming_message),
                        getString(R.string.message_download_file),
                        true
                    ) {
                        context?.let { context ->
                            with(FileUtils) { context.openFile(it.second) }
                        }
                    }
                }
            } else {
                context?.let { context ->
                    UtilsFunction.longToast(context, it.first ?: "Error")
                }
            }
        }
    }

    private fun showProgress() {
        progressDialog =
            UtilsFunction.showProgressDialog(requireContext(), getString(R.string.loading))
    }

    internal fun dismissProgress() {
        progressDialog?.dismiss()
    }

    /**
     * Each emission closes the progress dialog and then either renders the ticket or shows the
     * error message, falling back to "Error".
     */
    private fun getData() {
        showProgress()
        modelView.selectedTicket.value?.id?.let {
            modelView.showTicket(it).observe(viewLifecycleOwner) {
                dismissProgress()
                if (it?.status == Resource.Status.SUCCESS && it?.data != null) {
                    setData(it.data)
                } else {
                    context?.let { context ->
                        UtilsFunction.longToast(context, it?.error?.message ?: "Error")
                    }
                }
            }
        }
    }

    /**
     * When content is null or empty, the body text from an earlier render is left in place. When
     * attachments or answers are null, their sections are not touched.
     */
    private fun setData(data: Tickets) {
        ticket = data
        this.requireView().text_title_tickets.text = data.subject ?: ""
        data.content?.let {
            if (it != "") {
                this.requireView().text_body_tickets.text =
                    HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
                Linkify.addLinks(this.requireView().text_body_tickets, Linkify.ALL)
            }
        }
        // A null or empty petitioner hides the sender row.
        data.petitioner.let {
            if (it != null && it != "") {
                this.requireView().text_sender_tickets.text = it
            } else {
                UtilsFunction.hide(this.requireView().text_sender_tickets)
            }
        }
        data.attachments?.let {
            if (it.isNotEmpty()) {
                addFilesTicket(it)
            } else {
                // Only an empty list hides the evidence section; a null list leaves it as it was.
                UtilsFunction.hide(this.requireView().linear_evidences)
            }
        }

        data.answers?.let {
            addRepliesTickets(it)
        }
    }

    private fun addFilesTicket(files: List<Attachments>) {
        if (files.isNotEmpty()) {
            // The container is cleared first, so rendering the cached ticket and then the fetched
            // one does not duplicate the links.
            this.requireView().linear_evidences_tickets.removeAllViews()
            files.forEach { file ->
                val txt = TextView(context)
                txt.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.blue_line
                    )
                )
                txt.setTextAppearance(
                    context,
                    android.R.style.TextAppearance_Small
                )
                txt.paintFlags = txt.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                txt.text = file.label
                txt.setPadding(0, 0, 0, 5)
                // Each link captures its own attachment's label and id.
                txt.setOnClickListener(View.OnClickListener {
                    verifyPermission {
                        downloadFile(file.label, file.id)
                    }
                })
                this.requireView().linear_evidences_tickets.addView(txt)
            }
        }
    }

    /**
     * When the permissions are already held, success runs immediately. Otherwise the permissions
     * are requested and success is not stored, so after granting, the user has to tap the link
     * again.
     */
    internal fun verifyPermission(success: () -> Unit) {
        if (PermissionUtil.hasPermissions(context, STORAGE_PERMISION)) {
            success.invoke()
        } else {
            ActivityCompat.requestPermissions(
                activity!!,
                STORAGE_PERMISION,
                INTENT_PERMISSION
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only a denial is reported; granting does nothing further here.
        if (requestCode == INTENT_PERMISSION) {
            if (!PermissionUtil.verifyPermissions(grantResults)) {
                context?.let {
                    UtilsFunction.longToast(it, R.string.error_no_permision_granted)
                }
            }
        }
    }

    /**
     * Nothing happens unless both the id and the label are non-null. The local copy is looked up
     * by the id as a string plus the label; for example, id 15 and label "a.pdf" check ("15",
     * "a.pdf"). An existing file is opened directly. Otherwise a progress dialog appears, and the
     * view model downloads to the path from getFileTicket; completion arrives through
     * downloadFileObserver.
     */
    internal fun downloadFile(file: String?, key: Int?) {
        key?.let { id ->
            file?.let { label ->
                if (context != null && with(FileUtils) { context!!.isFileTicketExists(
                        id.toString(),
                        label
                    ) }
                ) {
                    context?.let {
                        with(FileUtils) { it.openFile(
                            context?.let {
                                it.getFileTicket(
                                    id.toString(), label
                                )
                            }
                        ) }
                    }
                } else {
                    showProgress()
                    modelView.downloadFileTicket(
                        id.toString(),
                        context?.let {
                            with(FileUtils) { it.getFileTicket(
                                id.toString(), label
                            ) }
                        }
                    )

                }
            }

        }
    }

    private fun onProgressDownloadFile(progress: Double) {
        val activity: Activity? = activity
        // Skips the update once the activity is gone or finishing, so no dialog of a closing
        // screen is touched.
        if (activity == null || activity.isFinishing) {
            return
        }
        // The value is printed with a KB suffix; for example, 12.5 becomes ": 12.5KB" after the
        // download label.
        progressDialog?.setContent(getString(R.string.download_file) + ": " + progress + "KB")
    }

    /**
     * The reply list is rebuilt from scratch with one inflated item per answer, after removing any
     * earlier items.
     */
    private fun addRepliesTickets(answers: List<Answers>) {
        if (answers.isNotEmpty()) {
            this.requireView().linear_response_tickets.removeAllViews()
            for (i in 0 until answers.size) {
                // A per-item flag captured by that item's click listener, used as a mutable holder
                // inside the lambda.
                val isExpanded: AtomicBoolean = AtomicBoolean(false)
                val response = answers[i]

                val reply = LayoutInflater.from(requireContext()).inflate(R.layout.item_tickets_reply, null, false)

                val linearExpand = reply.findViewById<LinearLayout>(R.id.linear_expand)
                val headerExpand = reply.findViewById<LinearLayout>(R.id.header_expand)
                val arrowIcon = reply.findViewById<ImageView>(R.id.icon_arrow)
                val sender = reply.findViewById<TextView>(R.id.d_sender)
                val body = reply.findViewById<TextView>(R.id.text_description)
                val linearEvidences = reply.findViewById<LinearLayout>(com.libercab.alsa.customer.R.id.linear_evidences)
                val linearFiles = reply.findViewById<LinearLayout>(com.libercab.alsa.customer.R.id.linear_evidences_tickets)

                response.answeredBy.let {
                    if (it != null && it != "") {
                        sender.text = it
                    } else {
                        UtilsFunction.hide(sender)
                    }
                }

                response.content?.let {
                    if (it != "") {
                        body.text =
                            HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        // Only web addresses and phone numbers become links here, while the ticket
                        // body uses Linkify.ALL.
                        Linkify.addLinks(body, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
                    }
                }
                // Unlike the ticket's attachments, the reply's attachments are read without a null
                // check.
                if (response.attachments.isNotEmpty()) {
                    UtilsFunction.show(linearEvidences)
                    // Cleared before filling, even though the item was just inflated.
                    linearFiles.removeAllViews()
                    response.attachments.forEach { file ->
                        val txt = TextView(context)
                        txt.setTextColor(
                            ContextCompat.getColor(
                                context!!,
                                R.color.blue_line
                            )
                        )
                        txt.setTextAppearance(
                            context,
                            android.R.style.TextAppearance_Small
                        )
                        txt.paintFlags = txt.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                        txt.text = file.label
                        txt.setPadding(0, 0, 0, 5)

                        txt.setOnClickListener(View.OnClickListener {
                            verifyPermission {
                                downloadFile(file.label, file.id)
                            }
                        })

                        linearFiles.addView(txt)
                    }
                } else {
                    UtilsFunction.hide(linearEvidences)
                }

                // The latest reply starts expanded, the others collapsed
                if(i == answers.size - 1) {
                    UtilsFunction.expandedAnimationViewHeight(linearExpand, headerExpand)
                    arrowIcon.background = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_baseline_keyboard_arrow_up_24
                    )
                    isExpanded.set( true )
                } else {
                    // The collapsed start uses reduceViewHeight, while taps use the animated
                    // reduceAnimationViewHeight.
                    UtilsFunction.reduceViewHeight(linearExpand, headerExpand)
                }
                // Taps toggle between expanded and collapsed, keeping isExpanded and the arrow
                // icon in step with the height change.
                linearExpand.setOnClickListener(View.OnClickListener {
                    if (!isExpanded.get()) {
                        UtilsFunction.expandedAnimationViewHeight(linearExpand, headerExpand)
                        arrowIcon.background = ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_baseline_keyboard_arrow_up_24
                        )
                        isExpanded.set( true )
                    } else {
                        UtilsFunction.reduceAnimationViewHeight(linearExpand, headerExpand)
                        arrowIcon.background = ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_baseline_keyboard_arrow_down_24
                        )
                        isExpanded.set(false)
                    }
                })

                // Items are appended in list order, so the expanded latest reply ends up last.
                this.requireView().linear_response_tickets.addView(reply)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only code 200 is handled, and the ticket is reloaded whatever resultCode is, so a
        // cancelled reply also triggers a refetch.
        when (requestCode) {
            200 -> {
                getData()
            }
        }
    }
}
