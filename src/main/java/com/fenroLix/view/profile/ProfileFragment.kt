/*
 * Shows the signed-in user's profile, lets them switch into an edit mode, save their name, tax id
 * and addresses, change the picture from the camera or gallery, and ask for account deletion.
 * onCreate gets a ProfileModelView scoped to the host activity. onViewCreated then calls
 * initDataView, which fills the fields, wires the listeners and starts in read-only mode. A
 * picture request first passes a runtime permission check (request codes 200 and 201), then opens
 * an activity for result (200 for gallery, 300 for camera). onActivityResult stores the chosen
 * path in modelView.absolutePathCamera and shows the image. The menu's edit item and editionEnable
 * keep the edit icon and the save button in opposite visibility.
 */
package com.fenroLix.view.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.KeyListener
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.firebaseCrashlytics
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.FileUtils
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.PictureSelectionAdapter
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.fragment_profile.*

class ProfileFragment : Fragment() {

    // Gallery access is checked against both storage permissions together.
    private val STORAGE_PERMISION = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    private val CAMERA = arrayOf(Manifest.permission.CAMERA)

    // True only while the fields are editable; the picture click opens the source dialog only in
    // this mode.
    internal var editionMode = false
    // Null until onCreateOptionsMenu runs, which is why editionEnable uses a safe call on it.
    private var iconEdition: MenuItem? = null
    // Assigned in onCreate from the activity's provider, so fragments of the same activity share
    // one instance; reading it before onCreate throws.
    internal lateinit var modelView: ProfileModelView
    
    // Kept in a field so the adapter's click callback can dismiss the dialog after dispatching the
    // chosen option.
    internal var dialog: MaterialDialog? = null
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_profile, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initDataView()
    }

    private fun initDataView() {
        val user = modelView.getUser()
        // The original key listener is parked in the tag so editionEnable can restore it; with a
        // null listener the name cannot be typed. editionEnable casts the tag back to KeyListener,
        // so nothing else may overwrite this tag.
        userNameEditText.tag = userNameEditText.keyListener /// Saved for enabled control
        userNameEditText.keyListener = null
        userNameEditText.clearFocus()
        user?.let {
            userNameEditText.setText(it.name)
            userMailEditText.setText(it.email)
            userPhoneEdiiText.setText(it.phone)
            // A company user with a logo shows the logo, otherwise the avatar is shown if present;
            // with neither, the layout's image stays. On a load failure Picasso shows the launcher
            // icon.
            if (it.isCompany && !it.logo.isNullOrEmpty()) {
                Picasso.get().load(it.logo).error(R.mipmap.ic_launcher_round).into(userImagen)
            } else if (!it.avatar.isNullOrEmpty()) {
                Picasso.get().load(it.avatar).error(R.mipmap.ic_launcher_round).into(userImagen)
            }
        }

        buttonSaveProfile.setOnClickListener {
            // The name is always required; the address is required only while the invoice box is
            // checked. For example, name "Ana" with the box checked and an empty address sets the
            // error on userAddressInvoice and sends nothing.
            if (TextUtils.isEmpty(userNameEditText.text.toString()) || (checkBoxInvoice.isChecked && userAddressEdiiText.text.toString().isEmpty())) {
                // Mark the first missing required field.
                if (TextUtils.isEmpty(userNameEditText.text.toString())) {
                    userNameEditText.error = getString(R.string.login_error_field_required)
                } else if (checkBoxInvoice.isChecked) {
                    if (userAddressEdiiText.text.toString().isEmpty()) {
                        userAddressInvoice.error = getString(R.string.login_error_field_required)
                    }
                }
            } else {
                lyProgress.visibility = View.VISIBLE
                // The returned LiveData is observed with viewLifecycleOwner. The progress overlay
                // stays up until a SUCCESS or ERROR status arrives, and success returns the screen
                // to read-only. Each click observes a new LiveData.
                modelView.updateProfile(
                        userNameEditText.text.toString(),
                        userNifEdiiText.text.toString(),
                        userAddressEdiiText.text.toString(),
                        userAddressInvoiceEdiiText.text.toString(),
                        checkBoxInvoice.isChecked
                ).observe(viewLifecycleOwner, Observer { resource ->
                    if (resource?.status == Resource.Status.SUCCESS) {
                        editionEnable(false)
                        lyProgress.visibility = View.GONE
                    } else if (resource?.status == Resource.Status.ERROR) {
                        lyProgress.visibility = View.GONE
                        context?.let { UtilsFunction.longToast(it, resource.error?.message ?: "Error") }
                    }
                })
            }

        }
        userImagen.setOnClickListener {
            if (editionMode) {
                // Options are told apart by their icon resource; an option with any other icon
                // only dismisses the dialog.
                val optionsMenu = UtilsFunction.getPictureOptions(context!!)
                dialog = MaterialDialog.Builder(context!!)
                        .title(getString(R.string.profile_select_picture_title))
                        .adapter(PictureSelectionAdapter(optionsMenu) {
                            when (it.icon) {
                                R.drawable.ic_photo_camera_white_24dp -> takePicture()
                                R.drawable.ic_photo_library_white_24dp -> selectImageFromGallery()
                            }
                            dialog?.dismiss()
                        }, null).negativeText(getString(R.string.dialog_button_cancel)).onNegative { dialog, _ ->
                            dialog.dismiss()
                        }.autoDismiss(true)
                        .show()
            }
        }

        // Each optional field is overwritten only when non-empty. The !! cannot fail here, because
        // a non-empty value implies user is non-null.
        if (!user?.invoiceAddress.isNullOrEmpty()) {
            userAddressInvoiceEdiiText.setText(user!!.invoiceAddress)
        }
        if (!user?.address.isNullOrEmpty()) {
            userAddressEdiiText.setText(user!!.address)
        }

        if (!user?.invoiceAddress.isNullOrEmpty()) {
            userAddressInvoiceEdiiText.setText(user!!.invoiceAddress)
        }

        if (!(user?.cifnif ?: "").isNullOrEmpty()) {
            userNifEdiiText.setText(user!!.cifnif)
        }

        // The invoice group starts visible only for a user with the invoice flag; afterwards the
        // checkbox toggles it.
        if (user != null && user.invoice) {
            group.visibility = View.VISIBLE
            checkBoxInvoice.isChecked = true
        } else {
            group.visibility = View.GONE
        }
        checkBoxInvoice.setOnClickListener {
            if (checkBoxInvoice.isChecked)
                group.visibility = View.VISIBLE
            else
                group.visibility = View.GONE
        }
        // Must run after the key listener is saved in the tag, since editionEnable casts that tag.
        editionEnable(false)
        setupDeleteUser()
    }

    // Asks for confirmation, then shows progress and observes deleteUser. On success with data it
    // toasts the server message, or a default text if the message is null; for any other emission
    // it toasts the error message or "Error". Progress is hidden on every emission.
    private fun requestDeleteUser() {
        val title = getString(R.string.taxicoming_message)
        val message = getString(R.string.dialog_message_delete_user)
        UtilsFunction.showDialogAlert(context, title, message, true) {
            UtilsFunction.show(lyProgress)
            modelView.deleteUser().observe(viewLifecycleOwner, Observer<Resource<ResponseModel>> { resource ->
                UtilsFunction.hide(lyProgress)
                if (resource.status == Resource.Status.SUCCESS && resource.data != null) {
                    context?.let {
                        UtilsFunction.longToast(it, resource.data?.message
                                ?: getString(R.string.message_delete_user))
                    }
                } else context?.let { UtilsFunction.longToast(it, resource.error?.message ?: "Error") }
            })
        }
    }

    private fun setupDeleteUser() {
        // The span covers the whole text, so a tap anywhere on deleteUser triggers the request;
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        val clickableSpan = LinkClickableSpan("", "", context) {
            requestDeleteUser()
        }
        val spannableStringBuilder = SpannableStringBuilder(getString(R.string.delete_user))
        spannableStringBuilder.setSpan(clickableSpan, 0, spannableStringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        deleteUser.movementMethod = LinkMovementMethod.getInstance()
        deleteUser.text = spannableStringBuilder
    }

    // Opens the camera directly when permission is held; otherwise asks, and
    // onRequestPermissionsResult reacts to code 201.
    internal fun takePicture() {
        if (PermissionUtil.hasPermissions(context, CAMERA)) {
            openCamera()
        } else {
            ActivityCompat.requestPermissions(activity!!, CAMERA, 201)
        }
    }

    // Same flow for the gallery with code 200; the same number is also used as the activity result
    // code for the gallery.
    internal fun selectImageFromGallery() {
        if (PermissionUtil.hasPermissions(context, STORAGE_PERMISION)) {
            openPhotoLibrary()
        } else {
            ActivityCompat.requestPermissions(activity!!, STORAGE_PERMISION, 200)
        }
    }

    // Runs only if some activity handles image capture and a file could be created; otherwise it
    // silently does nothing. The path is stored in the model before launch, because the result
    // intent carries no path and onActivityResult (code 300) reads it from there. The camera
    // writes the full image to the FileProvider URI.
    private fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context?.packageManager!!) != null) {
            // Create the File where the photo should go
            val photoFile = UtilsFunction.createImageFile(context)
            // Continue only if the File was successfully created
            photoFile?.let {
                modelView.absolutePathCamera = it.absolutePath
                val photoURI: Uri = FileProvider.getUriForFile(context!!,
                        "com.libercab.alsa.customer",
                        photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, 300)
            }
        }
    }

    // ACTION_GET_CONTENT with an image MIME type, shown through a chooser; the picked URI comes
    // back in data.data.
    private fun openPhotoLibrary() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, getString(R.string.profile_select_picture_title)), 200)
    }

    // Reopens the matching picker when verifyPermissions accepts the grant results, otherwise
    // shows a toast; other request codes are ignored.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            200 -> if (PermissionUtil.verifyPermissions(grantResults)) openPhotoLibrary()
            else context?.let { UtilsFunction.longToast(it, R.string.error_no_permision_granted) }
            201 -> if (PermissionUtil.verifyPermissions(grantResults)) openCamera()
            else context?.let { UtilsFunction.longToast(it, R.string.error_no_permision_granted) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)
        modelView = ViewModelProviders.of(activity!!).get(ProfileModelView::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_profile, menu)
        iconEdition = menu.findItem(R.id.action_edit)
        // The !! requires menu_profile to contain action_edit.
        ColorUtil.setColorMenuItem(iconEdition!!.icon, resources)
        super.onCreateOptionsMenu(menu, inflater)
    }

    // Only the edit item is handled here: it enables editing, which also hides the icon, and
    // returning true consumes the click.
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                R.id.action_edit -> {
                    editionEnable(true)
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    // Toggles every editable field and the invoice checkbox together. The key listener is restored
    // from the tag in both directions, and the name field gets focus each time. The save button
    // uses INVISIBLE, so it keeps its layout space.
    internal fun editionEnable(editionEnable: Boolean) {
        userName.isFocusableInTouchMode = editionEnable
        userName.isEnabled = editionEnable
        userNameEditText.keyListener = userNameEditText.tag as KeyListener
        userNameEditText.requestFocus()
        editionMode = editionEnable
        userAddressEdiiText.isEnabled = editionEnable
        userNifEdiiText.isEnabled = editionEnable
        userAddressEdiiText.isEnabled = editionEnable
        userAddressInvoiceEdiiText.isEnabled = editionEnable
        iconEdition?.isVisible = editionEnable.not()
        checkBoxInvoice.isClickable = editionEnable

        if (editionEnable) buttonSaveProfile.visibility = View.VISIBLE else buttonSaveProfile.visibility = View.INVISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Gallery result: the URI is resolved to a file path and stored in the same
        // absolutePathCamera field the camera uses, so the model holds the last picture from
        // either source. The bitmap is loaded at full size. Any exception is logged and sent to
        // Crashlytics, and the picture is left unchanged.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 200) {
            val filePath = data.data
            try {
                modelView.absolutePathCamera = FileUtils.getPath(context!!, filePath!!)
                val bitmap = MediaStore.Images.Media.getBitmap(context?.contentResolver, filePath)
                userImagen.setImageBitmap(bitmap)
            } catch (e: Throwable) {
                Log.e("ACTIVITY_RESULT", e.message.toString())
                firebaseCrashlytics.recordException(e)
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 300) {
            if (!modelView.absolutePathCamera.isNullOrEmpty()) {
                setPic()
            }
        }
    }

    private fun setPic() {
        // Get the dimensions of the View
        val targetW: Int = userImagen.width
        val targetH: Int = userImagen.height

        val bmOptions = BitmapFactory.Options().apply {
            // Get the dimensions of the bitmap
            inJustDecodeBounds = true

            // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
            // outHeight.
            BitmapFactory.decodeFile(modelView.absolutePathCamera, this)

            val photoW: Int = outWidth
            val photoH: Int = outHeight
            // Determine how much to scale down the image; a view not yet laid out keeps it whole
            val scaleFactor: Int = if (targetW > 0 && targetH > 0) Math.min(photoW / targetW, photoH / targetH) else 1
            // Decode the image file into a Bitmap sized to fill the view
            inJustDecodeBounds = false
            inSampleSize = scaleFactor
            inPurgeable = true
        }
        userImagen.setImageBitmap(BitmapFactory.decodeFile(modelView.absolutePathCamera, bmOptions))
    }
}
