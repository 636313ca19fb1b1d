/*
 * Shows wallet movement help items as a list in a bottom sheet that opens fully expanded. The
 * sheet reads the activity-scoped WalletViewModel, observes its movementHelpArray, and copies each
 * non-empty list into helpItems, which the list adapter reads directly before being told to
 * redraw.
 */
package com.fenroLix.view.wallet

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.MetaType
import com.fenroLix.view.adapter.HelpItemAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.fragment_helpitem_list_dialog.*

class HelpMovementFragment : BottomSheetDialogFragment() {

    // Only ever appended to: each emission is added after the items already here, and nothing
    // clears it.
    private var helpItems = ArrayList<MetaType>()
    private var adapterMovement: HelpItemAdapter? = null
    private lateinit var modelView: WalletViewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            setOnShowListener { dialogInterface ->
                val bottomSheetDialog = dialogInterface as BottomSheetDialog
                val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                val behavior =
                    BottomSheetBehavior.from(bottomSheet)
                // Forcing the expanded state on show opens the sheet at full height instead of its
                // collapsed peek height.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.let {
            // Scoped to the activity, so this sheet gets the same WalletViewModel instance as the
            // activity and its other fragments.
            modelView = ViewModelProviders.of(it)[WalletViewModel::class.java]
        }
        return inflater.inflate(R.layout.fragment_helpitem_list_dialog, container, false)
    }


    private fun initHelpList() {
        // The adapter is given helpItems itself, so items added to helpItems show after
        // notifyDataSetChanged.
        adapterMovement = HelpItemAdapter(helpItems)
        list.adapter = adapterMovement
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        list.layoutManager = layoutManager

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null or empty emissions are ignored; adapterMovement is null-checked because the adapter
        // is only created after this observer is registered.
        modelView.movementHelpArray.observe(this, Observer { categories ->

            if(!categories.isNullOrEmpty()){
                helpItems.addAll(categories)
                adapterMovement?.notifyDataSetChanged()
            }

        })

        initHelpList()
    }


}
