/*
 * Shows one intro slide whose title, image and description are Android resource ids that
 * newInstance stores in the fragment arguments. onCreate copies the ids out of the arguments, and
 * onViewCreated fills the views. A title id of 0 hides the title view, while an image or
 * description id of 0 leaves that view as inflated.
 */
package com.fenroLix.view.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fenroLix.R
import com.squareup.picasso.Picasso

/**
 * Bundle keys shared by newInstance and onCreate; both sides must use these same constants.
 */
private const val paramDescription_key = "param_decription"
private const val paramImage_key = "param_image"
private const val paramTitle_key = "param_title"

class IntoFeatureFragment : Fragment() {
    private var paramDescription: Int? = null
    private var paramImage: Int? = null
    private var paramTitle: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
           // getInt returns 0 for a missing key, which onViewCreated treats as an item that is not
           // set.
           paramTitle = it.getInt(paramTitle_key)
            paramImage = it.getInt(paramImage_key)
            paramDescription = it.getInt(paramDescription_key)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_into_feature, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A resource id of 0 means the item is not set
        if (paramTitle == null || paramTitle != 0)
            requireView().findViewById<TextView>(R.id.textVTitleIntro).text = this.getString(paramTitle!!)
        else
            requireView().findViewById<TextView>(R.id.textVTitleIntro).visibility=View.INVISIBLE
        if (paramImage == null || paramImage != 0)
            // The int overload of load takes a drawable resource id, not a URL.
            Picasso.get().load(paramImage!!).into(requireView().findViewById<ImageView>(R.id.imgVIntro))
        if (paramDescription == null || paramDescription != 0)

            requireView().findViewById<TextView>(R.id.textVIntro).text = this.getString(paramDescription!!)
    }

    companion object {
        /**
         * Storing the ids in arguments lets them survive the system recreating the fragment; pass
         * 0 for any item the slide should not show.
         */
        @JvmStatic
        fun newInstance(description: Int, image: Int,title: Int) =
                IntoFeatureFragment().apply {
                    arguments = Bundle().apply {
                        putInt(paramDescription_key, description)
                        putInt(paramImage_key, image)
                        putInt(paramTitle_key, title)
                    }
                }
    }
}
