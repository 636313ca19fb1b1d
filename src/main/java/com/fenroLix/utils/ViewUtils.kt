/*
 * Stateless view helpers kept in one object; each call acts only on the view, menu item, context
 * or activity it is given. Most of them animate: a looping background-colour blink, a menu-icon
 * vector animation, a grow-and-shrink pulse, a grow-from-zero reveal, and two visibility toggles
 * that animate only on a real change. The rest build a map-marker icon generator around a view and
 * dismiss the soft keyboard.
 */
package com.fenroLix.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.fenroLix.R
import com.google.maps.android.ui.IconGenerator

object ViewUtils {
    /**
     * Goes from white to red to white over 1.5 s, then plays backwards and repeats without end;
     * ArgbEvaluator blends each colour channel, whereas plain int interpolation would pass through
     * unrelated colours.
     */
    fun manageBlinkEffect(view: View) {
        val anim = ObjectAnimator.ofInt(view, "backgroundColor", Color.WHITE, Color.RED, Color.WHITE)
        anim.duration = 1500
        anim.setEvaluator(ArgbEvaluator())
        anim.repeatMode = ValueAnimator.REVERSE
        anim.repeatCount = Animation.INFINITE
        anim.start()
    }

    /**
     * On API 23 and up, plays the item's animated icon and calls the listener when that animation
     * ends; below 23 the listener runs at once with no animation.
     */
    fun animateVectorDrawable(item:MenuItem,listener:()->Unit) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            val d = item.icon as AnimatedVectorDrawableCompat
            d.start()
            d.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable) {
                    super.onAnimationEnd(drawable)
                    listener()
                }
            })
        }
        else{
            listener()
        }
    }

    /**
     * view.animate() returns the same animator each time, so the inner setListener replaces the
     * outer one; the view reaches 2x at 500 ms, is back to 1x at 1000 ms, and only then gets true.
     */
    fun scaleView(view: View,listener:(isComplete:Boolean)->Unit) {
        view.animate().setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.animate().setListener(object:AnimatorListenerAdapter(){
                    override fun onAnimationEnd(animation: Animator) {
                        listener(true)
                    }
                }).scaleX(1f).scaleY(1f).setDuration(500).start()
            }
        }).scaleX(2f).scaleY(2f).setDuration(500).start()
    }

    /**
     * Shows the view growing from nothing to its full size over 300 ms.
     */
    fun animateOpen(view: View) {
        view.scaleX = 0f
        view.scaleY = 0f
        view.visibility = View.VISIBLE
        // Clearing the listener stops one left on this view's shared animator, such as
        // scaleView's, from firing again.
        view.animate().setListener(null).scaleX(1f).scaleY(1f).setDuration(300).start()
    }

    /**
     * Slides in when turning visible from any other state and fades out when going from visible to
     * gone; INVISIBLE, or a request that matches the current state, changes nothing.
     */
    fun setvisibility(context: Context,view:View,visibility:Int){
        if (visibility == View.VISIBLE) {
            if (view.visibility != View.VISIBLE) {
                val animation  = AnimationUtils.loadAnimation(
                    context,
                    R.anim.slide_in_up
                )
                view.visibility = visibility
                view.startAnimation(animation)
            }
        }
        else if(visibility == View.GONE) {
            if (view.visibility == View.VISIBLE) {
                val animation =
                    AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
                view.visibility = visibility
                view.startAnimation(animation)
            }
        }
    }
    /**
     * Same checks as setvisibility, but it fades in instead of sliding.
     */
    fun setvisibilityFadeInOut(context: Context, view:View, visibility:Int) {
        if (visibility == View.VISIBLE) {
            if (view.visibility != View.VISIBLE) {
                val animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
                view.visibility = visibility
                view.startAnimation(animation)
            }
        } else if (visibility == View.GONE) {
            if (view.visibility == View.VISIBLE) {
                val animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
                view.visibility = visibility
                view.startAnimation(animation)
            }
        }
    }
    /**
     * Zero padding lets the given view fill the background drawable to its edges in every rendered
     * icon.
     */
    fun getIconFactory(context: Context, view: View): IconGenerator {
        val mIconFactory = IconGenerator(context)
        mIconFactory.setBackground(context.resources.getDrawable(R.drawable.background_iconfactory))
        mIconFactory.setContentView(view)
        mIconFactory.setContentPadding(0, 0, 0, 0)
        return mIconFactory
    }
    fun hideSoftKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides only while the input method is active and some view has focus, because the hide
        // call takes that view's window token.
        if (imm.isActive && activity.currentFocus != null) {
            imm.hideSoftInputFromWindow(activity.currentFocus?.windowToken, 0)
        }
    }
}
