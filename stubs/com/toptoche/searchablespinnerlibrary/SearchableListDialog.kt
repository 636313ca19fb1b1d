// Replacement for a package that isn't served (com.toptoche.searchablespinner:searchablespinnerlibrary,
// SearchableListDialog): a dialog listing items under a search field that narrows them; a click on
// an item reports it, with its position in the given list, to the listener and closes the dialog.
package com.toptoche.searchablespinnerlibrary

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SearchView
import androidx.fragment.app.DialogFragment
import java.io.Serializable

/**
 * Builds an alert dialog with a search field over a list; each query change keeps the items whose
 * toString contains it, ignoring case, and shown maps rows back to indices in the given list,
 * which a click reports to the listener before dismissing. Title and button are read at creation.
 */
class SearchableListDialog : DialogFragment() {

    interface SearchableItem<T> : Serializable {
        fun onSearchableItemClicked(item: T, position: Int)
    }

    private var title: String? = null
    private var positiveText: String? = null
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var searchableItem: SearchableItem<Any>? = null

    companion object {
        private const val ITEMS = "items"

        fun newInstance(items: List<*>): SearchableListDialog = SearchableListDialog().apply {
            arguments = Bundle().apply { putSerializable(ITEMS, ArrayList(items)) }
        }
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener? = null) {
        positiveText = text
        positiveListener = listener
    }

    fun setOnSearchableItemClickListener(searchableItem: SearchableItem<Any>) {
        this.searchableItem = searchableItem
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = requireArguments().getSerializable(ITEMS) as ArrayList<Any>
        // positions in items of the entries shown
        val shown = items.indices.toMutableList()
        val adapter = ArrayAdapter<Any>(context, android.R.layout.simple_list_item_1, ArrayList(items))
        val listView = ListView(context)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val index = shown[position]
            searchableItem?.onSearchableItemClicked(items[index], index)
            dismiss()
        }
        val searchView = SearchView(context)
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                shown.clear()
                items.indices.filterTo(shown) { items[it].toString().contains(newText ?: "", ignoreCase = true) }
                adapter.clear()
                adapter.addAll(shown.map { items[it] })
                return true
            }
        })
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(searchView)
        layout.addView(listView)
        val builder = AlertDialog.Builder(context).setTitle(title).setView(layout)
        if (positiveText != null) builder.setPositiveButton(positiveText, positiveListener)
        return builder.create()
    }
}
