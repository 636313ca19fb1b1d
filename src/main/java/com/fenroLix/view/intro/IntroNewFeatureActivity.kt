/*
 * Steps through a ViewPager of five IntoFeatureFragment slides and then opens MainActivity as a
 * fresh task. setupViewPager runs before initButton, and the Next button reads the pager's adapter
 * count when clicked. A page listener turns Next into Done and hides Skip on the last slide. Both
 * Done and Skip end in startMainActivity.
 */
package com.fenroLix.view.intro

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.fenroLix.R
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.main.MainActivity

class IntroNewFeatureActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro_new_feature)
       setupViewPager()
        initButton()
    }

    private fun initButton() {
        val fontNormalDefaultSize =20f
        UtilsFunction.fontAlsaRegular((findViewById<Button>(R.id.buttonNext)),fontNormalDefaultSize)
        UtilsFunction.fontAlsaRegular((findViewById<Button>(R.id.buttonSkip)),fontNormalDefaultSize)
        findViewById<Button>(R.id.buttonNext).setOnClickListener {
            // Advances one page with smooth scrolling until the last page: on index 3 of 5, 3+1 <
            // 5 moves to index 4; on index 4, 5 < 5 fails and MainActivity opens.
            if ((findViewById<ViewPager>(R.id.viewpargerInfo).currentItem+1) < findViewById<ViewPager>(R.id.viewpargerInfo).adapter!!.count){
                findViewById<ViewPager>(R.id.viewpargerInfo).setCurrentItem((findViewById<ViewPager>(R.id.viewpargerInfo).currentItem)+1,true)
    }
            else{
                startMainActivity()
            }
        }

        findViewById<Button>(R.id.buttonSkip).setOnClickListener {
            startMainActivity()
        }
    }

    private fun startMainActivity()
    {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK clears the current task, so Back from MainActivity
        // does not return to the intro.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun setupViewPager() {
        val adapter = IntroPageAdapter(supportFragmentManager)
        // Every slide passes 0 for the description, so the description view keeps its layout text.
        adapter.addFragment(IntoFeatureFragment.newInstance(0,R.drawable.im_slide1,R.string.intro_slide1),"")
        adapter.addFragment(IntoFeatureFragment.newInstance(0,R.drawable.im_slide2,R.string.intro_slide2),"")
        adapter.addFragment(IntoFeatureFragment.newInstance(0,R.drawable.im_slide3,R.string.intro_slide3),"")
        adapter.addFragment(IntoFeatureFragment.newInstance(0,R.drawable.im_slide4,R.string.intro_slide4),"")
        adapter.addFragment(IntoFeatureFragment.newInstance(0,R.drawable.im_slide5,R.string.intro_sliede5),"")

        findViewById<ViewPager>(R.id.viewpargerInfo).adapter = adapter

        // The listener is added after the adapter is set, and onPageSelected fires only on a page
        // change, so on the first page the button text and Skip visibility come from the layout.
        findViewById<ViewPager>(R.id.viewpargerInfo)?.let {
            it.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {

                    // Checks currentItem rather than position; with five slides, only index 4
                    // counts as the last page.
                    if ((findViewById<ViewPager>(R.id.viewpargerInfo).currentItem+1) == findViewById<ViewPager>(R.id.viewpargerInfo).adapter!!.count){
                        findViewById<Button>(R.id.buttonNext).text=getString(R.string.activity_intro_button_done)
                        findViewById<Button>(R.id.buttonSkip).visibility=View.GONE
                          }
                    else{
                        findViewById<Button>(R.id.buttonNext).text=getString(R.string.activity_intro_button_next)
                        findViewById<Button>(R.id.buttonSkip).visibility=View.VISIBLE
                          }

                }
            })

        }
    }
}
