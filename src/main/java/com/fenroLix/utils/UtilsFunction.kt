/*
 * Static helpers shared by the screens: fonts, view-height animation, toasts and dialogs,
 * main-thread posting, agrupation and configuration lookups, the stored accounts list, input
 * checks, currency and fare texts, date parsing and formatting, and intents. Everything sits in
 * the companion object, so calls need no instance. The fonts and the main-thread handler are
 * created on first use and kept for the rest of the process. Agrupation values and accounts are
 * read from the stored preferences, and URLs from the loaded application configuration. Each falls
 * back to a default or empty text when its source is absent.
 */
package com.fenroLix.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.BuildConfig
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Fare
import com.fenroLix.datamodel.SelectImageItem
import com.fenroLix.prefs
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputLayout
import com.toptoche.searchablespinnerlibrary.SearchableListDialog
import java.io.File
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class UtilsFunction {

    /**
     * Callback of showSearchableDialog: the item picked and its position, or the positive button.
     */
    interface OnItemClickSearchable {
        /**
         * Receives the text of the chosen row and its position.
         */
        fun onItemClicked(item: String, position: Int)
        /**
         * Called by the dialog's single button.
         */
        fun onButtonPositive()
    }

    companion object {
        /**
         * Used whenever no permalink is stored or the stored one is empty.
         */
        private const val DEFAULT_PERMALINK = "04c9a123"
        /**
         * Used whenever no agrupation id is stored or the stored one is empty.
         */
        private const val DEFAULT_AGRUPATION_ID = "339"
        /**
         * Format of server date-times, used both to read them and to write them back.
         */
        private const val DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"
        /**
         * Created on first use; it is bound to the main looper, so posts always run on the main
         * thread, whatever thread calls.
         */
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
        /**
         * Cached typefaces, loaded once from assets and then shared by every view.
         */
        private var alsaRegular: Typeface? = null
        private var alsaBold: Typeface? = null

        // ====== Fonts

        fun fontAlsaRegular(view: TextView, size: Float) {
            // The first call loads the font from the view's assets and later calls reuse it;
            // TextView.textSize takes size in sp.
            if (alsaRegular == null) alsaRegular = Typeface.createFromAsset(view.context.assets, "fonts/alsa_regular.ttf")
            view.typeface = alsaRegular
            view.textSize = size
        }

        /**
         * JvmName stops this extension from clashing on the JVM with the two-argument function
         * above, since both compile to (TextView, Float).
         */
        @JvmName("fontAlsaRegularExtension")
        fun TextView.fontAlsaRegular(size: Float) = fontAlsaRegular(this, size)

        fun fontAlsaRegular(view: TextInputLayout) {
            // Same cached typeface as for TextView; the size is left unchanged.
            if (alsaRegular == null) alsaRegular = Typeface.createFromAsset(view.context.assets, "fonts/alsa_regular.ttf")
            view.typeface = alsaRegular
        }

        fun fontAlsaBold(view: TextView, size: Float) {
            // Same caching as the regular font, with its own typeface field.
            if (alsaBold == null) alsaBold = Typeface.createFromAsset(view.context.assets, "fonts/alsa_bold.ttf")
            view.typeface = alsaBold
            view.textSize = size
        }

        /**
         * Renamed on the JVM for the same clash as the regular extension.
         */
        @JvmName("fontAlsaBoldExtension")
        fun TextView.fontAlsaBold(size: Float) = fontAlsaBold(this, size)

        // ====== Views

        fun hide(view: View) {
            // GONE also frees the view's layout space, unlike INVISIBLE.
            view.visibility = View.GONE
        }

        /**
         * The extensions are renamed on the JVM because each would otherwise compile to the same
         * signature as its plain function.
         */
        @JvmName("hideExtension")
        fun View.hide() = hide(this)

        fun show(view: View) {
            view.visibility = View.VISIBLE
        }

        @JvmName("showExtension")
        fun View.show() = show(this)

        /**
         * Uses the system display density, not a context's. At density 2.0, 16 dp gives 32.0 px.
         */
        fun dpToPx(dp: Int): Float = dp * Resources.getSystem().displayMetrics.density

        /**
         * True when the colour's luminance is below one half, so text on it should be light.
         */
        fun isDark(color: Int): Boolean =
            (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 < 0.5

        /**
         * Worked values for isDark: white gives (0.299 + 0.587 + 0.114) × 255 / 255 = 1.0, so it
         * is not dark; pure red gives 0.299, so it is dark.
         */
        @JvmName("isDarkExtension")
        fun Int.isDark(): Boolean = isDark(this)

        /**
         * Moves the map's compass below the app bar.
         */
        fun setPaddingCompass(mapView: View?, appBar: AppBarLayout) {
            // The compass is found by its view tag inside the map view; without a map view, a
            // compass or margin layout params, nothing changes.
            val compass = mapView?.findViewWithTag<View>("GoogleMapCompass") ?: return
            val params = compass.layoutParams as? ViewGroup.MarginLayoutParams ?: return
            // An app bar that is not laid out yet has height 0, so this only moves the compass
            // once the bar has been measured.
            params.topMargin = appBar.height
            compass.layoutParams = params
        }

        fun expandedAnimationViewHeight(view: View, header: View) {
            // Measures at the parent's exact width with unlimited height to get the full content
            // height; without a View parent the width is 0.
            view.measure(
                View.MeasureSpec.makeMeasureSpec((view.parent as? View)?.width ?: 0, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            // Grows from the header's height, which is the collapsed size, up to the full measured
            // height.
            animateHeight(view, header.height, view.measuredHeight)
        }

        fun reduceAnimationViewHeight(view: View, header: View) {
            // Shrinks from the current height back to the header's height.
            animateHeight(view, view.height, header.height)
        }

        fun reduceViewHeight(view: View, header: View) {
            // Jumps to the collapsed height with no animation; requestLayout makes the new height
            // take effect.
            view.layoutParams.height = header.height
            view.requestLayout()
        }

        private fun animateHeight(view: View, from: Int, to: Int) {
            val animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    // interpolatedTime runs from 0 to 1, so going from 100 to 400 px gives 250 px
                    // at 0.5; requestLayout on each frame applies the height.
                    view.layoutParams.height = (from + (to - from) * interpolatedTime).toInt()
                    view.requestLayout()
                }
            }
            // Every expand and collapse lasts 300 ms.
            animation.duration = 300
            view.startAnimation(animation)
        }

        // ====== Messages and dialogs

        fun longToast(context: Context?, msg: String) {
            // A null context shows nothing.
            context?.let { Toast.makeText(it, msg, Toast.LENGTH_LONG).show() }
        }

        /**
         * Same as above, but the text comes from a string resource id.
         */
        fun longToast(context: Context?, @StringRes msg: Int) {
            context?.let { Toast.makeText(it, msg, Toast.LENGTH_LONG).show() }
        }

        /**
         * Renamed on the JVM so it does not clash with longToast(Context, String).
         */
        @JvmName("longToastExtension")
        fun Context.longToast(msg: String) = longToast(this, msg)

        fun showDialogAlert(context: Context?, title: String, message: String, cancelable: Boolean = true, onPositive: () -> Unit = {}) {
            // A null context shows nothing. The single button uses the accept label from resources
            // and runs onPositive after it is tapped.
            context ?: return
            MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .cancelable(cancelable)
                .positiveText(context.getString(R.string.alert_dialog_accept_button))
                .onPositive { _, _ -> onPositive() }
                .show()
        }

        /**
         * Two-button form. Its default labels are read from the context; they are empty when the
         * context is null, but the function then returns before building anything.
         */
        fun showDialogAlert(
            context: Context?, title: String, message: String, cancelable: Boolean,
            negativeText: String = context?.getString(R.string.dialog_button_cancel) ?: "",
            positiveText: String = context?.getString(R.string.alert_dialog_accept_button) ?: "",
            onNegative: () -> Unit = {}, onPositive: () -> Unit = {}
        ) {
            context ?: return
            MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .cancelable(cancelable)
                .negativeText(negativeText)
                .positiveText(positiveText)
                .onNegative { _, _ -> onNegative() }
                .onPositive { _, _ -> onPositive() }
                .show()
        }

        /**
         * Shows a dialog holding the given view; the caller wires its buttons.
         */
        fun showDialogAlert(context: Context?, view: View?, cancelable: Boolean = true): MaterialDialog? {
            // Returns null when nothing can be shown; otherwise the caller keeps the returned
            // dialog to dismiss it.
            if (context == null || view == null) return null
            return MaterialDialog.Builder(context)
                .customView(view, false)
                .cancelable(cancelable)
                .show()
        }

        /**
         * An indeterminate spinner that the user cannot cancel, so the caller must dismiss the
         * returned dialog; a null context gives null.
         */
        fun showProgressDialog(context: Context?, text: String): MaterialDialog? {
            context ?: return null
            return MaterialDialog.Builder(context)
                .content(text)
                .progress(true, 0)
                .cancelable(false)
                .show()
        }

        /**
         * A plain platform dialog showing the given view under the title.
         */
        fun showAlertDialog(activity: Activity, view: View, title: String): AlertDialog =
            AlertDialog.Builder(activity).setTitle(title).setView(view).show()

        fun showSearchableDialog(
            activity: AppCompatActivity, items: MutableList<String>, @StringRes title: Int,
            listener: OnItemClickSearchable
        ): SearchableListDialog {
            val dialog = SearchableListDialog.newInstance(items)
            dialog.setTitle(activity.getString(title))
            // The dialog's only button carries the cancel label but reports through
            // onButtonPositive.
            dialog.setPositiveButton(activity.getString(R.string.dialog_button_cancel),
                DialogInterface.OnClickListener { _, _ -> listener.onButtonPositive() })
            dialog.setOnSearchableItemClickListener(object : SearchableListDialog.SearchableItem<Any> {
                override fun onSearchableItemClicked(item: Any, position: Int) {
                    // The picked item is handed on as its text, together with the position the
                    // library reports.
                    listener.onItemClicked(item.toString(), position)
                }
            })
            // Shown through the activity's fragment manager under the tag "searchable".
            dialog.show(activity.supportFragmentManager, "searchable")
            return dialog
        }

        // ====== Threads

        fun runOnUiThread(action: () -> Unit) {
            // Both forms post to the main queue, so the action runs later even when the caller is
            // already on the main thread.
            mainHandler.post(action)
        }

        fun runOnUiThread(action: Runnable) {
            mainHandler.post(action)
        }

        fun runDelayedOnUiThread(ms: Long, action: () -> Unit) {
            // The delay is in milliseconds; no handle is returned, so the post cannot be cancelled
            // through this helper.
            mainHandler.postDelayed(action, ms)
        }

        /**
         * A thread, not started yet, that runs the action every ms milliseconds until interrupted.
         */
        fun runThread(ms: Long, action: () -> Unit): Thread = Thread {
            // The caller must call start(). Interrupting during sleep throws InterruptedException,
            // which clears the flag and ends the thread through the catch. An interrupt during the
            // action is seen at the next loop check.
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // The action runs first and the pause comes after it, so the first run happens
                    // as soon as the thread starts.
                    action()
                    Thread.sleep(ms)
                }
            } catch (e: InterruptedException) {
            }
        }

        /**
         * The timer is not started. For 30 seconds it runs 30000 ms in total and ticks every 1000
         * ms, and the ticks do nothing.
         */
        fun getCountDownTimer(seconds: Int, onFinish: () -> Unit): CountDownTimer =
            object : CountDownTimer(seconds * 1000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() = onFinish()
            }

        fun restartApp(activity: Activity) {
            // Uses the app's own launch intent; the clear flags start it as a fresh task.
            val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
            intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
            // finishAffinity closes this activity and the ones below it in the same task.
            activity.finishAffinity()
        }

        // ====== Agrupation and configuration

        /**
         * The agrupation permalink chosen in the debug screen, or the default one.
         */
        @get:JvmName("permalinkValue")
        val permalink: String?
            get() = getPermalink()

        /**
         * No preferences, or an empty stored value, gives the default permalink.
         */
        fun getPermalink(): String =
            FenrolixApplication.prefs?.agrupationPermalink?.takeIf { it.isNotEmpty() } ?: DEFAULT_PERMALINK

        /**
         * Each property here renames its getter with JvmName, because its default JVM getter would
         * have the same name and signature as the get function beside it.
         */
        @get:JvmName("agrupationIDValue")
        val agrupationID: String
            get() = getAgrupationID()

        /**
         * No preferences, or an empty stored id, gives the default agrupation id.
         */
        fun getAgrupationID(): String =
            FenrolixApplication.prefs?.agrupationId?.takeIf { it.isNotEmpty() } ?: DEFAULT_AGRUPATION_ID

        @get:JvmName("conditionsTermsURLValue")
        val conditionsTermsURL: String
            get() = getConditionsTermsURL()

        /**
         * Gives empty text until the application configuration has been loaded.
         */
        fun getConditionsTermsURL(): String = FenrolixApplication.configurationApp?.urlTermsConditions ?: ""

        @get:JvmName("privacyURLValue")
        val privacyURL: String
            get() = getPrivacyURL()

        /**
         * Gives empty text until the application configuration has been loaded.
         */
        fun getPrivacyURL(): String = FenrolixApplication.configurationApp?.urlPrivacy ?: ""

        /**
         * Null until the configuration is loaded or when it has no help URL.
         */
        val helpMenuURL: String?
            get() = FenrolixApplication.configurationApp?.urlHelpMenu

        fun getHelpLoginURL(): String? = FenrolixApplication.configurationApp?.urlHelpLogin

        /**
         * The device's offset from UTC, in hours.
         */
        @get:JvmName("timeZoneValue")
        val timeZone: Int?
            get() = getTimeZone()

        /**
         * Takes the offset at the current moment, so daylight saving is included, and divides the
         * milliseconds by 3 600 000; an offset of 7 200 000 ms gives 2.
         */
        fun getTimeZone(): Int? = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000

        /**
         * Uses the stored base URL, or the fixed fallback when none is stored or it is empty;
         * trailing slashes are trimmed so exactly one comes before "service".
         */
        fun generateShareUrl(serviceId: String): String =
            (FenrolixApplication.prefs?.urlBase?.takeIf { it.isNotEmpty() } ?: "https://passenger.example").trimEnd('/') +
                "/service/$serviceId/share"

        /**
         * False when the app's version is lower than minVersion (dotted numbers, e.g. "3.7.0").
         */
        fun checkIsSupportedVersion(minVersion: String): Boolean {
            // The app's version split into numbers; a part that is not a number counts as 0.
            val current = BuildConfig.VERSION_NAME.split(".").map { it.toIntOrNull() ?: 0 }
            // Parts are trimmed before parsing, so spaces around the dots are allowed.
            val minimum = minVersion.split(".").map { it.trim().toIntOrNull() ?: 0 }
            // Compares as many parts as the longer version has, with missing parts taken as 0.
            // "3.7" against "3.7.0" is equal, so it passes; "3.6.9" against "3.7.0" fails at the
            // second part, since 6 < 7.
            for (i in 0 until maxOf(current.size, minimum.size)) {
                val c = current.getOrElse(i) { 0 }
                val m = minimum.getOrElse(i) { 0 }
                // The first part that differs decides the result.
                if (c != m) return c > m
            }
            // Every part is equal, so the version is supported.
            return true
        }

        // ====== Clients

        /**
         * Stores the client as the selected account of the accounts list, adding it when new.
         */
        fun validateClients(client: Client) {
            // Each read gives a fresh list, so the edits below are kept only by assigning it back
            // at the end.
            val clients = prefs.clients
            // Clearing every flag first leaves the given client as the only selected account.
            clients.forEach { it.selected = false }
            val index = clients.indexOfFirst { it.id == client.id }
            client.selected = true
            // An existing entry with the same id is replaced by the given object in its position;
            // an unknown id is appended.
            if (index >= 0) clients[index] = client else clients.add(client)
            prefs.clients = clients
        }

        /**
         * Copies the client's profile into its entry of the accounts list.
         */
        fun updateListClients(client: Client) {
            val clients = prefs.clients
            // Only the listed profile fields are copied, so the entry keeps its selected flag and
            // everything else.
            clients.find { it.id == client.id }?.let {
                it.name = client.name
                it.isCompany = client.isCompany
                it.logo = client.logo
                it.avatar = client.avatar
                it.invoice = client.invoice
                it.invoiceAddress = client.invoiceAddress
                it.address = client.address
                it.cifnif = client.cifnif
                // The write is inside let, so nothing is stored when no entry has that id.
                prefs.clients = clients
            }
        }

        // ====== Validation

        fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

        /**
         * Digits only, with an optional leading "+", 9 to 15 digits long.
         */
        fun isPhoneValid(phone: String): Boolean = Regex("\\+?[0-9]{9,15}").matches(phone.replace(" ", ""))

        // ====== Amounts

        fun getCurrencyFormat(isoCurrencyCode: String, symbol: Boolean): NumberFormat {
            // With symbol, a currency formatter is used, otherwise a plain number formatter; both
            // follow the device locale for separators.
            val format = if (symbol) NumberFormat.getCurrencyInstance(Locale.getDefault()) else NumberFormat.getNumberInstance(Locale.getDefault())
            try {
                // An unknown code throws IllegalArgumentException, and the catch then fixes two
                // decimals and leaves the locale's currency in place.
                val currency = Currency.getInstance(isoCurrencyCode)
                format.currency = currency
                // Decimals follow the currency: EUR has 2 and JPY has 0, so 12.5 in JPY prints
                // with no decimals.
                format.minimumFractionDigits = currency.defaultFractionDigits
                format.maximumFractionDigits = currency.defaultFractionDigits
            } catch (e: IllegalArgumentException) {
                format.minimumFractionDigits = 2
                format.maximumFractionDigits = 2
            }
            return format
        }

        /**
         * A null currency falls back to EUR and a null amount to 0.
         */
        fun getStringFormattedCurrency(currency: String?, amount: Float?): String =
            getCurrencyFormat(currency ?: "EUR", true).format(amount ?: 0f)

        /**
         * Digits and grouping without a symbol, with the same decimals rule.
         */
        fun getStringFormattedNoCurrencySmbol(currency: String?, amount: Float?): String =
            getCurrencyFormat(currency ?: "EUR", false).format(amount ?: 0f)

        /**
         * Same as getStringFormattedCurrency.
         */
        fun getStringFare(currency: String?, amount: Float?): String = getStringFormattedCurrency(currency, amount)

        /**
         * The fare's amount plus the tip, or its estimate range; available tells whether a price
         * could be given.
         */
        fun getStringFare(context: Context?, fare: Fare, tip: Float, available: (Boolean) -> Unit = {}): String {
            // Checked in order: exact amount, then a full range, then a single estimate, then the
            // fare's own text. An amount of 10 with a tip of 1.5 gives 11.50 in the fare's
            // currency; a range of 8 to 12 with no tip gives the two prices joined by " - ".
            val text = when {
                fare.amount != null -> getStringFormattedCurrency(fare.currency, fare.amount + tip)
                fare.lowEstimate != null && fare.highEstimate != null ->
                    getStringFormattedCurrency(fare.currency, fare.lowEstimate + tip) + " - " +
                        getStringFormattedCurrency(fare.currency, fare.highEstimate + tip)
                fare.estimate != null -> getStringFormattedCurrency(fare.currency, fare.estimate + tip)
                // The fare's own text is shown as it is, without the tip.
                !fare.fare.isNullOrEmpty() -> fare.fare
                else -> null
            }
            // Reports before returning; it passes false only when no branch gave a price.
            available(text != null)
            // Falls back to the not-available text from resources, or empty text without a
            // context.
            return text ?: context?.getString(R.string.not_abailable_info) ?: ""
        }

        /**
         * The amount rounded to two decimals; with roundUp false, rounded down.
         */
        fun checkDecimals(amount: Number?, roundUp: Boolean = true): Float {
            // A null amount counts as 0.
            val cents = (amount?.toDouble() ?: 0.0) * 100
            // Rounding up, 12.345 gives 1234.5 cents, then 1235, then 12.35; rounding down gives
            // 12.34. The 1e-6 keeps a value like 0.29, whose cents come out just under 29, from
            // flooring to 0.28.
            return ((if (roundUp) Math.round(cents).toDouble() else Math.floor(cents + 1e-6)) / 100).toFloat()
        }

        /**
         * Whole cents: 12.34 gives 1234.
         */
        fun hundredToInt(amount: Float): Int = Math.round(amount * 100)

        // ====== Texts

        fun getRateTitle(context: Context?, rate: Int, detail: Boolean): String = when (rate) {
            // Ratings 1 to 5 map to fixed labels; any other value gives a prompt when detail is
            // true and empty text otherwise.
            1 -> "Muy malo"
            2 -> "Malo"
            3 -> "Regular"
            4 -> "Bueno"
            5 -> "Excelente"
            else -> if (detail) "Valora el servicio" else ""
        }

        fun getTitleStatusService(status: Int, context: Context?): String = when (status) {
            // Several status codes share a title; codes not listed, such as 5, give empty text,
            // and so do resource titles when there is no context.
            1, 2, 3 -> context?.getString(R.string.waiting_searching_taxi_state) ?: ""
            4 -> "Servicio cancelado"
            6, 10 -> "Tu taxi está en camino"
            7, 12 -> "En viaje"
            8 -> context?.getString(R.string.marker_service_fisnished) ?: ""
            9 -> context?.getString(R.string.alert_no_taxi_title) ?: ""
            11 -> context?.getString(R.string.marker_taxi_arrived) ?: ""
            13 -> context?.getString(R.string.main_service_schedule) ?: ""
            else -> ""
        }

        fun getPictureOptions(context: Context): ArrayList<SelectImageItem> = arrayListOf(
            SelectImageItem(R.drawable.ic_photo_camera_white_24dp, "Cámara"),
            SelectImageItem(R.drawable.ic_photo_library_white_24dp, "Galería")
        )

        // ====== Dates

        private fun parse(text: String?, vararg patterns: String): Date? {
            // Null text gives null.
            if (text == null) return null
            // Patterns are tried in order and the first one that parses wins. Non-lenient parsing
            // rejects out-of-range fields such as month 13, and a failure moves on to the next
            // pattern.
            for (pattern in patterns) {
                try {
                    return SimpleDateFormat(pattern, Locale.getDefault()).apply { isLenient = false }.parse(text)
                } catch (e: Exception) {
                }
            }
            // Nothing matched.
            return null
        }

        /**
         * Formats in the device locale and time zone.
         */
        private fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)

        /**
         * A date (yyyy-MM-dd or dd/MM/yyyy) as dd/MM/yyyy, or with mode 2 as dd MMM yyyy.
         */
        fun getDateFormat(date: String, mode: Int = 1): String {
            // Input that cannot be read is returned unchanged.
            val parsed = parse(date, "yyyy-MM-dd", "dd/MM/yyyy") ?: return date
            // Mode 2 abbreviates the month in the device locale; any other mode gives all-numeric
            // dd/MM/yyyy.
            return format(parsed, if (mode == 2) "dd MMM yyyy" else "dd/MM/yyyy")
        }

        /**
         * Drops the seconds; unreadable text is returned unchanged.
         */
        fun getTimeFormat(time: String): String = parse(time, "HH:mm:ss", "HH:mm")?.let { format(it, "HH:mm") } ?: time

        /**
         * Milliseconds of a local date (yyyy-MM-dd) and time (HH:mm), 0 when unreadable.
         */
        fun getDate(date: String, time: String): Long =
            parse("$date $time", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")?.time ?: 0L

        /**
         * Accepts the form with 'T' or with a space and shows only the hour and minutes;
         * unreadable text is returned unchanged.
         */
        fun getTimeStamChat(timestamp: String): String =
            parse(timestamp, "yyyy-MM-dd'T'HH:mm:ss", DATE_TIME_PATTERN)?.let { format(it, "HH:mm") } ?: timestamp

        /**
         * A movement's timestamp (seconds since 1970 or yyyy-MM-dd HH:mm:ss) as dd/MM/yyyy HH:mm.
         */
        fun getTimeDataStam(timestamp: String?): String {
            // All-digit text is taken as seconds and multiplied by 1000 for Date's milliseconds;
            // other text goes through the date patterns. Null gives empty text, and unreadable
            // text is returned as it is.
            val date = timestamp?.toLongOrNull()?.let { Date(it * 1000) }
                ?: parse(timestamp, DATE_TIME_PATTERN, "yyyy-MM-dd'T'HH:mm:ss") ?: return timestamp ?: ""
            return format(date, "dd/MM/yyyy HH:mm")
        }

        /**
         * Back to the server date-time format.
         */
        fun parseDateToString(calendar: Calendar): String = format(calendar.time, DATE_TIME_PATTERN)

        fun addSeconds(date: String, seconds: Int): String {
            // Unreadable input is returned unchanged. seconds × 1000L is computed as a Long, so
            // large offsets do not overflow Int; 10:00:00 plus 90 gives 10:01:30.
            val parsed = parse(date, DATE_TIME_PATTERN) ?: return date
            return format(Date(parsed.time + seconds * 1000L), DATE_TIME_PATTERN)
        }

        /**
         * Milliseconds as m:ss.
         */
        fun convertCurrentDuration(ms: Int): String {
            // 75 500 ms gives 75 s and "1:15"; any remainder below a whole second is dropped.
            val seconds = ms / 1000
            return "%d:%02d".format(seconds / 60, seconds % 60)
        }

        // ====== Intents and files

        fun openBrowser(context: Context, url: String?) {
            // A null or empty URL does nothing.
            if (url.isNullOrEmpty()) return
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Starting an activity from a context that is not an activity needs NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun callNumber(context: Context, phone: String) {
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call, so no call permission is needed.
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
        }

        /**
         * A new empty jpg file in the app's pictures folder.
         */
        fun createImageFile(context: Context?): File {
            // Uses the app's external pictures folder, or its internal files folder when that is
            // unavailable; a null context leaves the folder null, so the system temp folder is
            // used.
            val folder = context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context?.filesDir
            // createTempFile adds a random part between the prefix and ".jpg", so two files made
            // in the same second still get different names; Locale.US keeps the timestamp digits
            // ASCII.
            return File.createTempFile("JPEG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()), ".jpg", folder)
        }
    }
}
