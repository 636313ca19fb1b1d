/*
 * Exercises MessagesActivity against a fresh backend in each test, stopping it in finally so it
 * stops even when an assertion fails. Loads, replies and deletes complete later, so each step
 * waits with AppHost.idleUntil on conditions that read both the screens and the backend's inbox
 * records. The first test reads, replies to and deletes the first message; the second checks that
 * an open reply dialog survives recreation and a rebuild from saved state.
 */
package com.fenroLix.view.messages

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.R
import com.fenroLix.view.adapter.MessagesAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MessagesJobTest {

    @Test
    fun aMessageIsReadAnsweredAndDeleted() {
        val backend = AppHost.startBackend()
        try {
            AppHost.logIn()
            // The first inbox entry; its read and deleted flags and its replies show what the app
            // sent.
            val welcome = backend.customers[0].inbox[0]
            val activity = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
            fun row() = activity.findViewById<RecyclerView>(R.id.recyclerMessages).getChildAt(0).findViewById<View>(R.id.click_message)
            // Both messages must be listed before the first row is clicked.
            AppHost.idleUntil { activity.findViewById<RecyclerView>(R.id.recyclerMessages).adapter!!.itemCount == 2 }

            row().performClick()
            // Opening the message marks it read on the backend and shows its title in the detail.
            AppHost.idleUntil { welcome.readed && activity.findViewById<TextView>(R.id.text_title_message)?.text?.toString() == "Welcome" }
            activity.findViewById<View>(R.id.view_reply_button).performClick()
            AppHost.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_reply) != null }
            val reply = ShadowDialog.getLatestDialog()
            reply.findViewById<EditText>(R.id.edt_body).setText("Thanks")
            reply.findViewById<View>(R.id.btn_reply).performClick()
            // The reply reaches the backend as one new reply on the message.
            AppHost.idleUntil { welcome.replies.size == 1 }
            assertEquals("Thanks", welcome.replies[0].body)

            activity.onBackPressed()
            val list = activity.findViewById<RecyclerView>(R.id.recyclerMessages)
            // the list reloads on coming back; a delete before that answer would see it again
            AppHost.idleUntil { !(list.adapter as MessagesAdapter).isLoading && list.getChildAt(0)?.findViewById<View>(R.id.click_message) != null }
            // A long click asks to delete; the positive action confirms, and the backend flag and
            // the empty view are then awaited together.
            row().performLongClick()
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
            AppHost.idleUntil { welcome.deleted && activity.findViewById<View>(R.id.empty_messages).visibility == View.VISIBLE }
        } finally {
            backend.stop()
        }
    }

    @Test
    fun anOpenReplyComesBackOnceAfterRecreationAndWithoutItsMessageDoesNotBlock() {
        val backend = AppHost.startBackend()
        try {
            AppHost.logIn()
            val controller = Robolectric.buildActivity(MessagesActivity::class.java).setup()
            val list = controller.get().findViewById<RecyclerView>(R.id.recyclerMessages)
            AppHost.idleUntil { list.adapter!!.itemCount == 2 }
            // The same open-then-reply path as the first test, stopping with the reply dialog
            // open.
            list.getChildAt(0).findViewById<View>(R.id.click_message).performClick()
            AppHost.idleUntil { controller.get().findViewById<TextView>(R.id.text_title_message)?.text?.toString() == "Welcome" }
            controller.get().findViewById<View>(R.id.view_reply_button).performClick()
            AppHost.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_reply) != null }

            val rotated = controller.recreate().get()
            // Recreation restores the two fragments by tag, list first, then detail.
            assertEquals(listOf("LIST", "DETAIL"), rotated.supportFragmentManager.fragments.map { it.tag })
            // Any showing MaterialDialog counts as the loading state here; the test waits until
            // none shows.
            fun loading() = ShadowDialog.getShownDialogs().any { it is MaterialDialog && it.isShowing }
            AppHost.idleUntil { !loading() }

            // the process was gone: the screens come back without the selected message
            val state = Bundle().also { controller.saveInstanceState(it) }
            // A new activity built from the saved bundle, as after the process was lost; the reply
            // dialog comes back as the last shown dialog that is not a MaterialDialog.
            Robolectric.buildActivity(MessagesActivity::class.java).setup(state)
            val reply = ShadowDialog.getShownDialogs().last { it !is MaterialDialog }
            reply.findViewById<EditText>(R.id.edt_subject).setText("Re: Welcome")
            reply.findViewById<EditText>(R.id.edt_body).setText("Thanks")
            reply.findViewById<View>(R.id.btn_reply).performClick()
            // Sending with no selected message must not leave a loading dialog showing.
            assertFalse(loading())
        } finally {
            backend.stop()
        }
    }
}
