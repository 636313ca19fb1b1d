package com.fenroLix.datamodel

/**
 * Wraps a chat event: a received message with its data, an error, or the
 * channel having been opened.
 */
class ChatResource<out T> private constructor(val status: Status, val data: T?, val error: Error?) {

    enum class Status{ MESSAGE, ERROR, OPEN }

    /**
     * MESSAGE carries only data, ERROR only error, OPEN neither; the private constructor keeps
     * these pairings.
     */
    companion object {

        fun <T> message(data: T?): ChatResource<T> {
            return ChatResource(Status.MESSAGE, data, null)
        }

        fun <T> error(error: Error?): ChatResource<T> {
            return ChatResource(Status.ERROR, null, error)
        }

        fun <T> open(): ChatResource<T> {
            return ChatResource(Status.OPEN, null, null)
        }

    }
}
