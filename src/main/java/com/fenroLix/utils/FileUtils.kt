/*
 * Keeps photo, ticket and audio files for each id under the external cache dir in fenroLix/photo,
 * fenroLix/ticket and fenroLix/audio subfolders. Photo and audio names default to a millisecond
 * timestamp. The folder getters create the id folder on demand, so even the existence checks
 * create it. Copying from a Uri and compressing both rewrite files and then call the caller's
 * success lambda. Deletion walks directories depth first and asks the media scanner to rescan each
 * file before removing it.
 */
package com.fenroLix.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.fenroLix.R
import java.io.File
import java.io.FileOutputStream

object FileUtils {

    // Resolves a media document Uri to a file path through the MediaStore data column
    private fun getRealPathFromURIAPI19(context: Context, uri: Uri): String {
        // Stays empty, and is returned as-is, when the id is rejected with
        // IllegalArgumentException or no row matches.
        var filePath = ""
        try {
            val wholeID = DocumentsContract.getDocumentId(uri)
            // Document ids have the form "type:number", and index 1 takes the part after the
            // colon: "image:42" gives "42". An id without a colon fails at the index.
            val id = wholeID.split((":").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]

            val columns = arrayOf(MediaStore.Images.Media.DATA)
            val sel = MediaStore.Images.Media._ID + "=?"

            // Only the external images table is searched, matched by _ID. A null cursor becomes an
            // NPE, which the catch below does not handle.
            val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, sel, arrayOf(id), null)
                    ?: throw NullPointerException()

            val columnIndex = cursor.getColumnIndex(columns[0])

            // Only the first row is read, and an empty result leaves filePath as "".
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex)
            }
            cursor.close()
        } catch (e: IllegalArgumentException) {
        }
        return filePath
    }

    fun getPath(context: Context, uri: Uri): String {
        return getRealPathFromURIAPI19(context, uri)
    }

    private fun Context.getFilePath(): String {
        // externalCacheDir is null when external storage is unavailable, and then !! throws. Every
        // address helper below depends on this path.
        return externalCacheDir!!.absolutePath
    }

    fun getRandomNum(): String {

        // Two calls in the same millisecond return the same text, so default names can collide.
        return System.currentTimeMillis().toString()
    }

    /**
     * With id "7" and name "123", the result is <cache>/fenroLix/photo/7/IMG_123.jpeg. Only the
     * folder is created, not the file.
     */
    fun Context.getFilePhoto(id: String, name: String = getRandomNum()): File {
        val addressPhoto = getAddressPhoto(id)
        if (!addressPhoto.exists()) {
            addressPhoto.mkdirs()
        }
        return File(addressPhoto, "IMG_$name.jpeg")
    }

    /**
     * Unlike photos and audio, the name is used exactly as given, with no prefix or extension
     * added.
     */
    fun Context.getFileTicket(id: String, name: String): File {
        val addressFileTicket = getAddressFileTicket(id)
        if (!addressFileTicket.exists()) {
            addressFileTicket.mkdirs()
        }
        return File(addressFileTicket, name)
    }

    fun Context.getFileAudio(id: String, name: String = getRandomNum()): File {
        val addressAudio = getAddressAudio(id)
        if (!addressAudio.exists()) {
            addressAudio.mkdirs()
        }

        return File(addressAudio, "AUDIO_$name.m4a")
    }

    /**
     * Each of these checks goes through a getter, so it creates the id folder as a side effect.
     */
    fun Context.isFileTicketExists(id: String, name: String): Boolean {
        return getFileTicket(id, name).exists()
    }

    /**
     * Pass the bare name: isFileExists(id, "123") checks IMG_123.jpeg.
     */
    fun Context.isFileExists(id: String, name: String): Boolean {
        return getFilePhoto(id, name).exists()
    }

    fun Context.isFileExistsAudio(id: String, name: String): Boolean {
        return getFileAudio(id, name).exists()
    }

    /**
     * Matches by substring, not by exact name, so "12" also matches "IMG_123.jpeg". Returns the
     * first hit in list order, or null if there is none.
     */
    fun isFileExistsInList(list: List<File>, name: String): File? {
        list.forEach {
            if (it.name.contains(name)) {
                return it
            }
        }
        return null
    }

    fun Activity.copyFilePhoto(sourceFile: Uri, id: String, name: String = getRandomNum(), success: () -> Unit) {
        try {
            val addressPhoto = getAddressPhoto(id)
            if (!addressPhoto.exists()) {
                addressPhoto.mkdirs()
            }
            val output = File(addressPhoto, "IMG_$name.jpeg")

            // The empty target is created before the copy starts, so the file exists while the
            // copy fills it.
            if (!output.exists())
                output.createNewFile()
            // success is passed on as the completion callback of the copy task.
            AsyncTaskCopyFile(this, sourceFile, output) {
                success()
            }.execute()
        } catch (e: Throwable) {
            // Failures while creating the folder, the file or the task show this toast, and
            // success is not called.
            UtilsFunction.longToast(this, R.string.failed_get_image)
        }
    }

    fun Activity.copyAndReplacePhoto(newImage: Uri, oldImage: File, success: () -> Unit) {
        // Writes into oldImage itself, so the old content is replaced under the same name.
        AsyncTaskCopyFile(this, newImage, oldImage) {
            success()
        }.execute()
    }

    fun compressImage(file: File, success: () -> Unit) {
        // Decoded before the stream is opened, because opening FileOutputStream truncates the
        // file; a file that doesn't decode is left as it is.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return
        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                out.flush()
                out.close()
                bitmap.recycle()
            }
            // Runs only after the stream is closed. Any error skips it silently.
            success()
        } catch (e: Throwable) {
        }
    }

    /**
     * Sorting with this comparator puts the oldest files first. A missing file has lastModified 0,
     * so it sorts first.
     */
    fun compareDate(file1: File, file2: File): Int {
        val firstDate = file1.lastModified()
        val secondDate = file2.lastModified()

        if (firstDate < secondDate)
            return -1
        else if (firstDate == secondDate)
            return 0
        else
            return 1
    }

    fun Context.deleteAllFiles(files: List<File>): Boolean {
        files.forEach {
            deleteFile(it)
        }
        // Returns true whatever happens, because deleteFile catches and logs its own errors.
        return true
    }

    fun Context.deleteFile(file: File) {
        try {
            if (file.exists()) {
                // Children are deleted first, because File.delete does not remove a non-empty
                // directory.
                if (file.isDirectory) {
                    val list = file.listFiles()
                    list.forEach {
                        deleteFile(it)
                    }
                } else
                    applicationContext.refreshGallery(file)
                file.delete()
            }
        } catch (e: Throwable) {
            Log.e("DeleteFile", e.message.toString())
        }
    }

    fun Context.getFilesPhoto(id: String): List<File> {
        // A missing folder also fails canRead, which gives an empty list.
        if (!getAddressPhoto(id).canRead()) {
            return emptyList()
        }
        return getAddressPhoto(id).listFiles { image: File -> image.exists() && image.isFile && getMimeImage(image) }.toList()
    }

    private fun getMimeImage(file: File): Boolean {
        // An unknown extension has no MIME type and counts as not an image.
        return getMime(file)?.startsWith("image") ?: false
    }

    private fun getMime(file: File): String? {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.name))
    }

    private fun getExtension(fileName: String): String {
        return if (fileName.contains(".")) {
            // Takes the text after the last dot: "IMG_1.jpeg" gives "jpeg" and "a.tar.gz" gives
            // "gz".
            fileName.substring(fileName.lastIndexOf(".") + 1)
        } else {
            ""
        }
    }

    fun Context.refreshGallery(file: File) {
        // The completion callback only logs the scanned path and the Uri it got.
        MediaScannerConnection.scanFile(applicationContext, arrayOf(file.absolutePath), null) { path, uri ->
            Log.i("refreshGallery", path + " & " + uri)
        }
    }

    private fun Context.getAddressPhoto(id: String): File {
        // The leading slash in the child path still resolves under the cache dir, because File
        // joins it to the parent.
        return File(getFilePath(), "/fenroLix/photo/$id")
    }

    private fun Context.getAddressFileTicket(id: String): File {
        return File(getFilePath(), "/fenroLix/ticket/$id")
    }

    private fun Context.getAddressAudio(id: String): File {
        return File(getFilePath(), "/fenroLix/audio/$id")
    }

    fun Context.openFile(file: File?) {
        if (file != null) {
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws IllegalArgumentException. A null file does nothing.
            val uri = FileProvider.getUriForFile(this, "com.libercab.alsa.customer", file)
            val mime = contentResolver.getType(uri)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, mime)
            // The read grant lets the viewing app open the content Uri without file permissions.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        }
    }
}
