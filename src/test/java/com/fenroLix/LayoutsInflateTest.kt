/*
 * Checks that every layout file under the main resources inflates under the app's theme, and
 * gathers all failures so one run reports each broken layout. A Factory2 on a cloned inflater
 * takes over only `fragment` tags: it checks that the named class is a Fragment and returns an
 * empty FrameLayout in its place. It returns null for every other tag, so the inflater builds
 * those the usual way. Each file name is turned into its R.layout id by reflection.
 */
package com.fenroLix

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The plain Application replaces the manifest's application class, so none of the app's start-up
 * code runs before the inflation.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LayoutsInflateTest {

    /**
     * Inflates each layout of src/main/res under the app theme. A `<fragment>` tag is checked for a
     * Fragment class of that name and stood in for by a FrameLayout, so no fragment code runs here.
     */
    @Test
    fun everyAppLayoutInflatesUnderTheAppTheme() {
        // The path is relative to the working directory, so the test must run from the module
        // root; anywhere else list() returns null and the !! fails.
        val names = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.sorted()
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        // The clone gets its own factory, because a LayoutInflater accepts a Factory2 only once
        // and the shared instance from from(context) may already have one.
        val inflater = LayoutInflater.from(context).cloneInContext(context)
        inflater.factory2 = object : LayoutInflater.Factory2 {
            override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
                if (name != "fragment") return null
                // Without an android:name attribute this is null and Class.forName throws, which
                // the catch below records as a failure for that layout.
                val fragmentClass = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name")
                check(Fragment::class.java.isAssignableFrom(Class.forName(fragmentClass))) { "$fragmentClass is no Fragment" }
                return FrameLayout(context)
            }

            override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? =
                onCreateView(null, name, context, attrs)
        }
        val failures = names.mapNotNull { name ->
            try {
                // A throwaway parent with attachToRoot false still lets root layout params
                // resolve, without keeping any view.
                inflater.inflate(R.layout::class.java.getField(name).getInt(null), FrameLayout(context), false)
                null
            } catch (e: Throwable) {
                "$name: " + generateSequence(e) { it.cause }.last()
            }
        }
        // The message lists one line per failing layout, with the deepest cause of each.
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
