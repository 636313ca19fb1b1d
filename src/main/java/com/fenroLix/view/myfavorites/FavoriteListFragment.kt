/*
 * Shows the favorites held by an activity-scoped FavoriteModelView in a RecyclerView and lets the
 * user act on one through a contextual action mode. onCreate builds the adapter over the model's
 * current list, onViewCreated wires the list, the add button and the LiveData observers, and
 * onResume asks the model to reload. Adapter callbacks either open a favorite, which is reported
 * to both the host FavoriteListener and the model, or select it and start the action mode. The
 * action mode's menu toggles the favorite's default flag or deletes it through the model. The host
 * activity must implement FavoriteListener, and the model's list must already hold a value before
 * onCreate runs.
 */
package com.fenroLix.view.myfavorites

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Favorite
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.FavoriteAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList

class FavoriteListFragment : Fragment() {
    /**
     * Host activity, set in onAttach and cleared in onDetach; the safe calls on it skip the
     * callback while the fragment is detached.
     */
    private var mListener: FavoriteListener? = null
    private lateinit var modelView: FavoriteModelView
    private lateinit var viewAdapter: FavoriteAdapter
    /**
     * Favorite the open action mode works on; it is set when the adapter reports fromSubmit and is
     * read by both menu actions.
     */
    private var favoriteSelected: Favorite? = null

    /**
     * Non-null only while the contextual action mode is shown, because onDestroyActionMode resets
     * it; the isEditing observer relies on this to finish only an open mode.
     */
    private var mActionMode: ActionMode? = null
    /**
     * Flips the selected favorite's default flag through the model, e.g. a favorite whose
     * isDefaultFavorite is true is sent with false.
     */
    private fun makeDefault() {
        if (favoriteSelected != null)
            modelView.updateFavorite(
                favoriteSelected!!,
                !favoriteSelected!!.isDefaultFavorite
            )
    }

    private fun deleteFavorite() {
        if (favoriteSelected != null) {
            modelView.deleteFavorite(favoriteSelected!!)
        }
    }

    /**
     * Lazy, so the same callback instance is reused by every startSupportActionMode call.
     */
    private val mActionModeCallback by lazy {
        object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(R.menu.menu_context_favorite, menu)
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false // Return false if nothing is done
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                // Returning true marks the item as handled, but the mode stays open until it is
                // finished elsewhere, such as by a plain click or the isEditing observer.
                return when (item.itemId) {
                    R.id.action_make_default -> {
                        makeDefault();
                        true
                    }
                    R.id.action_delete_favorite -> {
                        deleteFavorite();
                        true
                    }
                    else -> false
                }
            }

            /**
             * Runs however the mode ends; it drops the selected favorite's highlight and redraws
             * the rows so no item stays marked.
             */
            override fun onDestroyActionMode(mode: ActionMode) {
                mActionMode = null

                if (favoriteSelected != null)
                    favoriteSelected!!.isSelected = false
                viewAdapter.notifyDataSetChanged()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an activity the elvis branch throws, so the lateinit fields are always set once
        // onCreate returns.
        activity?.let {
            // Scoped to the activity, so other fragments in the same activity get this same model
            // instance.
            modelView = ViewModelProviders.of(it).get(FavoriteModelView::class.java)
            // The non-null assertion throws if the model has not yet published a list.
            val list = modelView.arrayfavorite.value!!
            // Adapter callback: fromSubmit false opens the favorite, true selects it for the
            // action mode.
            viewAdapter = FavoriteAdapter(list, { fav, fromSubmit ->
                if (!fromSubmit) {
                    mListener?.onClickFavorite(fav)
                    modelView.selectedFavorite(fav)
                    // Ends any open action mode so a selection does not outlive opening another
                    // favorite.
                    mActionMode?.finish()
                } else {
                    favoriteSelected = fav
                    mActionMode =
                        (this.view?.context as AppCompatActivity).startSupportActionMode(
                            mActionModeCallback
                        )
                    // Redraws every row after the mode starts.
                    viewAdapter.notifyDataSetChanged()
                }
            },
            )
        } ?: throw NullPointerException()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_favorite_list, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume; FavoritesActivity also calls onResume directly to refresh the
        // list after a create.
        modelView.getFavoriteList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textView = requireView().findViewById<TextView>(R.id.textViewLegacy)
        UtilsFunction.fontAlsaRegular(textView, 20F)
        requireView().findViewById<FloatingActionButton>(R.id.btn_add_favorite)
            .setOnClickListener {
                mListener?.onNewFavorite()

            }

        initRecyclerView()

        // The observers use viewLifecycleOwner, so they are removed when the view is destroyed and
        // added again if it is recreated.
        modelView.arrayfavorite.observe(viewLifecycleOwner, Observer { list ->
            updateFavoriteList(list)
        })
        modelView.isEmpty.observe(viewLifecycleOwner, Observer { isEmpty ->
            if (isEmpty) {
                requireView().findViewById<View>(R.id.emptyList)
                    .visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.emptyList)
                    .visibility = View.GONE
            }
        })
        // When the model stops editing, any open action mode is closed.
        modelView.isEditing.observe(viewLifecycleOwner, Observer { isEditing ->
            if (!isEditing && mActionMode != null) {
                mActionMode?.finish()
            }
        })
        modelView.loading.observe(viewLifecycleOwner, Observer { loading ->
            if (!loading) requireView()
                .findViewById<ProgressBar>(R.id.progressBarFav).visibility = View.GONE
            else
                requireView()
                    .findViewById<ProgressBar>(R.id.progressBarFav).visibility = View.VISIBLE
        })
    }

    /**
     * Null or empty lists cause no redraw here; the empty state is handled by the isEmpty observer
     * instead.
     */
    private fun updateFavoriteList(list: ArrayList<Favorite>?) {
        if (list != null)
            if (list.size > 0) {
                viewAdapter.notifyDataSetChanged()
            }
    }

    /**
     * Configures the one RecyclerView in order: vertical layout manager, divider, then the adapter
     * built in onCreate.
     */
    private fun initRecyclerView() {
        val viewManager = LinearLayoutManager(context).apply {
            orientation = RecyclerView.VERTICAL
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFavorites).apply {
            layoutManager = viewManager
        }

        val dividerItemDecoration = DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.recyclerViewFavorites).context,
            DividerItemDecoration.VERTICAL
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFavorites)
            .addItemDecoration(dividerItemDecoration)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFavorites).apply {
            adapter = viewAdapter
        }
    }

    /**
     * Fails fast if the host does not implement FavoriteListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FavoriteListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
}
