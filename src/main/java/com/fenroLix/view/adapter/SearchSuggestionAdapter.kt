/*
 * Shows a mixed list of favorites, address suggestions, section headers and last addresses in a
 * RecyclerView, choosing each row's layout and view holder from the item's typeSuggestion. Rows
 * are always read from suggerstionListFiltered, which starts as the very same list object as
 * suggestionList. ItemFilter builds a narrowed list from suggestionList on the Filter worker
 * thread and swaps it in on the main thread. addSuggestions swaps the current SUGGESTION rows and
 * their header in the displayed list for new items placed at the front. Each row click hands the
 * bound item to listener, and modeSelection picks the icon tint.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.ConfigAddressSelectionView
import com.fenroLix.datamodel.Favorite
import com.fenroLix.datamodel.LastAddresses
import com.fenroLix.datamodel.Suggestion
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction

class SearchSuggestionAdapter(val context: Context,
                              val suggestionList: ArrayList<Suggestion>,
                              private val listener: (Suggestion) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    // View types, matching Suggestion.typeSuggestion
    private companion object {
        const val FAVORITE = 1
        const val SUGGESTION = 2
        const val HEADER = 3
        const val LASTADDRESS = 4
    }

    /**
     * Compared against ConfigAddressSelectionView.SELECIONMODE_ORIGIN: origin tints row icons with
     * colorPrimary, and any other value uses colorSecondary. Holders read it only while binding,
     * so rows already on screen keep their old tint until they are rebound.
     */
    var modeSelection: Int = 0
    /**
     * Until a filter publishes a non-empty constraint, this holds the same instance as
     * suggestionList, so edits through either name change both.
     */
    var suggerstionListFiltered: ArrayList<Suggestion> = suggestionList
    private val mFilter = ItemFilter()

    /**
     * The view type is the raw typeSuggestion value. Any value outside 1 to 4 inflates
     * item_agrupation into a ViewHolderFavorite, and onBindViewHolder has no branch for it, so
     * such rows are never bound.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            FAVORITE -> {
                val view: View = inflater.inflate(R.layout.item_favorite_suggestion, parent, false)
                ViewHolderFavorite(view)
            }
            SUGGESTION -> {
                val view: View = inflater.inflate(R.layout.item_suggestion, parent, false)
                ViewHolderSuggestion(view)
            }
            HEADER -> {
                val view: View = inflater.inflate(R.layout.item_header_search, parent, false)
                ViewHolderHeader(view)
            }
            LASTADDRESS -> {
                val view: View = inflater.inflate(R.layout.item_suggestion, parent, false)
                ViewHolderLastAddress(view)
            }

            else -> {
                val view: View = inflater.inflate(R.layout.item_agrupation, parent, false)
                ViewHolderFavorite(view)
            }

        }
    }

    /**
     * Each item must be the subclass that matches its typeSuggestion, or the cast throws
     * ClassCastException. For example, type 1 must be a Favorite and type 4 must be a
     * LastAddresses.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            FAVORITE -> {
                val item: ViewHolderFavorite = holder as ViewHolderFavorite
                item.bind(suggerstionListFiltered[position] as Favorite, listener)
            }
            SUGGESTION -> {
                val item = holder as ViewHolderSuggestion
                item.bind(suggerstionListFiltered[position] as Address, modeSelection, listener)
            }
            HEADER -> {
                val item = holder as ViewHolderHeader
                item.bind(suggerstionListFiltered[position])
            }
            LASTADDRESS -> {
                val item = holder as ViewHolderLastAddress
                item.bind(suggerstionListFiltered[position] as LastAddresses, modeSelection, listener)
            }
        }


    }

    override fun getItemCount(): Int {
        return suggerstionListFiltered.size
    }

    override fun getItemViewType(position: Int): Int {
        return suggerstionListFiltered[position].typeSuggestion
    }

    override fun getFilter(): Filter {
        return mFilter
    }


    class ViewHolderFavorite(val view: View) :
        RecyclerView.ViewHolder(view) {

        /**
         * with(itemView) makes setOnClickListener attach to the whole row; itemView and view are
         * the same View passed to the constructor.
         */
        fun bind(item: Favorite, listener: (Suggestion) -> Unit) = with(itemView) {

            view.findViewById<TextView>(R.id.aliasFavorite).text = item.alias
            view.findViewById<TextView>(R.id.completeDireccion).text = item.address?.name

            UtilsFunction.fontAlsaRegular(view.findViewById<TextView>(R.id.aliasFavorite), 20f)
            UtilsFunction.fontAlsaRegular(view.findViewById<TextView>(R.id.completeDireccion), 16f)


            setOnClickListener {
                listener(item)
            }
        }
    }

    class ViewHolderLastAddress(val view: View) :
        RecyclerView.ViewHolder(view) {

        fun bind(item: LastAddresses, modeSelection: Int, listener: (Suggestion) -> Unit) = with(itemView) {


            view.findViewById<TextView>(R.id.nameSuggestion).text = item.name

            // The subtitle joins only the parts that are present: locality "A" with province "B"
            // gives "A, B", province alone gives "B", and neither gives an empty string.
            val builder = StringBuilder()
            if (!item.locality.isNullOrEmpty()) builder.append(item.locality)
            if (!item.province.isNullOrEmpty()) {
                builder.append(if (builder.isEmpty()) item.province else ", ${item.province}")
            }
            view.findViewById<TextView>(R.id.completeDireccionSuggest).text = builder.toString()


            // Last-address rows use the item_suggestion layout, so they share view ids and the
            // tint rule with ViewHolderSuggestion.
            if (modeSelection == ConfigAddressSelectionView.SELECIONMODE_ORIGIN) {
                ColorUtil.tintImageViewCompact(itemView.context, R.color.colorPrimary, view.findViewById<ImageView>(R.id.imgSuggestion))
            } else {
                ColorUtil.tintImageViewCompact(itemView.context, R.color.colorSecondary, view.findViewById<ImageView>(R.id.imgSuggestion))
            }


            UtilsFunction.fontAlsaRegular(view.findViewById<TextView>(R.id.nameSuggestion), 20f)
            UtilsFunction.fontAlsaRegular(view.findViewById<TextView>(R.id.completeDireccionSuggest), 16f)



            setOnClickListener {
                listener(item)
            }
        }
    }

    class ViewHolderSuggestion(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Address, modeSelection: Int, listener: (Suggestion) -> Unit) = with(itemView) {


            // The same subtitle rule as last addresses applies to Address items: a missing
            // locality or province is skipped along with its comma.
            view.findViewById<TextView>(R.id.nameSuggestion).text = item.name
            val builder = StringBuilder()
            if (!item.locality.isNullOrEmpty()) builder.append(item.locality)
            if (!item.province.isNullOrEmpty()) {
                builder.append(if (builder.isEmpty()) item.province else ", ${item.province}")
            }
            view.findViewById<TextView>(R.id.completeDireccionSuggest).text = builder.toString()

            if (modeSelection == ConfigAddressSelectionView.SELECIONMODE_ORIGIN) {
                ColorUtil.tintImageViewCompact(itemView.context, R.color.colorPrimary, view.findViewById<ImageView>(R.id.imgSuggestion))
            } else {
                ColorUtil.tintImageViewCompact(itemView.context, R.color.colorSecondary, view.findViewById<ImageView>(R.id.imgSuggestion))
            }


            UtilsFunction.fontAlsaRegular(view.findViewById<TextView>(R.id.nameSuggestion), 20f)
            UtilsFunction.fontAlsaRegular(view.findViewById<TextView>(R.id.completeDireccionSuggest), 16f)

            setOnClickListener {
                listener(item)
            }
        }


    }

    class ViewHolderHeader(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Suggestion) {
            view.findViewById<TextView>(R.id.titleHeader).text = item.title
            // The header icon is shown only when item.suggestion is true; otherwise it is GONE and
            // takes no space.
            view.findViewById<ImageView>(R.id.iconHeader).visibility = if (item.suggestion) View.VISIBLE else View.GONE
            UtilsFunction.fontAlsaRegular(view.findViewById<TextView>(R.id.titleHeader), 20f)
        }

    }

    private inner class ItemFilter : Filter() {

        /**
         * On an empty constraint the result is suggestionList itself rather than a copy, so
         * publishing it points the displayed list back at the source list.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()

            val filterList: ArrayList<Suggestion> = if (!TextUtils.isEmpty(constraint)) {
                // Lower-casing both the pattern and the fields makes the matching a
                // case-insensitive substring test in the default locale.
                val filterPattern = constraint.toString().toLowerCase()

                val list: ArrayList<Suggestion> = arrayListOf()
                // Locked so addSuggestions cannot edit the list on the main thread while it is read
                // here on the filter thread.
                synchronized(suggestionList) {
                    var i = 0
                    val l = suggestionList.size
                    while (i < l) {
                        val item: Suggestion = suggestionList[i]

                        // Favorites are matched on alias or address.street, not on the
                        // address.name that the row displays. Last addresses are matched on name
                        // or street, and every other type, such as headers and suggestions, is
                        // always kept. For example, pattern "ca" keeps a favorite whose alias is
                        // "Casa".
                        if (item.typeSuggestion == FAVORITE) {
                            val nameFavorite = (item as Favorite).alias?.toLowerCase()
                            val addressFavorite = item.address?.street?.toLowerCase()

                            // A null alias or street makes contains evaluate to null, and null ==
                            // true is false, so a null field never matches.
                            if ((nameFavorite?.contains(filterPattern) == true) || addressFavorite?.contains(filterPattern) == true) {
                                list.add(item)
                            }
                        } else if (item.typeSuggestion == LASTADDRESS) {
                            val namaItem = (item as LastAddresses).name?.toLowerCase()
                            val addressItem = item.street?.toLowerCase()
                            if ((namaItem?.contains(filterPattern) == true) || addressItem?.contains(filterPattern) == true) {
                                list.add(item)
                            }
                        } else {
                            list.add(item)
                        }

                        i++
                    }
                }
                list
            } else {
                suggestionList

            }

            results.values = filterList
            results.count = filterList.size

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // performFiltering always stores an ArrayList<Suggestion> in values, which is what
            // makes this cast hold.
            suggerstionListFiltered = results.values as ArrayList<Suggestion>
            // An IndexOutOfBoundsException thrown during the refresh is logged at debug level and
            // swallowed, so the app does not crash.
            try {
                notifyDataSetChanged()
            } catch (e: IndexOutOfBoundsException) {
                Log.d("Exception adapter", "" + e)
            }

        }
    }

    /**
     * Edits the currently displayed list in place. When no filter is active, that list is
     * suggestionList itself, so the source list changes too. After filtering, only the filtered
     * copy changes.
     */
    fun addSuggestions(mySuggestionList: ArrayList<Suggestion>) {

        val previousList = suggerstionListFiltered

        val listFilteredOld: ArrayList<Suggestion> = arrayListOf()
        for (suggestion in previousList) {

            // A header is removed only when its title contains the text of
            // search_addres_suggestion_header. Other headers, favorites and last addresses stay in
            // place.
            if (suggestion.typeSuggestion == SUGGESTION || (suggestion.typeSuggestion == HEADER && suggestion.title?.contains(context.getString(R.string.search_addres_suggestion_header)) == true)) {
                listFilteredOld.add(suggestion)
            }
        }

        synchronized(suggestionList) {
            // removeAll drops every element that equals any collected item, so duplicates of a
            // removed suggestion go as well.
            previousList.removeAll(listFilteredOld)

            // New items go in at index 0 in their given order, above the kept rows. An empty
            // mySuggestionList just drops the old suggestions and their header.
            previousList.addAll(0, mySuggestionList)
        }

        // previousList is already the object held here, so this line keeps the same reference.
        // notifyDataSetChanged then redraws every row.
        suggerstionListFiltered = previousList

        notifyDataSetChanged()
    }
}
