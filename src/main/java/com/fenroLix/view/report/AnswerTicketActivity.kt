/*
 * Lets the user answer a support ticket with a text comment and photo attachments, then uploads
 * everything as one multipart request. Photos come from the camera or the gallery and are stored
 * as files grouped under a per-screen id. Every add, replace or delete ends in validateItems,
 * which reloads that group from storage, sets which add controls are visible and rebuilds the
 * thumbnail rows. Sending shows a progress dialog that the upload callbacks update, and the local
 * photos are deleted only after a successful response.
 */
package com.fenroLix.view.report

import android.content.Intent
import android.provider.MediaStore
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.apijson.ProgressRequestBody
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.FileUtils
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.view.adapter.PictureSelectionAdapter
import com.squareup.picasso.Picasso

import java.io.File

import kotlinx.android.synthetic.main.activity_reply_ticket.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class AnswerTicketActivity : AppCompatActivity(), ProgressRequestBody.UploadCallBacks {

    /**
     * Requested together before any capture or pick; verifyPermission runs its action only when
     * all three are granted.
     */
    private val STORAGE_PERMISION = arrayOf(android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Request codes: camera and gallery results add a photo, the replace code overwrites an
     * existing one, and the permission code tags the runtime permission request.
     */
    private val INTENT_CAMERA = 100
    private val INTENT_GALLERY = 101
    private val INTENT_REPLACE = 102
    private val INTENT_PERMISSION = 200
    private lateinit var modelView: ReportViewModel
    /**
     * Group key for this screen's photo files, set once in initId.
     */
    private var id: String? = null
    /**
     * Target of the camera capture, kept because the camera result intent does not say where the
     * image was written.
     */
    private var photoFile: File? = null
    private var ticketId: String? = null
    /**
     * File to overwrite when a gallery pick was started as a replace.
     */
    private var oldPath: File? = null
    private var dialog: MaterialDialog? = null
    private var pDialog: MaterialDialog? = null
    /**
     * Snapshot of this screen's photos from the last validateItems; sendAnswer uploads exactly
     * this list.
     */
    private var listFiles: List<File> = emptyList()

    /**
     * initId must run before validateItems so the file lookup has a group key. All three add
     * controls start a new photo, never a replacement.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reply_ticket)
        initId()
        initializeModelView()
        setupFont()
        initToolbar()
        validateItems()
        btnAddOtherImage.setOnClickListener { verifyPermission { captureImage(false) } }
        btnAdd.setOnClickListener { verifyPermission { captureImage(false) } }
        imageItem.setOnClickListener { verifyPermission { captureImage(false) } }
    }

    /**
     * The sender line is shown only when the extra is non-null and non-empty. A missing ticketId
     * is not caught here but makes sendAnswer throw.
     */
    private fun initId() {
        ticketId = intent.getStringExtra("ticketId")
        val userTicket = intent.getStringExtra("userTicket")
        val contentTicket = intent.getStringExtra("contentTicket")
        if (userTicket != null && userTicket != "") {
            text_sender_tickets.show()
            text_sender_tickets.text = userTicket
        } else {
            text_sender_tickets.hide()
        }
        text_body_tickets.text = contentTicket
        // id is fixed for this activity instance and names every photo file stored for this
        // answer; the rest of the screen depends on it being set before validateItems runs.
        id = FileUtils.getRandomNum()
    }


    private fun setupFont() {
        UtilsFunction.fontAlsaBold(text_title_tickets, 20.0f)
        UtilsFunction.fontAlsaBold(text_sender_tickets, 20.0f)
        UtilsFunction.fontAlsaRegular(text_body_tickets, 16.0f)
        UtilsFunction.fontAlsaRegular(edtCommentReport, 20.0f)
        UtilsFunction.fontAlsaRegular(btnAdd, 20.0f)
        UtilsFunction.fontAlsaRegular(btnAddOtherImage, 20.0f)
    }

    private fun initializeModelView() {
        modelView = ViewModelProvider(this).get(ReportViewModel::class.java)
    }

    /**
     * The chooser picks the action by the clicked option's icon resource; any other icon only
     * closes the dialog. replace and path are passed on unchanged.
     */
    internal fun captureImage(replace: Boolean, path: File? = null) {
        val listImage = UtilsFunction.getPictureOptions(this@AnswerTicketActivity)
        dialog = MaterialDialog.Builder(this)
                .title(getString(R.string.profile_select_picture_title))
                .adapter(PictureSelectionAdapter(listImage) {
                    when (it.icon) {
                        R.drawable.ic_photo_camera_white_24dp -> {
                            openCamera(replace, path)
                        }
                        R.drawable.ic_photo_library_white_24dp -> {
                            openGallery(replace, path)
                        }
                    }
                    dialog?.dismiss()
                }, null)
                .negativeText(getString(R.string.dialog_button_cancel))
                .onNegative { dialog, _ -> dialog.dismiss() }
                .autoDismiss(true)
                .show()
    }

    /**
     * When permissions are missing, the request is made but success is not stored or rerun, so
     * after granting the user has to tap again.
     */
    internal fun verifyPermission(success: () -> Unit) {
        if (PermissionUtil.hasPermissions(this, STORAGE_PERMISION)) {
            success()
        } else {
            ActivityCompat.requestPermissions(this,
                    STORAGE_PERMISION, INTENT_PERMISSION)
        }
    }

    /**
     * Does nothing while id is null. The output file is passed through FileProvider as a content
     * URI. If no camera app can handle the intent, a toast is shown.
     */
    private fun openCamera(replace: Boolean, path: File?) {
        if (id != null) {
            // Replacing reuses the existing file so the camera overwrites it in place; otherwise a
            // new file is created under id.
            photoFile = if (!replace || path == null) {
                with(FileUtils) { getFilePhoto(id!!) }
            } else {
                path
            }
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(packageManager) != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.libercab.alsa.customer", photoFile!!))
                startActivityForResult(intent, INTENT_CAMERA)
            } else {
                UtilsFunction.longToast(this, R.string.failed_open_camera)
            }
        }

    }

    /**
     * The request code carries whether this is a replace, since the chooser result does not.
     */
    private fun openGallery(replace: Boolean, path: File?) {
        if (replace) {
            oldPath = path
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(Intent.createChooser(intent, getString(R.string.profile_select_picture_title)),
                if (replace) INTENT_REPLACE else INTENT_GALLERY)
    }

    /**
     * With 0 files the card is shown and the add-other button hidden; with 1 or 2 the button shows
     * and the card hides; with 3 or more the button is hidden and the card keeps its last state.
     * For example, picking a third photo hides the button.
     */
    private fun validateItems() {
        if (id != null) {
            // Files are grouped under id, so only photos taken or picked in this screen are
            // listed.
            listFiles = with(FileUtils) { getFilesPhoto(id!!) }
        }
        if (listFiles.isEmpty()) {
            btnAddOtherImage.visibility = View.GONE
            cardImage.visibility = View.VISIBLE
        }
        when (listFiles.size) {
            in 1..2 -> {
                btnAddOtherImage.visibility = View.VISIBLE
                cardImage.visibility = View.GONE
            }
            else -> {
                btnAddOtherImage.visibility = View.GONE
            }
        }

        addFiles()
    }

    private fun initToolbar() {
        setSupportActionBar(toolBarHistory)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolBarHistory.setNavigationOnClickListener { finish() }
    }

    /**
     * Rows are rebuilt from scratch on each call; removeAllViews keeps rows from being duplicated.
     */
    private fun addFiles() {
        linearItemsReport.removeAllViews()
        listFiles.forEach { file ->
            val view = LayoutInflater.from(this).inflate(R.layout.item_image_report, null, false)
            view.run {
                val btnReplace = findViewById<Button>(R.id.btnItemReplace)
                val btnDelete = findViewById<Button>(R.id.btnItemDelete)
                // Each row's handlers capture its own file, so replace and delete act on that
                // photo only.
                val imageItem = findViewById<ImageView>(com.libercab.alsa.customer.R.id.imageItem)
                UtilsFunction.fontAlsaRegular(btnReplace, 20.0f)
                UtilsFunction.fontAlsaRegular(btnDelete, 20.0f)
                Picasso.get().load(file).into(imageItem)
                imageItem.setOnClickListener { openImage(file) }
                btnReplace.setOnClickListener {
                    verifyPermission { captureImage(true, file) }
                }

                btnDelete.setOnClickListener {
                    // Deletes the file on disk, then reloads the list so the visibility and rows
                    // match storage.
                    with(FileUtils) { this@AnswerTicketActivity.deleteFile(file) }
                    validateItems()
                }
                linearItemsReport.addView(view)
            }
        }
    }

    /**
     * The data set in the constructor is overwritten by setDataAndType. The read grant lets the
     * viewer open this app's content URI.
     */
    private fun openImage(path: File) {
        val intent = Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.setDataAndType(
                FileProvider.getUriForFile(this, "com.libercab.alsa.customer", path),
                "image/*")
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(intent)
    }

    /**
     * Each branch needs RESULT_OK and its own saved state. Camera output is compressed in place, a
     * gallery pick is copied into the id group, and a replace pick overwrites oldPath. Each branch
     * refreshes through validateItems when it finishes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == INTENT_CAMERA && resultCode == RESULT_OK && photoFile != null) {
            FileUtils.compressImage(photoFile!!) { validateItems() }
        }

        if (requestCode == INTENT_GALLERY && resultCode == RESULT_OK && data?.data != null && id != null) {
            with(FileUtils) { copyFilePhoto(data.data!!, id!!) { validateItems() } }
        }

        if (requestCode == INTENT_REPLACE && resultCode == RESULT_OK && data?.data != null && id != null && oldPath != null) {
            with(FileUtils) { copyAndReplacePhoto(data.data!!, oldPath!!) { validateItems() } }
        }
    }

    /**
     * Only a denial is reported; a grant does nothing here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == INTENT_PERMISSION) {
            if (!PermissionUtil.verifyPermissions(grantResults)) {
                UtilsFunction.longToast(this@AnswerTicketActivity, R.string.error_no_permision_granted)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_report, menu)
        return true
    }

    /**
     * Only the send item is consumed; other items return false. Up navigation goes through the
     * toolbar listener set in initToolbar.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.nav_send -> {
                validateData()
                true
            }
            else -> false
        }
    }

    /**
     * Only an exactly empty comment is rejected, so a comment of spaces is sent.
     */
    private fun validateData() {
        if (edtCommentReport.text.toString() == "") {
            edtCommentReport.error = getString(R.string.no_empty)
            edtCommentReport.requestFocus()
        } else {
            //Send report
            sendAnswer()
        }
    }

    /**
     * Sends one plain-text part for the comment and one attachments[] part per file, named by its
     * path. Every array slot is filled in the loop, so requireNoNulls does not throw. The index is
     * 1-based for the progress text, so the second of three files reads 2/3.
     */
    private fun sendAnswer() {
        showProgress()
        val type = MediaType.parse("text/plain")
        val comment: RequestBody = RequestBody.create(type, edtCommentReport.text.toString())
        val parts = arrayOfNulls<MultipartBody.Part>(listFiles.size)

        for (index in listFiles.indices) {
            val file = listFiles[index]
            val body = ProgressRequestBody(index + 1, MediaType.parse("image/*"), file, this@AnswerTicketActivity)
            parts[index] = MultipartBody.Part.createFormData("attachments[]", file.path, body)
        }

        modelView.setAnswer(ticketId!!, comment, parts.requireNoNulls()).observe(this, Observer { response ->
            if (response?.status == Resource.Status.SUCCESS && response.data != null) {
                dismissProgress()
                with(FileUtils) { this@AnswerTicketActivity.deleteAllFiles(listFiles) }
                setResult(200, Intent())
                finish()
            } else {
                dismissProgress()
                UtilsFunction.longToast(this@AnswerTicketActivity, response.error?.message ?: "Error")
            }
        })
    }

    //UploadCallBacks Interface
    override fun onProgressUploadFile(fileIndex: Int, percentage: Int) {
        // Updates only while the dialog is showing and the activity is not finishing, e.g. the
        // sent-files label followed by 2/3 45%. Any throwable is logged and the upload continues.
        try {
            if (!isFinishing && pDialog != null && pDialog!!.isShowing) {
                val stringBuilder = StringBuilder()
                stringBuilder.append(getString(R.string.sent_files)).append(" ")
                stringBuilder.append(fileIndex).append("/").append(listFiles.size).append(" ")
                stringBuilder.append(percentage).append("%")
                pDialog!!.setContent(stringBuilder.toString())
            }
        } catch (throwable: Throwable) {
            Log.e("ReportActivity", throwable.message.toString())
        }
    }

    /**
     * The returned dialog is kept so the progress callbacks and dismissProgress can reach it.
     */
    private fun showProgress() {
        pDialog = UtilsFunction.showProgressDialog(this, getString(R.string.sent_report))
    }

    /**
     * The same guard as the progress update avoids dismissing a dialog that is closed or whose
     * activity is finishing.
     */
    private fun dismissProgress() {
        try {
            if (!isFinishing && pDialog != null && pDialog!!.isShowing) {
                pDialog!!.dismiss()
            }
        } catch (throwable: Throwable) {
            Log.e("ReportActivity", throwable.message.toString())
        }
    }

}
