/*
 * Shows the favorite selected in the activity-shared FavoriteModelView: its alias in a locked text
 * field, its address name, and a map marker on its address. onCreate obtains the model, then
 * onViewCreated fills the views, starts observing isEditing and requests the map asynchronously.
 * The edit menu item unlocks the alias and shows the confirm button. Confirming locks the field
 * again and sends the new alias to the model. When isEditing turns false, the confirm button is
 * hidden and the edit icon shown again.
 */
package com.fenroLix.view.myfavorites

import android.os.Bundle
import android.text.TextUtils
import android.text.method.KeyListener
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator
import kotlinx.android.synthetic.main.fragment_detail_favorite.view.*

class DetailFavoriteFragment : Fragment(), OnMapReadyCallback {

    // Assigned in onCreate; if the activity is null there it stays unassigned, and any later
    // access throws.
    private lateinit var modelView: FavoriteModelView
    // Set in onCreateOptionsMenu; while it is null the isEditing observer skips its reset.
    private var iconEdition: MenuItem? = null

    // The marker icon is made from marker_client with its text hidden and no padding; if the
    // favorite, its address, latitude or longitude is null, the method returns with no marker and
    // no camera move.
    override fun onMapReady(map: GoogleMap) {
        val inflater = layoutInflater
        val layout =
                inflater.inflate(R.layout.marker_client, null) as View
        layout.findViewById<TextView>(com.libercab.alsa.customer.R.id.textMarker).visibility = View.GONE
        val iconFactory = IconGenerator(context)
        val background = resources.getDrawable(R.drawable.background_iconfactory)
        iconFactory.setBackground(background)
        iconFactory.setContentView(layout)
        iconFactory.setContentPadding(0, 0, 0, 0)

        // put a marker on the favorite's address and center the camera on it
        val favorite = modelView.favoriteSelected
        val address = favorite?.address ?: return
        address.latitude ?: return
        address.longitude ?: return
        val markerOptions = MarkerOptions().position(LatLng(address.latitude.toDouble(), address.longitude.toDouble()))
                .anchor(iconFactory.anchorU, iconFactory.anchorV)
        val markerPickedUp = map.addMarker(markerOptions)
        markerPickedUp?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
        // Zoom 18 centres the camera on the same point the marker uses.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(address.latitude.toDouble(), address.longitude.toDouble()), 18f))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and iconEdition stays null.
        setHasOptionsMenu(true)
        activity?.let {
            // Scoped to the activity, so favoriteSelected set by another fragment of the same
            // activity is read here.
            modelView = ViewModelProvider(it).get(FavoriteModelView::class.java)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_detail_favorite, container, false)
    }

    private fun initView(){
        val favorite = modelView.favoriteSelected

        requireView().aliasFavoriteDetail.setText(favorite?.alias)
        // keep the original key listener so editing can be re-enabled later
        requireView().aliasFavoriteDetail.tag = requireView().aliasFavoriteDetail.keyListener
        // A null key listener blocks typing while the text still shows.
        requireView().aliasFavoriteDetail.keyListener = null
        requireView().addressFavoriteDetail.text = favorite?.address?.name

        requireView().buttonConfirmEdition.setOnClickListener {
            // TextUtils.isEmpty only rejects length zero, so an alias of spaces is still sent.
            if (!TextUtils.isEmpty(requireView().aliasFavoriteDetail.text.toString())) {
                // Locking the field and disabling the button before the update stops a second
                // submit; the isEditing observer re-enables the button.
                requireView().aliasFavoriteDetail.keyListener = null
                requireView().buttonConfirmEdition.isEnabled = false
                modelView.updateAliasFavorite(requireView().aliasFavoriteDetail.text.toString())
            }
        }

        UtilsFunction.fontAlsaRegular(requireView().aliasFavoriteDetail, 20f)
        UtilsFunction.fontAlsaRegular(requireView().addressFavoriteDetail, 20f)
        UtilsFunction.fontAlsaRegular(requireView().buttonConfirmEdition, 22f)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView must run first, because the edit action later casts the tag it stores.
        initView()
        initEditionMode()
        initMap()
    }

    private fun initEditionMode() {
        modelView.isEditing.observe(this, Observer {
            // Only false is acted on, returning the screen to view mode.
            if (!it && iconEdition != null) {
                requireView().buttonConfirmEdition.isEnabled = true
                requireView().buttonConfirmEdition.visibility = View.GONE
                iconEdition?.isVisible = true
            }
        })
    }

    private fun initMap() {
        // The map is a child fragment of this layout; if it is missing or not a
        // SupportMapFragment, onMapReady is never called.
        val fragmentMap = childFragmentManager.findFragmentById(R.id.mapView)
        (fragmentMap as? SupportMapFragment)?.getMapAsync(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_detail_favorite, menu)
        iconEdition = menu.findItem(R.id.action_edit)
        // The !! assumes menu_detail_favorite contains action_edit.
        val icon = iconEdition!!.icon
        ColorUtil.setColorMenuItem(icon, resources)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_edit -> {
                // Restores the key listener saved in the tag by initView, making the alias
                // editable.
                requireView().aliasFavoriteDetail.keyListener =
                    requireView().aliasFavoriteDetail.tag as KeyListener
                iconEdition?.isVisible = false
                requireView().buttonConfirmEdition.visibility = View.VISIBLE
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
