/*
 * Lets the user write a report with a subject, a comment, an optional ticket type and up to three
 * photos, then uploads it all as one multipart request. onCreate reads the intent extras to fix
 * `id`, `mode`, `serviceId` and `permalink`, then builds the screen. The photo buttons run through
 * the permission check, the source dialog, then the camera or gallery. onActivityResult has
 * FileUtils store the picture, and validateItems reloads the list for `id` and redraws the
 * thumbnails. The send action checks the fields, builds the parts with per-file progress reported
 * back to onProgressUploadFile, and observes the ViewModel result.
 */
package com.fenroLix.view.report

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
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
import com.fenroLix.utils.getTypeTicket
import com.fenroLix.view.adapter.PictureSelectionAdapter
import com.squareup.picasso.Picasso

import java.io.File

import kotlinx.android.synthetic.main.activity_report.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Implements UploadCallBacks so each ProgressRequestBody built in sendReport can report its upload
 * progress back to this activity.
 */
class ReportActivity : AppCompatActivity(), ProgressRequestBody.UploadCallBacks {
    /**
     * All three permissions must be granted before verifyPermission runs its action. Camera and
     * gallery share this one gate.
     */
    private val STORAGE_PERMISION = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Request codes. onActivityResult uses them to tell camera, gallery-add and gallery-replace
     * results apart, and onRequestPermissionsResult uses INTENT_PERMISSION.
     */
    private val INTENT_CAMERA = 100
    private val INTENT_GALLERY = 101
    private val INTENT_REPLACE = 102
    private val INTENT_PERMISSION = 200

    /**
     * Current attachments, reloaded from FileUtils by validateItems. Their order sets the upload
     * index shown in the progress text.
     */
    var listFiles = listOf<File>()
    private var pDialog: MaterialDialog? = null
    private var dialog: MaterialDialog? = null
    private var id: String? = null
    private lateinit var modelView: ReportViewModel
    /**
     * Camera target file, kept across the activity-result round trip so onActivityResult knows
     * what to compress.
     */
    private var photoFile: File? = null
    /**
     * File a gallery pick should overwrite, set only in replace mode and read when INTENT_REPLACE
     * returns.
     */
    private var oldPath: File? = null
    /**
     * "new_ticket" shows the type spinner and sends `type`. "service_report" sends `serviceId`.
     * Any other value sends neither.
     */
    private var mode = ""
    private var permalink: String? = null
    private var serviceId: String? = null
    /**
     * Filled from the spinner. An empty value means no type part is added to the request.
     */
    private var type = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        // Must run before validateItems, which needs `id` to list the stored photos.
        initId()
        initializeModelView()
        setupFont()
        initToolbar()
        validateItems()
        // If permissions are missing, only the system request is shown. onRequestPermissionsResult
        // does not rerun the capture, so the user has to tap again.
        btnAddOtherImage.setOnClickListener { this@ReportActivity.verifyPermission { this@ReportActivity.captureImage(false) } }
        btnAdd.setOnClickListener { this@ReportActivity.verifyPermission { this@ReportActivity.captureImage(false) } }
        imageItem.setOnClickListener { this@ReportActivity.verifyPermission { this@ReportActivity.captureImage(false) } }
    }

    private fun initId() {
        // Uses the service id when one was passed. Otherwise, or if reading the extras throws, it
        // falls back to FileUtils.getRandomNum(), so `id` then comes from that call rather than
        // the intent.
        id = try {
            serviceId = this.intent.getStringExtra("serviceId")
            permalink = this.intent.getStringExtra("permalink")
            mode = this.intent.getStringExtra("mode") ?: ""
            serviceId ?: FileUtils.getRandomNum()
        } catch (e: Throwable) {
            FileUtils.getRandomNum()
        }
        // A service report starts with a prefilled subject built from the permalink.
        if (serviceId != null) {
            edtSubjectReport.setText("Incidencia servicio $permalink")
        }
        if (mode == "new_ticket") {
            UtilsFunction.show(linear_new_ticket)
            initializeSpinner()
        } else {
            UtilsFunction.hide(linear_new_ticket)
        }
    }

    private fun initializeSpinner() {
        spinner_type_ticket.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Maps the spinner position to the ticket type string that sendReport sends.
                type = position.getTypeTicket()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    private fun setupFont() {
        val size = 20f
        UtilsFunction.fontAlsaRegular(textMessage, size)
        UtilsFunction.fontAlsaRegular(edtCommentReport, size)
        UtilsFunction.fontAlsaRegular(edtSubjectReport, size)
        UtilsFunction.fontAlsaRegular(btnAdd, size)
        UtilsFunction.fontAlsaRegular(btnAddOtherImage, size)
        UtilsFunction.fontAlsaRegular(txt_type, 19f)
    }

    private fun initializeModelView() {
        modelView = ViewModelProvider(this).get(ReportViewModel::class.java)
    }

    /**
     * With replace true, `path` is the existing attachment to overwrite. Otherwise a new photo is
     * added.
     */
    fun captureImage(replace: Boolean, path: File? = null) {
        val pictureOptions = UtilsFunction.getPictureOptions(this)
        this.dialog = MaterialDialog.Builder(this)
                .title(getString(R.string.profile_select_picture_title))
                .adapter(PictureSelectionAdapter(pictureOptions, { selectImageItem -> when (selectImageItem.icon) {
                    R.drawable.ic_photo_camera_white_24dp -> openCamera(replace, path)
                    R.drawable.ic_photo_library_white_24dp -> openGallery(replace, path)
                    else -> {
                    }
                }
                    dialog?.dismiss()
                }), null)
                .negativeText(getString(R.string.dialog_button_cancel))
                .onNegative { dialog, which -> dialog.dismiss() }
                .autoDismiss(true)
                .show()
    }

    fun verifyPermission(success: () -> Unit) {
        if (PermissionUtil.hasPermissions(this, STORAGE_PERMISION)) {
            success()
        } else {
            ActivityCompat.requestPermissions(this, STORAGE_PERMISION, INTENT_PERMISSION)
        }
    }

    private fun openCamera(replace: Boolean, path: File?) {
        if (id != null) {
            // When replacing, the camera writes straight over the existing file. Otherwise
            // FileUtils creates a new file for `id`.
            photoFile = if (replace && path != null) path else with(FileUtils) { getFilePhoto(id!!) }
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // resolveActivity returns null when no app can handle image capture, so a toast is
            // shown instead of crashing.
            if (intent.resolveActivity(packageManager) != null) {
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.libercab.alsa.customer", photoFile!!))
                startActivityForResult(intent, INTENT_CAMERA)
            } else {
                UtilsFunction.longToast(this, R.string.failed_open_camera)
            }
        }
    }

    private fun openGallery(replace: Boolean, path: File?) {
        // The target is saved now because the picked image only arrives later, in
        // onActivityResult.
        if (replace) oldPath = path
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(Intent.createChooser(intent, getString(R.string.profile_select_picture_title)), if (replace) INTENT_REPLACE else INTENT_GALLERY)
    }

    /**
     * Visibility rules. With 0 files, the large card is shown and "add other" is hidden. With 1 or
     * 2 files, "add other" is shown and the card is hidden. With 3 or more, "add other" is hidden
     * and the card keeps its last state. This caps additions from the UI at three. If `id` is
     * null, the previous list is kept.
     */
    private fun validateItems() {
        if (id != null) listFiles = with(FileUtils) { getFilesPhoto(id!!) }
        if (listFiles.isEmpty()) {
            btnAddOtherImage.visibility = View.GONE
            cardImage.visibility = View.VISIBLE
        }
        when (listFiles.size) {
            in 1..2 -> {
                btnAddOtherImage.visibility = View.VISIBLE
                cardImage.visibility = View.GONE
            }
            else -> btnAddOtherImage.visibility = View.GONE
        }
        addFiles()
    }

    private fun initToolbar() {
        setSupportActionBar(toolBarHistory)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowHomeEnabled(true)
        toolBarHistory.setNavigationOnClickListener { finish() }
    }

    /**
     * Rebuilds every thumbnail row from scratch, so calling it again after a change never
     * duplicates rows.
     */
    private fun addFiles() {
        this.linearItemsReport.removeAllViews()
        for (file in listFiles) {
            val view = LayoutInflater.from(this)
                    .inflate(R.layout.item_image_report, null, false)
            val btnItemReplace = view.findViewById<Button>(R.id.btnItemReplace)
            val btnItemDelete = view.findViewById<Button>(R.id.btnItemDelete)
            // This id comes from a different R class than the rest of the layout lookups.
            val viewImage = view.findViewById<ImageView>(com.libercab.alsa.customer.R.id.imageItem)
            UtilsFunction.fontAlsaRegular(btnItemReplace, 20f)
            UtilsFunction.fontAlsaRegular(btnItemDelete, 20f)
            Picasso.get().load(file).into(viewImage)
            viewImage.setOnClickListener { openImage(file) }
            btnItemReplace.setOnClickListener { this@ReportActivity.verifyPermission { this@ReportActivity.captureImage(true, file) } }
            btnItemDelete.setOnClickListener {
                // After deleting, validateItems reloads the list from storage so the rows and
                // buttons match what is left.
                with(FileUtils) { this@ReportActivity.deleteFile(file) }
                this@ReportActivity.validateItems()
            }
            linearItemsReport.addView(view)
        }
    }

    private fun openImage(path: File) {
        // The read-URI grant lets the external viewer open a FileProvider URI that it could not
        // access otherwise.
        val intent = Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val imageUri = FileProvider.getUriForFile(this, "com.libercab.alsa.customer", path)
        intent.setDataAndType(imageUri, "image/*")
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(intent)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The three checks are independent. Each successful result ends in a FileUtils callback
        // that refreshes the list through validateItems.
        if (requestCode == INTENT_CAMERA && resultCode == Activity.RESULT_OK && photoFile != null) {
            // The captured photo is compressed in place, and the list is only reloaded once that
            // finishes.
            FileUtils.compressImage(photoFile!!) { validateItems() }
        }
        if (requestCode == INTENT_GALLERY && resultCode == Activity.RESULT_OK && data != null && data.data != null && id != null) {
            with(FileUtils) { copyFilePhoto(data.data!!, id!!) { validateItems() } }
        }
        if (requestCode == INTENT_REPLACE && resultCode == Activity.RESULT_OK && data != null && data.data != null && id != null && oldPath != null) {
            with(FileUtils) { copyAndReplacePhoto(data.data!!, oldPath!!) { validateItems() } }
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Denial only shows a toast. A grant does nothing further.
        if (requestCode == INTENT_PERMISSION && !PermissionUtil.verifyPermissions(grantResults)) {
            UtilsFunction.longToast(this, R.string.error_no_permision_granted)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_report, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.nav_send -> {
                validateData()
                true
            }
            else -> false
        }
    }

    private fun validateData() {
        // Only an exactly empty string is rejected, so whitespace-only text passes. The subject is
        // checked first, so only one error is shown at a time.
        if (this.edtSubjectReport.text.toString() == "") {
            this.edtSubjectReport.error = getString(R.string.no_empty)
            this.edtSubjectReport.requestFocus()
        } else if (this.edtCommentReport.text.toString() == "") {
            this.edtCommentReport.error = getString(R.string.no_empty)
            this.edtCommentReport.requestFocus()
        } else
            sendReport()
    }

    private fun sendReport() {
        showProgress()
        // Subject and comment are always sent as plain-text parts.
        val subject = RequestBody.create(MediaType.parse("text/plain"), edtSubjectReport.text.toString())
        val comment = RequestBody.create(MediaType.parse("text/plain"), edtCommentReport.text.toString())
        var serviceIdType: RequestBody? = null
        // The service id is sent only in service_report mode. Otherwise the ViewModel receives
        // null for it.
        if (serviceId != null && mode == "service_report") {
            serviceIdType = RequestBody.create(MediaType.parse("text/plain"), serviceId!!)
        }
        var typeRequest: RequestBody? = null
        if (type != "" && mode == "new_ticket") {
            typeRequest = RequestBody.create(MediaType.parse("text/plain"), type)
        }


        // Every index is filled in the loop below, so requireNoNulls will not throw. For example,
        // with three files the second one reports as 2/3.
        val parts = arrayOfNulls<MultipartBody.Part>(listFiles.size)
        for (i in listFiles.indices) {
            val file = listFiles[i]
            // The index is passed 1-based so the progress text reads like "2/3 40%" rather than
            // starting at 0.
            val fileBody = ProgressRequestBody(i + 1, MediaType.parse("image/*"), file , this)
            parts[i] = MultipartBody.Part.createFormData("attachments[]", file.path, fileBody)
        }
        // Every emitted Resource is handled. Any emission that is not SUCCESS closes the progress
        // dialog and shows the failure toast.
        modelView
                .sendReport(subject, comment, serviceIdType,parts.requireNoNulls(),typeRequest)
                .observe(this, Observer { response ->
                    if (response != null && response.status == Resource.Status.SUCCESS) {
                        // Success with data deletes the local photos only after the user confirms
                        // the dialog, then finishes with result code 100. Success without data
                        // counts as a failure.
                        if (response.data != null) {
                            dismissProgress()
                            val title = getString(R.string.report_sent)
                            val message = getString(R.string.message_report_sent)
                            UtilsFunction.showDialogAlert(this, title, message, false) {
                                with(FileUtils) { this@ReportActivity.deleteAllFiles(listFiles) }
                                setResult(100, Intent())
                                finish()
                            }
                        } else {
                            dismissProgress()
                            UtilsFunction.longToast(this, R.string.failed_sent_report)
                        }
                    } else {
                        dismissProgress()
                        UtilsFunction.longToast(this, R.string.failed_sent_report)
                    }
                })
    }

    /**
     * Upload callbacks can arrive while the activity is finishing or after the dialog closes. The
     * content is only updated while the dialog is showing, and any exception is logged, not
     * thrown.
     */
    override fun onProgressUploadFile(fileIndex: Int, percentage: Int) {
        try {
            if (!isFinishing && pDialog != null) {
                if (pDialog!!.isShowing) {
                    pDialog!!.setContent("${getString(R.string.sent_files)} $fileIndex/${this.listFiles.size} $percentage%")
                }
            }
        } catch (e: Throwable) {
            Log.e("ReportActivity", e.message.toString())
        }
    }

    /**
     * Replaces any earlier pDialog reference. Both dismissProgress and onProgressUploadFile act on
     * whichever dialog was created last.
     */
    private fun showProgress() {
        val title = getString(R.string.sent_report)
        pDialog = UtilsFunction.showProgressDialog(this, title)
    }

    /**
     * The checks and catch keep a late dismiss during finishing from throwing.
     */
    fun dismissProgress() {
        try {
            if (!isFinishing && pDialog != null) {
                if (pDialog!!.isShowing) {
                    pDialog!!.dismiss()
                }
            }
        } catch (e: Throwable) {
            Log.e("ReportActivity", e.message.toString())
        }
    }
}
