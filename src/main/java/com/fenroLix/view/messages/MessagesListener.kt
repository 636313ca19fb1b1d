/*
 * Callbacks for a tapped message and for the reply action.
 */
package com.fenroLix.view.messages

import com.fenroLix.datamodel.Messages

interface MessagesListener {
    fun onClickMessage(message: Messages)
    fun onClickReplyMessage()
}
