/*
 * Runs the profile screen under Robolectric against a backend and a logged-in client. It checks an
 * account-removal request, a camera photo saved as the avatar, and a photo result that arrives
 * before the screen is resumed. The properties are set in order: backend first, then the login,
 * then a fully set-up ProfileActivity.
 */
package com.fenroLix.view.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import backend.byLogin
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private val backend = AppHost.startBackend()
    private val client = AppHost.logIn()
    /**
     * Built for every test, including the last one, which builds its own instance as well.
     */
    private val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()

    @After
    fun stop() = backend.stop()

    @Test
    fun askingToRemoveTheAccountShowsTheBackendsMessage() {
        val link = activity.findViewById<TextView>(R.id.deleteUser)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        AppHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Your request to remove the account has been received", ShadowToast.getTextOfLatestToast())
        // Beyond the toast, the backend has to hold the request on the client's own account.
        assertTrue(backend.byLogin(client.email)!!.removeRequested)
    }

    @Test
    fun aPhotoTakenWhileEditingIsSavedAsTheAvatar() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Registers an activity for the capture intent so that it resolves when the camera option
        // is chosen.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        shadowOf(activity).clickMenuItem(R.id.action_edit)
        activity.findViewById<ImageView>(R.id.userImagen).performClick()
        val options = (ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView
        // The dialog's list is measured and laid out by hand so that its first view holder exists
        // to be clicked.
        options.measure(0, 0); options.layout(0, 0, 500, 500)
        options.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // camera
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The view model holds the path the camera was told to write to, and the test writes an 8
        // by 8 JPEG there in the camera's place.
        val photo = ViewModelProvider(activity).get(ProfileModelView::class.java).absolutePathCamera!!
        java.io.File(photo).outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // No data intent comes back, so the screen has to take the photo from the saved path.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        val save = activity.findViewById<Button>(R.id.buttonSaveProfile)
        save.performClick()
        // The backend is checked only once the save button has turned invisible.
        AppHost.idleUntil { save.visibility == View.INVISIBLE }
        assertNotNull(backend.byLogin(client.email)!!.avatar)
    }

    @Test
    fun aPhotoReturnedToTheRecreatedScreenBeforeItsFirstLayoutIsShown() {
        // Created and started but never resumed, so the fragment has not been through onResume.
        val recreated = Robolectric.buildActivity(ProfileActivity::class.java).create().start().get()
        val fragment = recreated.supportFragmentManager.fragments.single() as ProfileFragment
        val photo = java.io.File(recreated.cacheDir, "photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Set straight on the fragment's view model, standing for the path kept across the
        // recreation.
        fragment.modelView.absolutePathCamera = photo.absolutePath
        fragment.onActivityResult(300, Activity.RESULT_OK, null) // the camera's answer, before onResume
        // The photo has to be on the image view at once, without waiting for a later layout or
        // resume.
        assertTrue(fragment.requireView().findViewById<ImageView>(R.id.userImagen).drawable is BitmapDrawable)
    }
}
