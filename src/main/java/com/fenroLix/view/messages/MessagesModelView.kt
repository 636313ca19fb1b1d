/*
 * Passes each messages request from the list and reply screens straight to one MessagesRepository,
 * returning its LiveData results, and keeps the message picked for replying.
 */
package com.fenroLix.view.messages

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroLix.apijson.repository.MessagesRepository
import com.fenroLix.datamodel.Messages
import com.fenroLix.datamodel.MessagesList
import com.fenroLix.datamodel.ReplyMessage
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel

class MessagesModelView : ViewModel() {

    private val repository = MessagesRepository()
    /**
     * Holds the message a reply is written for; if it is unset, the reply dialog leaves the
     * subject blank and never sends.
     */
    var selectedMessage: MutableLiveData<Messages> = MutableLiveData()

    fun setSelectedMessage(message: Messages) {
        // setValue applies the value at once and must be called on the main thread.
        selectedMessage.setValue(message)
    }

    fun getMessagesList(offset: String): LiveData<Resource<MessagesList>> {
        return repository.getMessagesList(offset)
    }

    fun getMessageDetail(id: String): LiveData<Resource<Messages>> {
        return repository.getMessageDetail(id)
    }

    fun readedMessage(id: String) {
        repository.readedMessage(id)
    }

    fun deleteMessage(id: String): LiveData<Resource<ResponseModel>> {
        return repository.deleteMessage(id)
    }

    fun replyMessage(replyMessage: ReplyMessage): LiveData<Resource<Messages>> {
        return repository.replyMessage(replyMessage)
    }

}
