/*
 * Screen with two search fields, origin and destination, that share one suggestion list and one
 * activity-scoped view model. Typing three or more characters hands the text to the view model and
 * restarts a debounce timer; when it fires, the view model searches, and the suggestions LiveData
 * feeds the adapter and hides the spinner. At setup, favorites and then last addresses fill
 * addressList. Focusing a field makes it the active mode in both the adapter and the view model,
 * and tints the map-selection row. Tapping a suggestion stores it in the view model and then calls
 * back the host activity, which onAttach requires to implement OnSearchAddressFragment.
 */
package com.fenroLix.view.searchAddress

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_DESTINATION
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_ORIGIN
import com.fenroLix.datamodel.Suggestion
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.SearchSuggestionAdapter

class SearchAddressFragment : Fragment(), SearchView.OnQueryTextListener {

    /**
     * Host activity, set in onAttach; the safe calls skip callbacks while it is null.
     */
    private var mListener: OnSearchAddressFragment? = null

    private val handler = Handler()
    private var lastTextEdit:Long = 0
    /**
     * Debounce window: keystrokes at 0, 300 and 700 ms cause one search at 1200 ms, because each
     * keystroke cancels the pending run before posting a new one.
     */
    private var delay:Long = 500

    // Starts the search once typing has paused for `delay` ms
    private val input_finish_checker = Runnable(){
        // Takes no text argument; the text reaches the view model earlier through setTextToSearch
        // in onQueryTextChange.
        modelView.updateValueToSearch()
    }

    /**
     * Taken from the activity's ViewModelProvider, so the host activity sees the same instance;
     * reading it before assignment throws.
     */
    lateinit var modelView : SearchAddresModelView
    /**
     * Null until initRecycler runs, and replaced each time the view is created.
     */
    var viewAdapter: SearchSuggestionAdapter? = null
    /**
     * Backing list handed to the adapter and appended to by the favorite and last-address
     * observers.
     */
    val addressList = arrayListOf<Suggestion>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no activity is attached, the let skips the assignment and modelView stays
        // uninitialized.
        activity?.let { fragment ->
            modelView = ViewModelProvider(fragment).get(SearchAddresModelView::class.java)
        }
    }
    private fun removeCallback(){
        handler.removeCallbacks(input_finish_checker)
    }
    /**
     * Called only right after removeCallback, so at most one search is pending at a time.
     */
    private fun setTimer(){
        lastTextEdit  = System.currentTimeMillis()
        handler.postDelayed(input_finish_checker, delay)
    }


    /**
     * Submitting only filters the adapter's current items; returning false leaves the SearchView's
     * default submit handling in place.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        viewAdapter?.filter?.filter(query)
        return false
    }

    /**
     * Both fields share this listener. Every change, including empty or short text, filters the
     * adapter. For "ab" only filtering happens; "abc" also stores the text and restarts the timer.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        if (!newText.isNullOrEmpty()) {
            if (newText.length > 2) {
                // The spinner appears only when a search starts. A non-empty suggestion list
                // hides it.
                requireView().findViewById<ProgressBar>(R.id.progressBar2).visibility = View.VISIBLE
                modelView.setTextToSearch(newText)
                removeCallback()
                setTimer()
            }
        }
        viewAdapter?.filter?.filter(newText)
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_address, container, false)
    }

    /**
     * Order matters: the field setups assign viewAdapter.modeSelection through a safe call, so
     * initRecycler must run first. requestFocusSearch runs after both field setups, so its focus
     * choice is the one that holds.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initModelView()
        initRecycler()
        initSearchOrigin()
        initSearchDestination()
        requestFocusSearch()
        initMapButton()
        setupFont()
    }


    private fun setupFont() {

        // Each SearchView's text is styled through its internal search_src_text view.
        UtilsFunction.fontAlsaRegular(requireView().findViewById<TextView>(R.id.textSearchMap), 20F)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<SearchView>(R.id.textOrigin).findViewById<TextView>(R.id.search_src_text), 20F)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<SearchView>(R.id.textDestination).findViewById<TextView>(R.id.search_src_text), 20F)
    }

    private fun initMapButton() {
        requireView().findViewById<View>(R.id.buttonSelectInMap).setOnClickListener {
            // The fragment only forwards this click to the host.
            mListener?.onSearchInMapButton()
        }
    }



    /**
     * Results go to the adapter through addSuggestions, not straight into addressList; a null or
     * empty result leaves the adapter untouched.
     */
    private fun initModelView(){
        modelView.getSuggestions().observe(viewLifecycleOwner, Observer { suggestions ->

            if (suggestions != null && suggestions.size > 0){
                viewAdapter?.addSuggestions(suggestions)
                requireView().findViewById<ProgressBar>(R.id.progressBar2).visibility = View.INVISIBLE
            }
        })
    }

    // Mode selection 13: destination field
    private fun initSearchDestination() {

        // In favorite mode the destination field and two image views are hidden, but the listeners
        // below are still installed on that field.
        if (modelView.isFavorite){
            UtilsFunction.hide(requireView().findViewById<SearchView>(R.id.textDestination))
            UtilsFunction.hide(requireView().findViewById<ImageView>(R.id.imageView8))
            UtilsFunction.hide(requireView().findViewById<ImageView>(R.id.imageView6))
        }
        // Inner EditText, used below to move the cursor to the start after setQuery.
        val editTextDestination = requireView().findViewById<SearchView>(R.id.textDestination).findViewById<View>(R.id.search_src_text) as EditText
        if (modelView.searchOptionsModel?.modeSelection == SELECIONMODE_DESTINATION){
            viewAdapter?.modeSelection = SELECIONMODE_DESTINATION
            requireView().findViewById<SearchView>(R.id.textDestination).requestFocus()
            requireView().findViewById<SearchView>(R.id.textDestination).isIconified = false
            changeColorMapSelection(SELECIONMODE_DESTINATION)
        }

        // Restores the saved destination name without submitting it, expands the field and puts
        // the cursor at the start.
        if (modelView.searchOptionsModel?.addresDestination != null) {
            requireView().findViewById<SearchView>(R.id.textDestination).setQuery(modelView.searchOptionsModel?.addresDestination?.name, false)
            requireView().findViewById<SearchView>(R.id.textDestination).isIconified = false
            editTextDestination.setSelection(0)
        }

        // Attached after setQuery above, so restoring the saved name does not trigger a search or
        // a filter.
        requireView().findViewById<SearchView>(R.id.textDestination).setOnQueryTextListener(this)

        // On focus, destination becomes the active mode and the row is retinted. The origin field
        // collapses only if it is empty, so a filled origin stays expanded.
        requireView().findViewById<SearchView>(R.id.textDestination).setOnQueryTextFocusChangeListener { _, hasFocus ->

            if (hasFocus){
                viewAdapter?.modeSelection = SELECIONMODE_DESTINATION
                modelView.searchOptionsModel?.modeSelection = SELECIONMODE_DESTINATION
                changeColorMapSelection(SELECIONMODE_DESTINATION)
                if (TextUtils.isEmpty(requireView().findViewById<SearchView>(R.id.textDestination).query)){
                    requireView().findViewById<SearchView>(R.id.textDestination).isIconified = false
                }
                if (TextUtils.isEmpty(requireView().findViewById<SearchView>(R.id.textOrigin).query)){
                    requireView().findViewById<SearchView>(R.id.textOrigin).isIconified = true
                }
            }
        }

        // Tapping the collapsed view expands it.
        requireView().findViewById<SearchView>(R.id.textDestination).setOnClickListener {
            requireView().findViewById<SearchView>(R.id.textDestination).isIconified = false

        }

    }

    /**
     * The mode saved in searchOptionsModel decides final focus; with a null model or any other
     * mode, neither field is focused.
     */
    private fun requestFocusSearch() {
        if (modelView.searchOptionsModel?.modeSelection == SELECIONMODE_DESTINATION) {
            requireView().findViewById<SearchView>(R.id.textDestination).requestFocus()
            requireView().findViewById<SearchView>(R.id.textDestination).isIconified = false
            changeColorMapSelection(SELECIONMODE_DESTINATION)
        } else if (modelView.searchOptionsModel?.modeSelection == SELECIONMODE_ORIGIN) {
            requireView().findViewById<SearchView>(R.id.textOrigin).requestFocus()
            requireView().findViewById<SearchView>(R.id.textOrigin).isIconified = false
            changeColorMapSelection(SELECIONMODE_ORIGIN)
        }
    }

    // Mode selection 12: origin field
    private fun initSearchOrigin(){

        // Inner EditText, used to reset the cursor after restoring the origin text.
        val editTextOrigin = requireView().findViewById<SearchView>(R.id.textOrigin).findViewById<View>(R.id.search_src_text) as EditText
        if (modelView.searchOptionsModel?.modeSelection == SELECIONMODE_ORIGIN){
            viewAdapter?.modeSelection = SELECIONMODE_ORIGIN
            requireView().findViewById<SearchView>(R.id.textOrigin).requestFocus()
            requireView().findViewById<SearchView>(R.id.textOrigin).isIconified = false
            changeColorMapSelection(SELECIONMODE_ORIGIN)
        }

        // Restores the saved origin name without submitting it; the listener is attached
        // afterwards, so no search starts.
        if (modelView.searchOptionsModel?.addressOrigin != null){
            requireView().findViewById<SearchView>(R.id.textOrigin).setQuery(modelView.searchOptionsModel?.addressOrigin?.name, false)
            requireView().findViewById<SearchView>(R.id.textOrigin).isIconified = false
            editTextOrigin.setSelection(0)
        }

        requireView().findViewById<SearchView>(R.id.textOrigin).setOnQueryTextListener(this)
        // Mirror of the destination handler: origin becomes active, and an empty destination field
        // collapses.
        requireView().findViewById<SearchView>(R.id.textOrigin).setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (hasFocus){
                viewAdapter?.modeSelection = SELECIONMODE_ORIGIN
                modelView.searchOptionsModel?.modeSelection = SELECIONMODE_ORIGIN
                changeColorMapSelection(SELECIONMODE_ORIGIN)
                if (TextUtils.isEmpty(requireView().findViewById<SearchView>(R.id.textDestination).query)){
                    requireView().findViewById<SearchView>(R.id.textDestination).isIconified = true
                }
                if (TextUtils.isEmpty(requireView().findViewById<SearchView>(R.id.textOrigin).query)){
                    requireView().findViewById<SearchView>(R.id.textOrigin).isIconified = false
                }
            }
        }

        requireView().findViewById<SearchView>(R.id.textOrigin).setOnClickListener {
            requireView().findViewById<SearchView>(R.id.textOrigin).isIconified = false

        }
    }

    // 12 = origin, 13 = destination, anything else = no tint
    private fun changeColorMapSelection(activeAddress: Int) {

        // Stays 0 when neither mode matches, and both tint calls still receive it.
        var color = 0
        when(activeAddress){
            SELECIONMODE_DESTINATION -> {color = R.color.colorSecondary}
            SELECIONMODE_ORIGIN -> {color = R.color.colorPrimary}
        }
        requireContext().run {
            ColorUtil.tintImageViewCompact(this, color, requireView().findViewById<AppCompatImageView>(R.id.imageSearchMap))
            ColorUtil.tintText(this, color, requireView().findViewById<TextView>(R.id.textSearchMap))
        }

        // Redraws every row after a mode change; callers set viewAdapter.modeSelection before
        // calling this.
        viewAdapter?.notifyDataSetChanged()
    }

    private fun initRecycler() {

        // Inside apply, this is the Context, so the observer below has to name the fragment
        // explicitly.
        requireContext().apply {

            val mLayoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
            mLayoutManager.orientation = LinearLayoutManager.VERTICAL
            // The chosen suggestion is already stored in the view model when the host's
            // onSuggestionClick runs.
            val addressClick :(Suggestion) -> Unit =  {suggestion ->

                modelView.setAddress(suggestion)
                mListener?.onSuggestionClick()
            }

            // The list outlives a recreated view, so the new adapter starts from an empty one.
            addressList.clear()
            viewAdapter = SearchSuggestionAdapter(requireContext(), addressList, addressClick)
            requireView().findViewById<RecyclerView>(R.id.recyclerSearch).layoutManager = mLayoutManager
            requireView().findViewById<RecyclerView>(R.id.recyclerSearch).adapter = viewAdapter
            requireView().findViewById<RecyclerView>(R.id.recyclerSearch).visibility = View.VISIBLE
            // Each view creation inflates a new RecyclerView, so each one gets a single divider.
            requireView().findViewById<RecyclerView>(R.id.recyclerSearch).addItemDecoration(DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.recyclerSearch).context, DividerItemDecoration.VERTICAL))

            // Starts the favorites-then-last-addresses chain, which appends to the list the
            // adapter has just received.
            modelView.getFavoriteList().observe(viewLifecycleOwner, SearchAddressFavoriteObserver(this@SearchAddressFragment))
        }
    }

    /**
     * Throws unless the host implements OnSearchAddressFragment; that host then receives the
     * map-button and suggestion-click callbacks.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnSearchAddressFragment) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnOrderNowFragmentListener")
        }
    }
}
