/*
 * Copies the content at a Uri into a file on a background thread while a progress dialog shows,
 * then asks the gallery to pick up the file. onPreExecute opens the dialog, and doInBackground
 * copies and refreshes. onPostExecute closes the dialog and then runs success or shows a failure
 * toast.
 */
package com.fenroLix.utils

import android.app.Activity
import android.net.Uri
import android.os.AsyncTask
import android.util.Log

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R

import java.io.File
import java.io.FileOutputStream

class AsyncTaskCopyFile(val context: Activity,
                        private val sourceFile: Uri,
                        private val destineFile: File,
                        private val success: () -> Unit) : AsyncTask<String,String, Boolean>() {

    /**
     * Set on the UI thread in onPreExecute and dismissed in onPostExecute.
     */
    private var progress: MaterialDialog? = null

    override fun onPreExecute() {
        super.onPreExecute()

        progress = UtilsFunction.showProgressDialog(context, context.getString(R.string.loading_file))

    }

    override fun doInBackground(vararg params: String?): Boolean {

        try {
            // A null stream fails the copy before the destination file is opened (and truncated).
            context.contentResolver.openInputStream(sourceFile).use {input ->
                if (input == null) return false
                FileOutputStream(destineFile).use {output ->
                    input.copyTo(output)
                }
            }

            // This runs only after both streams are closed, so the gallery sees the finished file.
            with(FileUtils) { context.applicationContext.refreshGallery(destineFile) }

        } catch (e: Throwable) {
            // Any error, a failed gallery refresh included, returns false, so the toast can appear
            // even though the file was written.
            Log.e("CopyFile",e.message.toString())
            return false
        }

        // True only after a copy that threw nothing, so success() runs only then.
        return true

    }

    override fun onPostExecute(result: Boolean?) {
        super.onPostExecute(result)

        progress?.dismiss()
        if (result == true) success()
        else UtilsFunction.longToast(context, R.string.failed_get_image)
    }

}
