package com.fenroLix.datamodel

/**
 * Result of a request: its status, the data on success and the error otherwise.
 */
class Resource<out T>(val status: Status, val data: T?, val error: Error?) {

    enum class Status { SUCCESS, ERROR, EMPTY, LOADING }

    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        fun <T> error(error: Error?): Resource<T> = Resource(Status.ERROR, null, error)

        fun <T> loading(): Resource<T> = Resource(Status.LOADING, null, null)

        fun <T> empty(): Resource<T> = Resource(Status.EMPTY, null, null)
    }
}
