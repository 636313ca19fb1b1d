package com.fenroLix.utils

import android.app.Activity
import android.net.Uri
import android.os.AsyncTask
import android.util.Log

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R

import java.io.File
import java.io.FileOutputStream

/**
 * Copies a content URI into a file on a background thread while a progress dialog is shown.
 */
class AsyncTaskCopyFile(val context: Activity,
                        private val sourceFile: Uri,
                        private val destineFile: File,
                        private val success: () -> Unit) : AsyncTask<String,String, Boolean>() {

    private var progress: MaterialDialog? = null

    override fun onPreExecute() {
        super.onPreExecute()

        progress = UtilsFunction.showProgressDialog(context, context.getString(R.string.loading_file))

    }

    override fun doInBackground(vararg params: String?): Boolean {

        try {
            // If the stream is null, nothing is copied, but the destination file is still created
            // or truncated.
            context.contentResolver.openInputStream(sourceFile).use {input ->
                FileOutputStream(destineFile).use {output ->
                    input?.copyTo(output)
                }
            }

            // The gallery is refreshed only after a copy that throws nothing.
            with(FileUtils) { context.applicationContext.refreshGallery(destineFile) }

        } catch (e: Throwable) {
            Log.e("CopyFile",e.message.toString())
        }

        // Always true, so success() runs even when the copy failed.
        return true

    }

    override fun onPostExecute(result: Boolean?) {
        super.onPostExecute(result)

        progress?.dismiss()
        success()
    }

}
