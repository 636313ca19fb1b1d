/*
 * Shows a card where the user picks an origin and a destination address, kept in step with the
 * activity-scoped MainModelView. Observers on the model's origin and destination LiveData fill the
 * two text views, swap the search icon and tint the favourite buttons. Taps hand the choice to the
 * host through OnSelectionDirectionFragment, long taps open an edit dialog, and the favourite
 * buttons open an alias dialog. confirmAddress needs a destination, an origin when the origin row
 * is shown, and a selected agrupation; without one it opens AgrupationListDialogFragment, whose
 * callback runs confirmAddress again. onCreate assigns modelView, and every later method relies on
 * that.
 */
package com.fenroLix.view.main

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_DESTINATION
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_ORIGIN
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.ViewUtils

/**
 * Modos de selección: 12 = origen, 13 = destino
 */
class SelectionOriginDestinationFragment : Fragment(),
    AgrupationListDialogFragment.OnAgrupationSelectedListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; every call goes through ?. so host
     * callbacks are silently skipped after detach.
     */
    private var mListener: OnSelectionDirectionFragment? = null
    /**
     * Held in a field so the same instance can be passed to both add and remove; each layout pass
     * asks the host to re-measure around the card.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { mListener?.onViewHeigthChanged() }
    /**
     * Assigned in onCreate from the activity's ViewModel store, so it is the same instance other
     * components of that activity get; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var modelView: MainModelView
    /**
     * Copied once in onCreate; later changes to modelView.mandatoryDestination are not seen until
     * the fragment is created again.
     */
    private var mandatoryDestination: Boolean = false
    /**
     * Mirrors the enabled state of the confirm button: false once confirmAddress hands off to the
     * host, true again after enableConfirmation, so repeated taps cannot call onConfirmAddress
     * twice.
     */
    private var isClickEnable = true

    /**
     * Runs the whole validation again; if modelView.selectedAgrupation is set by now it reaches
     * onConfirmAddress, otherwise the agrupation dialog opens once more.
     */
    override fun onAgrupationClicked() {
        confirmAddress()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no activity the block is skipped and modelView stays uninitialized.
        activity?.apply {
            modelView = ViewModelProviders.of(this).get(MainModelView::class.java)
            // The label is needed because inside apply the receiver is the activity, not the
            // fragment.
            this@SelectionOriginDestinationFragment.mandatoryDestination =
                modelView.mandatoryDestination

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_direction_origin_destination, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupFont()
        // Both observers use viewLifecycleOwner, so they receive the model's current value once
        // the view lifecycle starts and are dropped automatically when the view is destroyed.
        updateOriginDirection()
        updateDestinationDirection()
        initSearchDirecctionButtons()
        initConfirmationButtons()
        initFavoriteButtons()
        // Runs after the observers are registered and reads the selection mode and confirmed
        // destination straight from the model to choose which rows start visible.
        updateUi()

        // This fires on every layout pass of the card, so the host gets many height
        // notifications. It lands on the window's observer and is removed in onDestroyView.
        requireView().findViewById<ConstraintLayout>(R.id.linearLayout2).viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

    }


    /**
     * Aplica la fuente Alsa a los textos de dirección y a los botones de confirmación
     */
    private fun setupFont() {
        // One text size shared by both address texts and both confirm buttons.
        val size = 22f
        UtilsFunction.fontAlsaRegular(requireView().findViewById<TextView>(R.id.originDirecctionTextView), size)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<TextView>(R.id.destinationDirecctionTextView), size)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<Button>(R.id.confirmDestinationMandatory), size)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<Button>(R.id.confirmDirectionButtom), size)
    }


    /**
     * Inicializa los botones de confirmación de destino
     * si es obligatorio se muestra otro botón para seleccionar destino
     */
    private fun initConfirmationButtons() {
        // Mandatory-destination flow: promotes the decoded destination, redraws, then switches to
        // origin mode. updateUi still sees destination mode, but since addresDestinationConfirmed
        // is now set it takes the branch that shows the origin row and hides this button.
        requireView().findViewById<Button>(R.id.confirmDestinationMandatory).setOnClickListener {
            val addres = modelView.addresDestinationDecode.value?.data
            if (addres != null) {
                modelView.confirmDestination()
                updateUi()
                modelView.setModeSelection(SELECIONMODE_ORIGIN)
            } else {
                // No decoded destination yet: only the toast is shown and the selection mode stays
                // unchanged.
                Toast.makeText(requireContext(), getString(R.string.destination_selection_mandatorydestination), Toast.LENGTH_LONG).show()
            }
        }

        requireView().findViewById<Button>(R.id.confirmDirectionButtom).setOnClickListener {
            confirmAddress()
        }
    }

    /**
     * Comprueba la dirleccione ingresadas para que estén validadas y permitan confirmar
     * la ruta del servicio
     */
    private fun confirmAddress() {
        // A pending decoded destination, if any, is promoted first; when there is none, a
        // destination confirmed earlier still lets the flow go on.
        val addres = modelView.addresDestinationDecode.value?.data

        if (addres != null) modelView.confirmDestination()

        val addressDestination = modelView.addresDestinationConfirmed

        // Example: nothing decoded and nothing confirmed before, so a toast appears and the method
        // stops without touching origin or agrupation.
        if (addressDestination == null) {
            Toast.makeText(
                requireContext(),
                getString(R.string.destination_selection_mandatorydestination), Toast.LENGTH_LONG
            ).show()
        } else {

            val addressOrigin = modelView.addresOriginDecode.value?.data

            // The origin is only required while its row is visible; with the row hidden in
            // mandatory-destination mode, a null origin passes through to the agrupation check.
            if (addressOrigin == null) {
                if (requireView().findViewById<View>(R.id.layoutOrigin).visibility == View.VISIBLE) {
                    Toast.makeText(requireContext(), getString(R.string.destination_selection_mandatory_origin), Toast.LENGTH_LONG).show()
                    // The error marker stays on the text until the origin observer clears it on
                    // its next emission.
                    requireView().findViewById<TextView>(R.id.originDirecctionTextView).error = getString(R.string.destination_selection_mandatory_origin)
                    return
                }
            }

            // With no agrupation chosen, the dialog opens instead; picking one comes back through
            // onAgrupationClicked into this method.
            if (modelView.selectedAgrupation == null) {
                initRecyclerAgrupations()
            } else {
                // The button is disabled before the host is called so a second tap during the
                // hand-off is ignored; enableConfirmation is what turns it back on.
                isClickEnable = false
                requireView().findViewById<Button>(R.id.confirmDirectionButtom).isEnabled =
                    isClickEnable
                mListener?.onConfirmAddress()
            }
        }
    }

    /**
     * Inicializa los botones de busqueda de las direcciones
     */
    private fun initSearchDirecctionButtons() {
        // The editor only opens when there is text to edit; returning true consumes the long
        // press, so the plain click listener does not fire as well.
        requireView().findViewById<TextView>(R.id.originDirecctionTextView).setOnLongClickListener {
            if (!TextUtils.isEmpty(requireView().findViewById<TextView>(R.id.originDirecctionTextView).text.toString())) {
                showCustomAddressDialog(
                    SELECIONMODE_ORIGIN,
                    requireView().findViewById<TextView>(R.id.originDirecctionTextView).text.toString()
                )
            }
            true
        }
        requireView().findViewById<TextView>(R.id.destinationDirecctionTextView).setOnLongClickListener {
            if (!TextUtils.isEmpty(requireView().findViewById<TextView>(R.id.destinationDirecctionTextView).text.toString())) {
                showCustomAddressDialog(
                    SELECIONMODE_DESTINATION,
                    requireView().findViewById<TextView>(R.id.destinationDirecctionTextView).text.toString()
                )
            }
            true
        }
        // Text taps and icon taps below do the same thing: the model's search mode is set first,
        // then the host is told which side, so the host already sees the new mode.
        requireView().findViewById<TextView>(R.id.originDirecctionTextView).setOnClickListener {
            modelView.setModeSelectionSearch(SELECIONMODE_ORIGIN)
            mListener?.onDirectionClick(SELECIONMODE_ORIGIN)
        }
        requireView().findViewById<TextView>(R.id.destinationDirecctionTextView).setOnClickListener {
            modelView.setModeSelectionSearch(SELECIONMODE_DESTINATION)
            mListener?.onDirectionClick(SELECIONMODE_DESTINATION)
        }
        requireView().findViewById<ImageView>(R.id.imgSearchOrigin).setOnClickListener {
            modelView.setModeSelectionSearch(SELECIONMODE_ORIGIN)
            mListener?.onDirectionClick(SELECIONMODE_ORIGIN)
        }
        requireView().findViewById<ImageView>(R.id.imgSearchDestination).setOnClickListener {
            modelView.setModeSelectionSearch(SELECIONMODE_DESTINATION)
            mListener?.onDirectionClick(SELECIONMODE_DESTINATION)
        }
    }

    /**
     * Muestra el dialog para introdudir la dirección personalizada
     *
     */
    private fun showCustomAddressDialog(selectionModeSearch: Int, textToEdit: String) {
        // The input field is prefilled with the current text; on positive input the edited text is
        // stored in the model and also written straight into the matching text view.
        MaterialDialog.Builder(requireActivity())
            .title(getString(R.string.destination_selection_text_address_modification))
            .inputType(InputType.TYPE_CLASS_TEXT)
            .negativeText(getString(R.string.dialog_button_cancel))
            .negativeColor(ContextCompat.getColor(requireContext(), R.color.colorButton))
            .onNegative { dialog, which -> dialog.dismiss() }
            .positiveColor(ContextCompat.getColor(requireContext(), R.color.colorButton))
            .input(
                getString(R.string.destination_selection_text_address_modification_hint),
                textToEdit
            ) { dialog, input ->
                modelView.setEditedAddress(selectionModeSearch, input.toString())

                // A mode other than origin or destination still updates the model but leaves both
                // text views unchanged.
                if (selectionModeSearch == SELECIONMODE_ORIGIN) {
                    requireView().findViewById<TextView>(R.id.originDirecctionTextView).text =
                        input.toString()
                } else if (selectionModeSearch == SELECIONMODE_DESTINATION) {
                    requireView().findViewById<TextView>(R.id.destinationDirecctionTextView).text =
                        input.toString()
                }
            }.show()
    }

    /**
     * Metodo que inicializa los botones asociados para guardar las direcciones como favoritos
     *
     */
    private fun initFavoriteButtons() {
        // The favourite dialog opens only when the matching address text is non-empty.
        requireView().findViewById<ImageButton>(R.id.favoriteDestinationButton).setOnClickListener {
            if (!TextUtils.isEmpty(requireView().findViewById<TextView>(R.id.destinationDirecctionTextView).text)) {
                showFavoriteDialog(SELECIONMODE_DESTINATION)
            }
        }
        requireView().findViewById<ImageButton>(R.id.favoriteOriginnButton).setOnClickListener {
            if (!TextUtils.isEmpty(requireView().findViewById<TextView>(R.id.originDirecctionTextView).text)) {
                showFavoriteDialog(SELECIONMODE_ORIGIN)
            }
        }
    }

    /**
     * Muestra el dialog para guardar la direccion seleccionada como favorita
     */
    private fun showFavoriteDialog(mode: Int) {
        // The alias length is held between 2 and 20 characters, and the callback ignores an empty
        // input.
        MaterialDialog.Builder(requireActivity())
            .title(getString(R.string.save_favorite_title))
            .inputType(InputType.TYPE_CLASS_TEXT)
            .inputRangeRes(2, 20, R.color.colorSecondary)
            .negativeText(getString(R.string.save_favorite_cancel_button))
            .onNegative { dialog, which -> dialog.dismiss() }
            .input(getString(R.string.save_favorite_alias), "") { dialog, input ->
                if (!TextUtils.isEmpty(input)) {
                    // Each confirmed alias starts a new observation of the LiveData returned by
                    // addNewFavorite, tied to the view lifecycle.
                    modelView.addNewFavorite(mode, input.toString()).observe(
                        viewLifecycleOwner, Observer {
                            // Success dismisses the dialog and tints that side's favourite button
                            // red; any other emission, including a null one, goes to the error
                            // branch.
                            if (it?.status == Resource.Status.SUCCESS) {
                                dialog.dismiss()
                                if (mode == SELECIONMODE_ORIGIN) {
                                    ColorUtil.tintImageButton(
                                        requireContext(),
                                        R.color.rojo_fenrolix,
                                        requireView().findViewById<ImageButton>(R.id.favoriteOriginnButton)
                                    )
                                } else {
                                    ColorUtil.tintImageButton(
                                        requireContext(),
                                        R.color.rojo_fenrolix,
                                        requireView().findViewById<ImageButton>(R.id.favoriteDestinationButton)
                                    )
                                }
                            } else {
                                // Falls back to a generic text when the emission carries no error
                                // message.
                                val error = it?.error?.message ?: "Error"
                                context?.apply {
                                    UtilsFunction.longToast(this, error)
                                }

                            }
                        }
                    )

                }
            }.show()
    }


    /**
     * Muestra el dialog con la lista de agrupaciones para seleccionar una
     *
     */
    fun initRecyclerAgrupations() {

        // The child fragment manager makes the dialog belong to this fragment; the shared back
        // flag is reset and the listener set before show, so a pick calls onAgrupationClicked.
        val ft = childFragmentManager.beginTransaction()
        // Create and show the dialog.
        val newFragment = AgrupationListDialogFragment()
        AgrupationListDialogFragment.back = false
        newFragment.mListener = this
        newFragment.show(ft, "dialog_o")
    }

    /**
     * Metodo que comprueba el modo de selección y muestra oculta los elementos de la tarjeta acorde
     * dependiendo de si el destino es obligatorio o no
     */
    private fun updateUi() {
        // Three cases. Mandatory destination, destination mode, nothing confirmed: origin row
        // hidden, both confirm buttons shown, agrupation list hidden. Same but a destination
        // confirmed: origin row shown, mandatory button hidden. Any other case: the same as the
        // second.
        if (mandatoryDestination && modelView.getSelectionMode().value == SELECIONMODE_DESTINATION) {
            if (modelView.addresDestinationConfirmed == null) {
                ViewUtils.setvisibility(requireContext(), requireView().findViewById<View>(R.id.layoutOrigin), View.GONE)
                ViewUtils.setvisibility(requireContext(), requireView().findViewById<Button>(R.id.confirmDestinationMandatory), View.VISIBLE)
                ViewUtils.setvisibility(requireContext(), requireView().findViewById<Button>(R.id.confirmDirectionButtom), View.VISIBLE)
                ViewUtils.setvisibility(requireContext(), requireView().findViewById<RecyclerView>(R.id.relatedAgrupationRecycler), View.GONE)
                ViewUtils.setvisibility(requireContext(), requireView().findViewById<TextView>(R.id.textview_title_agrupations), View.GONE)


            } else {
                ViewUtils.setvisibility(requireContext(), requireView().findViewById<View>(R.id.layoutOrigin), View.VISIBLE)
                ViewUtils.setvisibility(requireContext(), requireView().findViewById<Button>(R.id.confirmDestinationMandatory), View.GONE)
                setAgrupationsVisiblility()
            }
        } else {
            ViewUtils.setvisibility(requireContext(), requireView().findViewById<View>(R.id.layoutOrigin), View.VISIBLE)
            ViewUtils.setvisibility(requireContext(), requireView().findViewById<Button>(R.id.confirmDestinationMandatory), View.GONE)
            setAgrupationsVisiblility()
        }
        // Visibility changes alter the card's height; on the non-hiding branches
        // setAgrupationsVisiblility has already notified the host, so it may get two calls.
        mListener?.onViewHeigthChanged()
    }

    /**
     * Metodo publico que permite actualizar la vista desde cualquier lugar
     */
    fun updateUiFromSearch() {
        // The activity is used as the Context for the visibility calls. Example: destination not
        // mandatory and mode destination, so the method returns at once; in origin mode it goes
        // on.
        activity?.apply {
            // Con destino obligatorio ya confirmado se actualiza siempre; si no, solo en modo origen
            if (!(mandatoryDestination && modelView.addresDestinationConfirmed != null)
                && modelView.getSelectionMode().value != SELECIONMODE_ORIGIN
            ) return

            ViewUtils.setvisibility(this, requireView().findViewById<View>(R.id.layoutOrigin), View.VISIBLE)
            ViewUtils.setvisibility(this, requireView().findViewById<Button>(R.id.confirmDestinationMandatory), View.GONE)
            setAgrupationsVisiblility()

            // Reads searchOptionsModel rather than the LiveData; name wins over street, and when
            // both are empty the text is left as it was, unlike the observers, which clear it.
            val originAddres = modelView.searchOptionsModel.addressOrigin

            if (!TextUtils.isEmpty(originAddres?.name)) {
                requireView().findViewById<TextView>(R.id.originDirecctionTextView).text =
                    originAddres?.name
            } else if (!TextUtils.isEmpty(originAddres?.street)) {
                requireView().findViewById<TextView>(R.id.originDirecctionTextView).text =
                    originAddres?.street
            }

            val destinationAddres = modelView.searchOptionsModel.addresDestination
            if (!TextUtils.isEmpty(destinationAddres?.name)) {
                requireView().findViewById<TextView>(R.id.destinationDirecctionTextView).text =
                    destinationAddres?.name
            } else if (!TextUtils.isEmpty(destinationAddres?.street)) {
                requireView().findViewById<TextView>(R.id.destinationDirecctionTextView).text =
                    destinationAddres?.street
            }
        }
    }

    /**
     * Muestra el botón de confirmación y oculta la lista de agrupaciones
     *
     */
    private fun setAgrupationsVisiblility() {
        // Shows the general confirm button, hides the agrupation list and its title, then asks the
        // host to re-measure.
        ViewUtils.setvisibility(requireContext(), requireView().findViewById<Button>(R.id.confirmDirectionButtom), View.VISIBLE)
        ViewUtils.setvisibility(requireContext(), requireView().findViewById<RecyclerView>(R.id.relatedAgrupationRecycler), View.GONE)
        ViewUtils.setvisibility(requireContext(), requireView().findViewById<TextView>(R.id.textview_title_agrupations), View.GONE)
        mListener?.onViewHeigthChanged()
    }

    /**
     * Escucha los cambios de dirección base
     */
    private fun updateOriginDirection() {
        // The error marker is cleared on every emission; a successful one with data fills the
        // text, moves markers in origin mode, tints the favourite button and shows the pin icon.
        modelView.addressOrigin.observe(

            viewLifecycleOwner, Observer {
                val addres = it?.data
                requireView().findViewById<TextView>(R.id.originDirecctionTextView).error =
                    null
                if (it?.status == Resource.Status.SUCCESS && addres != null) {
                    //address update
                    if (!TextUtils.isEmpty(addres.name)) {
                        requireView().findViewById<TextView>(R.id.originDirecctionTextView).text =
                            addres.name
                    } else if (!TextUtils.isEmpty(addres.street)) {
                        requireView().findViewById<TextView>(R.id.originDirecctionTextView).text =
                            addres.street
                    }
                    //update marker
                    if (modelView.getSelectionMode().value == SELECIONMODE_ORIGIN) {
                        // Markers follow only the side being selected, so an origin update
                        // received in destination mode leaves them alone.
                        mListener?.onUpdateMarkers(addres)
                    }

                    //tint favorite button
                    if (modelView.isFavorite(addres)) {
                        ColorUtil.tintImageButton(
                            requireContext(),
                            R.color.rojo_fenrolix,
                            requireView().findViewById<ImageButton>(R.id.favoriteOriginnButton)
                        )
                    } else {
                        ColorUtil.tintImageButton(
                            requireContext(),
                            R.color.light_grey,
                            requireView().findViewById<ImageButton>(R.id.favoriteOriginnButton)
                        )
                    }
                    requireView().findViewById<ImageView>(R.id.imgSearchOrigin)
                        .setImageResource(R.drawable.ic_person_pin_circle_black_24dp)
                } else {
                    // A non-success emission or one without data empties the text and restores the
                    // search icon.
                    requireView().findViewById<TextView>(R.id.originDirecctionTextView).text = ""
                    requireView().findViewById<ImageView>(R.id.imgSearchOrigin)
                        .setImageResource(R.drawable.ic_search_24dp)
                }
            }
        )
    }

    /**
     * Escucha los cambios de dirección de destino
     */
    private fun updateDestinationDirection() {
        // Mirrors the origin observer for the destination side, except that the text's error
        // marker is not cleared here.
        modelView.addressDestination.observe(
            viewLifecycleOwner,
            Observer {
                val addres = it?.data
                if (it?.status == Resource.Status.SUCCESS && addres != null) {
                    //address update
                    if (!TextUtils.isEmpty(addres.name)) {
                        requireView().findViewById<TextView>(R.id.destinationDirecctionTextView).text =
                            addres.name
                    } else if (!TextUtils.isEmpty(addres.street)) {
                        requireView().findViewById<TextView>(R.id.destinationDirecctionTextView).text =
                            addres.street
                    }


                    // The host moves markers only while destination is the side being selected.
                    if (modelView.getSelectionMode().value == SELECIONMODE_DESTINATION) {
                        mListener?.onUpdateMarkers(addres)
                    }

                    //tint favorite button
                    if (modelView.isFavorite(addres)) {
                        ColorUtil.tintImageButton(
                            requireContext(),
                            R.color.rojo_fenrolix,
                            requireView().findViewById<ImageButton>(R.id.favoriteDestinationButton)
                        )
                    } else {
                        ColorUtil.tintImageButton(
                            requireContext(),
                            R.color.light_grey,
                            requireView().findViewById<ImageButton>(R.id.favoriteDestinationButton)
                        )
                    }
                    requireView().findViewById<ImageView>(R.id.imgSearchDestination)
                        .setImageResource(R.drawable.ic_person_pin_circle_black_24dp)
                } else {
                    requireView().findViewById<TextView>(R.id.destinationDirecctionTextView).text =
                        ""
                    requireView().findViewById<ImageView>(R.id.imgSearchDestination)
                        .setImageResource(R.drawable.ic_search_24dp)
                }
            }
        )

    }

    override fun onDetach() {
        super.onDetach()
        // After this, every host callback in the fragment is skipped until onAttach sets the
        // listener again.
        mListener = null
    }

    /**
     * Public so the host can re-enable confirming after its own flow; it is also called from
     * onResume, and requireView throws when there is no view.
     */
    fun enableConfirmation() {
        this.isClickEnable = true
        if (requireView().findViewById<Button>(R.id.confirmDirectionButtom) != null) requireView().findViewById<Button>(R.id.confirmDirectionButtom).isEnabled = isClickEnable
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface makes attaching fail with a
        // RuntimeException.
        if (context is OnSelectionDirectionFragment) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnOrderNowFragmentListener")
        }
    }

    /**
     * Contract with the host: onConfirmAddress after validation, onUpdateMarkers with the address
     * of the side in selection, onDirectionClick with the mode constant, onViewHeigthChanged
     * whenever the card may change size.
     */
    interface OnSelectionDirectionFragment {
        fun onConfirmAddress()
        fun onUpdateMarkers(address: Address)
        fun onDirectionClick(typeDirecctionSelected: Int)
        fun onViewHeigthChanged()
    }

    /**
     * The agrupation dialog's back callback; this fragment takes no action on it.
     */
    override fun onBack() {}

    /**
     * The layout listener is removed before super; the decode observers registered with the
     * fragment itself as owner are removed afterwards.
     */
    override fun onDestroyView() {
        // The view may already be out of the window here; the window's observer holds the listener.
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        super.onDestroyView()
        modelView.addresDestinationDecode.removeObservers(this)
        modelView.addresOriginDecode.removeObservers(this)
        modelView.addresOriginDecode.removeObservers(this)
    }

    /**
     * Returning to this screen re-enables the confirm button that confirmAddress disabled on
     * hand-off.
     */
    override fun onResume() {
        super.onResume()
        enableConfirmation()
    }


}
