package com.fenroLix.view.main

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.MenuNavigation
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.MenuNavigationAdapter
import com.fenroLix.view.directSelection.InfoTaxiFragment
import com.fenroLix.view.orderNow.OrderNowFragment
import com.fenroLix.view.profile.ProfileActivity
import com.fenroLix.view.rating.RateServiceFragment
import com.fenroLix.view.serviceFinished.ServiceFinishedFragment
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.libercab.alsa.customer.R as CustomerR
import com.squareup.picasso.Picasso
import com.toptoche.searchablespinnerlibrary.SearchableListDialog

class MainActivity : AppCompatActivity(), OnMapReadyCallback,
    SelectionOriginDestinationFragment.OnSelectionDirectionFragment,
    OrderNowFragment.OnOrderNowFragmentListener,
    CancelationReasonDialogFragment.ListenerCancelationReason, OnViewHasChanged,
    ServiceFinishedFragment.OnServiceIsFinished, RateServiceFragment.OnServiceRated,
    GoogleMap.OnMarkerClickListener, InfoTaxiFragment.OnTaxiInfoListener,
    GoogleMap.OnMapClickListener {

    companion object {
        const val CODE_PROFILE = 65
    }

    private lateinit var menuAdapter: MenuNavigationAdapter
    private lateinit var modelView: MainModelView
    private var searchDialog: SearchableListDialog? = null
    private lateinit var toggle: ActionBarDrawerToggle
    private var isFirstTime: Boolean = false

    private fun initNavegationDrawer() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toggle =
            ActionBarDrawerToggle(
                this,
                findViewById<DrawerLayout>(R.id.drawer_layout),
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
            )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        menuAdapter = MenuNavigationAdapter {
            onNavigationItemSelected(it)
        }
        val recyclerNavigationDrawer: RecyclerView = findViewById(R.id.list_menu_navigation)
        recyclerNavigationDrawer.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerNavigationDrawer.adapter = menuAdapter
        recyclerNavigationDrawer.recycledViewPool.clear()
        // setInfoUser() calls menuAdapter.clear() and addMenu(), so it must run after the adapter
        // is created above. Calling it earlier throws on the uninitialized lateinit property.
        setInfoUser()
        // This is set after toggle.syncState(), which puts the toggle's own indicator on the
        // toolbar. Reversing the order would lose this custom icon.
        findViewById<Toolbar>(R.id.toolbar).navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.icon_navigation)
    }

    private fun getNumScheduled() {
        // Each emitted count updates the scheduled-services badge in the drawer menu.
        modelView.getNumScheduled().observe(this, Observer<Int> { data ->
            menuAdapter.updateNumScheduled(data)
        })
    }

    private fun setInfoUser() {
        val userImagen: ImageView = findViewById(R.id.user_imagen)
        val userName: TextView = findViewById(R.id.user_name)
        val userMail: TextView = findViewById(CustomerR.id.user_mail)
        val linearEmployee: LinearLayout = findViewById(CustomerR.id.linear_if_employee)
        val userNameEmployee: TextView = findViewById(R.id.user_name_employee)

        // The employee section is visible only when the client has an employee attached.
        if (FenrolixApplication.client?.employee != null) {
            UtilsFunction.show(linearEmployee)
            userNameEmployee.text = FenrolixApplication.client?.employee?.name
        } else {
            UtilsFunction.hide(linearEmployee)
        }

        userName.text = FenrolixApplication.client?.name
        userMail.text = FenrolixApplication.client?.email
        userImagen.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            // Scene transitions pair views by transition name, so the profile screen's photo needs
            // the same name for the shared animation.
            val p1 = Pair.create(userImagen as View, "photoUserTransition")
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, p1)
            // The result comes back tagged with CODE_PROFILE.
            startActivityForResult(intent, CODE_PROFILE, options.toBundle())
        }
        // The star icon and the rating text are shown or hidden together.
        if (FenrolixApplication.client?.rating != null) {
            findViewById<ImageView>(R.id.image_star_punctuaction).visibility = View.VISIBLE
            findViewById<TextView>(R.id.user_punctuation).visibility = View.VISIBLE
            findViewById<TextView>(R.id.user_punctuation).text =
                FenrolixApplication.client?.rating
        } else {
            findViewById<ImageView>(R.id.image_star_punctuaction).visibility = View.GONE
            findViewById<TextView>(R.id.user_punctuation).visibility = View.GONE
        }

        // Picasso resize takes pixels, so the dp size is converted once and reused as a square for
        // every branch below.
        val maxCountTempLayout = UtilsFunction.dpToPx(75).toInt()
        val isCompany = FenrolixApplication.client?.isCompany == true
        // Company accounts show their logo; everyone else falls back to the avatar or a blank portrait
        if (isCompany && !TextUtils.isEmpty(FenrolixApplication.client?.logo)) {
            Picasso.get().load(FenrolixApplication.client?.logo)
                .error(R.drawable.com_facebook_profile_picture_blank_portrait)
                .resize(maxCountTempLayout, maxCountTempLayout)
                .into(userImagen)
        } else if (!TextUtils.isEmpty(FenrolixApplication.client?.avatar)) {
            Picasso.get().load(FenrolixApplication.client?.avatar)
                .error(R.drawable.com_facebook_profile_picture_blank_portrait)
                .resize(maxCountTempLayout, maxCountTempLayout)
                .into(userImagen)
        } else {
            Picasso.get().load(R.drawable.com_facebook_profile_picture_blank_portrait)
                .resize(maxCountTempLayout, maxCountTempLayout)
                .into(userImagen)
        }
        // The menu is rebuilt from scratch, so clearing first keeps repeated calls from
        // duplicating entries.
        menuAdapter.clear()
        // With more than one stored client the entry lists accounts, otherwise it offers adding a
        // user. Both variants share the "account" id, so selection handling sees one key.
        if (prefs.clients.size > 1) {
            menuAdapter.addMenu(
                MenuNavigation(
                    "account",
                    R.string.see_accounts,
                    R.drawable.ic_baseline_person_24,
                    false,
                    0
                )
            )
        } else {
            menuAdapter.addMenu(
                MenuNavigation(
                    "account",
                    R.string.add_new_user,
                    R.drawable.ic_baseline_person_add_24,
                    false,
                    0
                )
            )
        }
        menuAdapter.addMenu(
            MenuNavigation(
                "my_trips",
                R.string.menu_main_travels,
                R.drawable.ic_trip,
                false,
                0
            )
        )
        menuAdapter.addMenu(
            MenuNavigation(
                "reservations",
                R.string.menu_main_reservatios,
                R.drawable.ic_empty_services,
                false,
                0
            )
        )
        menuAdapter.addMenu(
            MenuNavigation(
                "favorites",
                R.string.menu_main_favorites,
                R.drawable.ic_heart,
                false,
                0
            )
        )
        menuAdapter.addMenu(
            MenuNavigation(
                "payment_methods",
                R.string.menu_main_payment,
                R.drawable.ic_credit_cards_payment,
                false,
                0
            )
        )
        menuAdapter.addMenu(
            MenuNavigation(
                "support",
                R.string.title_activity_tickets,
                R.drawable.ic_support,
                false,
                0
            )
        )
        // The help entry appears only when a help URL is configured. An empty or null URL leaves
        // it out entirely.
        if (!TextUtils.isEmpty(UtilsFunction.helpMenuURL)) {
            menuAdapter.addMenu(
                MenuNavigation(
                    "help",
                    R.string.mav_help,
                    R.drawable.ic_help,
                    false,
                    0
                )
            )
        }
        menuAdapter.addMenu(
            MenuNavigation(
                "about",
                R.string.menu_main_about,
                R.drawable.ic_information,
                false,
                0
            )
        )
        menuAdapter.addMenu(
            MenuNavigation(
                "logout",
                R.string.menu_main_logout,
                R.drawable.ic_logout,
                false,
                0
            )
        )

    }

    /**
     * Unlike setInfoUser(), this neither resizes the image nor rebuilds the menu. It only
     * refreshes the photo and name.
     */
    private fun updateProfile() {
        val userImagen: ImageView = findViewById(R.id.user_imagen)
        val userName: TextView = findViewById(R.id.user_name)

        if (FenrolixApplication.client?.isCompany == true && !TextUtils.isEmpty(FenrolixApplication.client?.logo)) {
            Picasso.get().load(FenrolixApplication.client?.logo)
                .error(R.drawable.com_facebook_profile_picture_blank_portrait)
                .into(userImagen)
            userName.text = FenrolixApplication.client?.name
        } else {
            if (!TextUtils.isEmpty(FenrolixApplication.client?.avatar)) {
                Picasso.get().load(FenrolixApplication.client?.avatar)
                    .error(R.drawable.com_facebook_profile_picture_blank_portrait)
                    .into(userImagen)
            } else {
                Picasso.get().load(R.drawable.com_facebook_profile_picture_blank_portrait)
                    .into(userImagen)
            }

            userName.text = FenrolixApplication.client?.name
        }

    }

    /**
     * reStartView() runs first so the screen starts from a clean state before any service result
     * arrives. Company clients may have several services in progress and pick one. Other clients
     * load their single service directly.
     */
    private fun getServiceInProgress() {
        reStartView()
        if (FenrolixApplication.client?.isCompany == true) {
            getService(null)
            modelView.getServiceInProcessList()?.observe(this, Observer { servicesWrapper ->
                servicesWrapper?.data.let { services ->
                    if (servicesWrapper?.status == Resource.Status.SUCCESS && services?.isNotEmpty() == true) {
                        showDialogNewService(services)
                    } else {
                        showErrorDialogReStartView(servicesWrapper)
                    }
                }
            })
        } else {
            getService(modelView.getService())
        }
    }

    private fun showDialogNewService(services: List<Service>) {
        // One LiveData is shared by every click in the dialog. Each selection posts a new value
        // and observes it again through getService().
        val liveData = MutableLiveData<Resource<Service>>()
        searchDialog = UtilsFunction.showSearchableDialog(
            this,
            services.toItemsSearchable(),
            R.string.main_service_company_in_process,
            object : UtilsFunction.OnItemClickSearchable {
                override fun onItemClicked(item: String, position: Int) {
                    // position indexes services directly because toItemsSearchable() emits exactly
                    // one label per service in the same order.
                    liveData.value = Resource.success(services[position])
                    getService(liveData)
                }

                override fun onButtonPositive() {
                    modelView.removeCallback()
                }
            })
        // The first-time flag is cleared once the picker has been shown.
        isFirstTime = false
    }

    private fun List<Service>.toItemsSearchable(): MutableList<String> {
        val items = mutableListOf<String>()
        // Exactly one label is added per service, even without a street, so dialog positions stay
        // aligned with the list. A null street shows the "without destination" text.
        this.indices.forEach { i ->
            val street = this[i].destination?.street
            if (street != null) {
                items.add(getString(R.string.service_destination) + ": " + this[i].destination?.street)
            } else {
                items.add(getString(R.string.service_destination) + ": " + getString(R.string.without_destine))
            }
        }
        return items
    }

    private fun getService(data: LiveData<Resource<Service>>?) {
        // If serviceInProgress() returns null, nothing is observed and the view stays as
        // reStartView() left it. Any non-success status resets the view through the error dialog.
        modelView.serviceInProgress(data)?.observe(this, Observer { serviceEntiti ->
            if (serviceEntiti?.status == Resource.Status.SUCCESS) {
                updateServiceStatusView(serviceEntiti)
            } else {
                showErrorDialogReStartView(serviceEntiti)
            }
        })
    }

}
