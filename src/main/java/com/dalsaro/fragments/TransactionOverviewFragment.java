/*
 * Shows a swipeable overview of the transactions in a shared static list, one detail page per
 * transaction in a ViewPager, with a map of where the selected transaction happened and a floating
 * button showing its category. newInstance takes the list from DataHolder and stores the start
 * position in arguments. onCreateView picks the starting transaction and onActivityCreated wires
 * the views and the pager. onStart and each page selection reload the transaction from the
 * database, redraw the category button and set up the map, whose MapView is created only on a
 * delayed post. Picking a category saves it, copies it to any mapped transaction and can offer a
 * bulk update for matching notes.
 */
package com.dalsaro.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalsaro.R;
import com.dalsaro.activities.CategoryDetailsActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.activities.TransactionListActivity;
import com.dalsaro.adapter.TransactionAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TransactionOverviewFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Milliseconds rootView waits before running deferredMapSetupRunnable; until then the MapView
     * is neither created nor asked for a map.
     */
    private static final long MAP_LOAD_DELAY_MS = 350L;

    ViewPager pager;
    private TransactionAdapter transactionAdapter;
    private Button backButton;
    private MapView mapView;
    /**
     * Becomes true only after mapView.onCreate succeeds; the lifecycle overrides forward to the
     * MapView only while it is true, so a MapView that was never created gets no onResume, onPause
     * or onDestroy.
     */
    private boolean mapViewCreated;
    /**
     * Saved state kept from onActivityCreated and handed to mapView.onCreate later, because the
     * MapView is created after a delay rather than in a lifecycle callback.
     */
    private Bundle mapSavedInstanceState;
    /**
     * Keeps at most one deferred setup pending; cleared when the runnable runs and in onDestroy.
     */
    private boolean mapLoadScheduled;
    private View rootView;
    private GoogleMap googleMap;
    /**
     * Marker for the current page; mapIsReady removes it before adding the next, so switching
     * pages leaves one marker on the map.
     */
    private Marker marker;
    private FloatingActionButton floating_icon;
    private TextView catName;
    private TextView userCityName;
    /**
     * Starts as the stored area name from preferences but is replaced in mapIsReady with the
     * transaction's own city, or "" when that is null.
     */
    private String cityName;
    /**
     * Stay 0.0 when the stored strings are empty, which mapIsReady treats as no stored city
     * location.
     */
    private double cityLat;
    private double cityLng;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Static, so every instance shares the list last taken in newInstance; the pager adapter and
     * the position lookups index into it.
     */
    static ArrayList<Transaction> transactionArrayList;
    /**
     * Page index of the shown transaction; updated on page selection and used to restore the page
     * after resetAdapter.
     */
    private int selectedPosition;
    /**
     * Transaction of the selected page; getTransactionFromDB replaces it with the stored copy,
     * which can leave it null.
     */
    private Transaction transaction;

    /**
     * Clears the flag first so that if the map is still not ready, a later setUpMap can schedule
     * another attempt.
     */
    private final Runnable deferredMapSetupRunnable = () -> {
        mapLoadScheduled = false;
        createMapViewIfNeeded();
        requestMapAsync();
    };

    /**
     * Finds the views, reads the stored city name and coordinates, and registers the click and
     * page listeners; onActivityCreated calls it before the adapter is set, since pager is looked
     * up here.
     */
    private void init(View rootView) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        mapView = rootView.findViewById(R.id.mapView);
        floating_icon = rootView.findViewById(R.id.floating_icon);
        catName = rootView.findViewById(R.id.catDisplayNameTV);


        pager = rootView.findViewById(R.id.view_pager);
        backButton = rootView.findViewById(R.id.backButton);

        floating_icon.setOnClickListener(this);

        // When the shared DataHolder is missing, reports it through UpdateServerFlags and restarts
        // the app instead of continuing.
        if (DataHolder.getInstance() == null) {
            new UpdateServerFlags(getContext(), null).prepareApiRequest("dataholder null 2");
            Utils.restartApp(getActivity(), "28");
        }

        cityName = DataHolder.getInstance().getPreferences(getActivity()).getString("subAdminArea", "");
        String latStr = DataHolder.getInstance().getPreferences(getActivity()).getString("Latitude", "");
        String lngStr = DataHolder.getInstance().getPreferences(getActivity()).getString("Longitude", "");
        // Only non-empty strings are parsed; empty ones leave the coordinate at 0.0.
        if (latStr != null && !latStr.isEmpty()) {
            cityLat = Double.parseDouble(latStr);
        }
        if (lngStr != null && !lngStr.isEmpty()) {
            cityLng = Double.parseDouble(lngStr);
        }

        userCityName = rootView.findViewById(R.id.user_city_name);

        backButton.setOnClickListener(this);


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position is stored before anything else so isSelectedDetailPosition answers for
                // the new page while its detail fragment loads.
                selectedPosition = position;
                loadSelectedDetailFragment(position);
                try {
                    // An index outside the shared list throws here and restarts the app.
                    transaction = transactionArrayList.get(position);
                } catch (Exception e) {
                    Utils.restartApp(getActivity(), "28-A");
                }
                if (transaction != null) {
                    // Re-reads the row so the button and map show what is stored, not the list
                    // entry that may predate an edit.
                    getTransactionFromDB(DatabaseManager.getDataBaseManager(getActivity()), transaction.getType(), transaction.getId());
                    floating_icon.setColorNormal(Color.WHITE);
                    if (transaction != null) {
                        String categoryKey = transaction.getCategory();
                        updateFloatingButtonIcon(categoryKey);
                        setUpMap();
                    } else {
                        try {
                            getActivity().getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                            Utils.restartApp(getActivity(), "28-B");
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Chooses the table to read by type string: the first seven types go through
     * Utils.convertCIHToTransaction, the five expense-like types are read from the transaction DAO
     * by id, and any other type through Utils.convertTransferToTransaction. For example, type
     * "ATMWDL" with id 12 yields convertCIHToTransaction(databaseManager, 12). On SQLException the
     * previous transaction is kept.
     */
    private void getTransactionFromDB(DatabaseManager databaseManager, String type, int id) {

        switch (type) {
            case "Carry out":
            case "Cash Transfer Income":
            case "Carry in":
            case "CASHRCVD":
            case "Unknown Income":
            case "Cash Transfer":
            case "ATMWDL":
                transaction = Utils.convertCIHToTransaction(databaseManager, id);
                break;
            case "REFUND":
            case "EXPENSE":
            case "WALLET EXPENSE":
            case "WALLET EXPENSE SP1":
            case "CASHBACK":
                try {
                    transaction = databaseManager.getDatabaseHelper().getTransactionDao().queryForId(id);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
            default:
                transaction = Utils.convertTransferToTransaction(databaseManager, id);
                break;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_transaction_overview, container, false);
        // Requires the arguments set by newInstance; a fragment built another way has no bundle
        // here.
        selectedPosition = getArguments().getInt("selectedPos");

        if (DataHolder.getInstance() == null) {
            new UpdateServerFlags(getContext(), null).prepareApiRequest("dataholder null 1");
            Utils.restartApp(getActivity(), "29");
        }
        try {
            // Starting transaction comes from the shared static list at the saved position; any
            // failure reports and restarts the app.
            transaction = transactionArrayList.get(selectedPosition);
        } catch (Exception e) {
            new UpdateServerFlags(getContext(), null).prepareApiRequest("Exception 30-B");
            Utils.restartApp(getActivity(), "30 " + e.toString());
        }
        return rootView;
    }

    /**
     * Stores the start position in arguments so it survives recreation, and refreshes the static
     * list from DataHolder, which also changes the list seen by instances already alive.
     */
    public static TransactionOverviewFragment newInstance(int position) {
        TransactionOverviewFragment fragment = new TransactionOverviewFragment();
        Bundle args = new Bundle();
        args.putInt("selectedPos", position);
        fragment.setArguments(args);
        transactionArrayList = DataHolder.getInstance().getTransactionArrayList();
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pads left and right by the system bar insets while keeping top and bottom at zero, then
        // consumes the insets so child views get none.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, 0);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the home toolbar while the overview shows; onDestroy turns it back on.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).disableToolbar();
        }

        init(rootView);
        mapSavedInstanceState = savedInstanceState;

        TransactionAdapter adapter = new TransactionAdapter(getChildFragmentManager(), transactionArrayList, getActivity());
        transactionAdapter = adapter;
        pager.setAdapter(adapter);
        // Jumps without animation; the explicit load below makes sure the starting page's detail
        // loads even if the listener reports no selection.
        pager.setCurrentItem(selectedPosition, false);
        loadSelectedDetailFragment(selectedPosition);
    }

    /**
     * Runs each time the fragment becomes visible: refreshes the transaction from the database and
     * either redraws the button and map or pops the back stack when no transaction is left.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (transaction != null) {
            getTransactionFromDB(DatabaseManager.getDataBaseManager(getActivity()), transaction.getType(), transaction.getId());
        } else {
            try {
                getActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
                Utils.restartApp(getActivity(), "28-C");
            }
        }

        if (DataHolder.getInstance() == null) {
            new UpdateServerFlags(getContext(), null).prepareApiRequest("dataholder null 3");
            Utils.restartApp(getActivity(), "32");
        }

        if (transaction != null) {
            String categoryKey = transaction.getCategory();
            floating_icon.setColorNormal(Color.WHITE);
            updateFloatingButtonIcon(categoryKey);
            setUpMap();
        } else {
            try {
                getActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
                Utils.restartApp(getActivity(), "28-D");
            }
        }
    }

    @Override
    public void onResume() {
        // Re-finds mapView if the field was cleared while rootView still exists.
        if (rootView != null && mapView == null) {
            mapView = rootView.findViewById(R.id.mapView);
        }
        // Forwards resume only to a created MapView; one created later is resumed inside
        // createMapViewIfNeeded instead.
        if (mapViewCreated && mapView != null) {
            mapView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mapViewCreated && mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
            // Drops a pending deferred setup so it cannot run against a destroyed fragment.
            rootView.removeCallbacks(deferredMapSetupRunnable);
        }
        mapLoadScheduled = false;
        if (mapViewCreated && mapView != null) {
            try {
                mapView.onDestroy();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        if (googleMap != null) {
            googleMap.clear();
        }
        // Restores the activity's app bar or toolbar according to which activity hosts the
        // overview.
        if (getActivity() instanceof TransactionListActivity) {
            ((TransactionListActivity) getActivity()).showAppBar();
        } else if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).enableToolbar(ContextCompat.getColor(getContext(), R.color.ColorPrimary));
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Reports the low-memory event before forwarding it to a created MapView.
        new UpdateServerFlags(getContext(), null).prepareApiRequest("Exception map low on mem");
        super.onLowMemory();
        if (mapViewCreated && mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapViewCreated && mapView != null) {
            // Saves the MapView's state into the same bundle that later returns as
            // mapSavedInstanceState.
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Picks the camera target in three tiers: the transaction's own position when both coordinates
     * are above zero, else the stored city location, else fixed default coordinates. A coordinate
     * of zero or below on either axis counts as missing, so lat 12.5, lng 8.0 gets a marker at
     * zoom 15, while lat 12.5, lng 0.0 falls to the city at zoom 10 or the default at zoom 3.
     */
    private void mapIsReady() {

        if (googleMap != null) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(false);


            double lat = transaction.getLatitude();
            double lng = transaction.getLongitude();

            if (transaction.getCity() == null) {
                cityName = "";
            } else {
                cityName = transaction.getCity();
            }

            CameraUpdate location;
            // Removes the previous page's marker before a new one is added.
            if (marker != null) {
                marker.remove();
            }

            if (lat > 0.0 && lng > 0.0) {
                LatLng transactionHappenedLatLng = new LatLng(lat, lng);
                location = CameraUpdateFactory.newLatLngZoom(transactionHappenedLatLng, 15);
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(transactionHappenedLatLng)
                        .title(transaction.getNote())
                        .icon(BitmapDescriptorFactory.defaultMarker(262)));

                // The city label is shown only when the transaction has a city name.
                if (cityName.isEmpty()) {
                    userCityName.setVisibility(View.GONE);
                } else {
                    userCityName.setVisibility(View.VISIBLE);
                    userCityName.setText(cityName);
                }
            } else if (cityLat > 0.0 && cityLng > 0.0) {
                LatLng cityLatLng = new LatLng(cityLat, cityLng);
                location = CameraUpdateFactory.newLatLngZoom(cityLatLng, 10);
                userCityName.setVisibility(View.VISIBLE);
                // Without a city name only the fallback message shows; otherwise the name is
                // prefixed to it.
                if (cityName.isEmpty()) {
                    userCityName.setText("Exact Location is not available");
                } else {
                    userCityName.setText(cityName + " - Exact Location is not available");
                }
            } else {
                LatLng defaultLocation = new LatLng(22.87744046, 78.68408203);
                location = CameraUpdateFactory.newLatLngZoom(defaultLocation, 3);
                userCityName.setVisibility(View.VISIBLE);
                userCityName.setText("Location is not available");
            }
            // Moves without animation so the view jumps straight to the chosen target.
            googleMap.moveCamera(location);
        }
    }

    /**
     * Called after getMapAsync; keeping the map lets later setUpMap calls redraw immediately
     * instead of scheduling.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        mapIsReady();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.floating_icon) {
            // The category picker opens only for these four types; every other type shows a toast
            // pointing to the edit option.
            switch (transaction.getType()) {
                case "REFUND":
                case "EXPENSE":
                case "WALLET EXPENSE":
                case "CASHBACK":
                    CategoryPickerFragment categoryPicker = CategoryPickerFragment.newInstance(transaction.getCategory());
                    categoryPicker.show(getActivity().getSupportFragmentManager(), "categoryPicker");
                    break;
                default:
                    Utils.showToastLong(getContext(), "Use EDIT option to update this transaction");
                    break;
            }
        } else if (v.getId() == R.id.backButton) {
            // Defers to the activity's own back handling.
            this.getActivity().onBackPressed();
        }
    }

    /**
     * Creates the MapView at most once and only while an activity is attached. The onResume call
     * is needed because the fragment's onResume skipped the MapView while mapViewCreated was still
     * false. A failure reports and restarts the app.
     */
    private void createMapViewIfNeeded() {
        if (mapViewCreated) {
            return;
        }
        if (mapView == null && rootView != null) {
            mapView = rootView.findViewById(R.id.mapView);
        }
        if (mapView == null || getActivity() == null) {
            return;
        }
        try {
            mapView.onCreate(mapSavedInstanceState);
            mapViewCreated = true;
            if (isResumed()) {
                mapView.onResume();
            }
        } catch (Exception e) {
            new UpdateServerFlags(getContext(), null).prepareApiRequest("Exception 31-B");
            Utils.restartApp(getActivity(), "31");
        }
    }

    private void requestMapAsync() {
        // Asking before creation would reach an uncreated MapView, so the request waits for
        // createMapViewIfNeeded.
        if (!mapViewCreated || mapView == null) {
            return;
        }
        mapView.getMapAsync(this);
    }

    /**
     * Posts to rootView so the setup runs on the main thread after the delay; the flag stops
     * repeated calls from stacking posts.
     */
    private void scheduleDeferredMapSetup() {
        if (mapLoadScheduled || rootView == null) {
            return;
        }
        mapLoadScheduled = true;
        rootView.postDelayed(deferredMapSetupRunnable, MAP_LOAD_DELAY_MS);
    }


    /**
     * With a map already ready the marker and camera update at once; otherwise the deferred chain
     * of create, getMapAsync and onMapReady reaches mapIsReady, which reads whatever transaction
     * is selected by then.
     */
    private void setUpMap() {
        if (googleMap != null) {
            mapIsReady();
        } else {
            scheduleDeferredMapSetup();
        }
    }


    /**
     * Shows the category button and label when the transaction is a display-source one or its
     * category has an image in DataHolder; otherwise both are hidden. Source transactions use
     * DataHolder's icon drawn into a bitmap, the others a backup image by type and category. A
     * failure falls back to a fixed icon and is reported.
     */
    private void updateFloatingButtonIcon(String categoryKey) {
        // The two calls fill DataHolder's colour and image maps before the containsKey lookup
        // below.
        Utils.getcategoryColorHashMap(getContext());//to initialize and load DataHolder color and image hashmaps
        Utils.getcategoryImageHashMap(getContext());
        floating_icon.setVisibility(View.VISIBLE);
        catName.setVisibility(View.VISIBLE);

        if (DataHolder.getInstance() == null) {
            new UpdateServerFlags(getContext(), null).prepareApiRequest("dataholder null 4");
            Utils.restartApp(getActivity(), "33");
        }

        if (transaction.isDisplaySourceTransaction() || DataHolder.getInstance().getCategoryImageHashMap().containsKey(categoryKey)) {
            try {
                if (transaction.isDisplaySourceTransaction()) {
                    Drawable transactionIcon = DataHolder.getInstance().getTransactionCategoryImageIcon(getActivity(), categoryKey);
                    floating_icon.setIconDrawable(rasterizeForFab(transactionIcon));
                } else {
                    int drawableResource = Utils.getBackupImage(transaction.getType(), transaction.getCategory());
                    floating_icon.setIconDrawable(ContextCompat.getDrawable(getActivity(), drawableResource));
                }
            } catch (Exception e) {
                floating_icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_custom_category_1));
                new UpdateServerFlags(getContext(), null).prepareApiRequest("EXCEPTION cat:" + transaction.getCategory() + " e:" + e.toString());
            }

            // The label stays empty for "Cash In Hand" and, ignoring case, for the "Credit Card
            // Payment" type.
            if (categoryKey.equals("Cash In Hand") || transaction.getType().equalsIgnoreCase("Credit Card Payment")) {
                catName.setText("");
            } else {
                catName.setText(categoryKey);
            }
        } else {
            floating_icon.setVisibility(View.INVISIBLE);
            catName.setVisibility(View.INVISIBLE);
        }
        // Hides both for "Cash In Hand" whatever the branch above decided.
        if (categoryKey.equals("Cash In Hand")) {
            floating_icon.setVisibility(View.INVISIBLE);
            catName.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies a picked category: saves it, copies it to any mapped row, refreshes derived data,
     * then redraws the button, rebuilds the pager, may offer a bulk update and checks the budget.
     * Note and id are captured before any change, so a failure part-way leaves them "" and -1 and
     * the bulk update is skipped.
     */
    public void onCategoryItemClick(String category) {
        String transName = "";
        int transId = -1;
        try {
            transName = transaction.getNote();
            transId = transaction.getId();
            long currentTimeInMillis = System.currentTimeMillis();

            transaction.setCategory(category);
            transaction.setIsUserDefinedMapping(true);
            transaction.setIsCreatedByUser(true);
            transaction.setIsSentToServer(false);
            transaction.setUpdatedAt(currentTimeInMillis);
            // Prepends a marker to the hop trail, so hops "A" become "MNL:CTGRY:UPD, A".
            transaction.setHops("MNL:CTGRY:UPD, " + transaction.getHops());

            DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransactionDao().update(transaction);

            // A mapped id of -1 means no linked row; otherwise that row gets the same category,
            // flags and timestamp but keeps its own hops.
            if (transaction.getMappedTrxnID() != -1) {
                UpdateBuilder<Transaction, Integer> accountUpdateBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransactionDao().updateBuilder();
                accountUpdateBuilder.where().eq("id", transaction.getMappedTrxnID());
                accountUpdateBuilder.updateColumnValue("category", category)
                        .updateColumnValue("is_user_defined_mapping", true)
                        .updateColumnValue("is_created_by_user", true)
                        .updateColumnValue("updated_at", currentTimeInMillis)
                        .updateColumnValue("is_sent_to_server", false);
                accountUpdateBuilder.update();
            }

            DatabaseManager.getDataBaseManager(getActivity()).refreshGraphTable();
            Utils.deleteTempSMS(getContext(), transaction.getSmsId(), transaction.getSmsId2(), "CTGRY:" + transaction.getId());

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "category_change");
            // Analytics failures are swallowed so they cannot undo the saved change.
            try {
                mFirebaseAnalytics.logEvent("p1", params);
                mFirebaseAnalytics.logEvent("category_change", null);
            } catch (Exception e) {
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        updateFloatingButtonIcon(category);

        resetAdapter();
        // A new adapter starts the pager over, so the previous page is selected again.
        pager.setCurrentItem(selectedPosition);

        // refresh the category details screen
        if (getActivity() instanceof CategoryDetailsActivity) {
            ((CategoryDetailsActivity) getActivity()).updateUI(transaction.getCustomMonth(), transaction.getCustomYear());
        }

        // Only runs when the note and id were read; an empty note never starts a bulk match.
        if (transaction != null && !transName.isEmpty() && transId != -1) {
            bulkUpdate(transId, transName, category, transaction.getCustomMonth(), transaction.getCustomYear());
        }
        if(transaction!=null)Utils.budgetAlert(getContext(), DatabaseManager.getDataBaseManager(getContext()), false, transaction.getTimeInMillis(), category, transaction.getCustomMonth(), transaction.getCustomYear());
        Utils.updateDataUpdateFlag(getContext());
    }

    /**
     * Builds a fresh adapter over the same static list so every page redraws; callers restore the
     * current page themselves.
     */
    public void resetAdapter() {
        TransactionAdapter adapter = new TransactionAdapter(getChildFragmentManager(), transactionArrayList, getActivity());
        transactionAdapter = adapter;
        pager.setAdapter(adapter);
    }


    /**
     * instantiateItem on the current index yields that page's fragment for the image delete; a
     * failed cast or lookup is only printed.
     */
    public void deleteExpenseImage(int path) {
        try {
            FragmentStatePagerAdapter selectedAdapter = transactionAdapter;
            ((TransactionOverviewDetailFragment) selectedAdapter.instantiateItem(pager, pager.getCurrentItem())).deleteImageData(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finds other transactions with the same note and a different category, not cancelled and with
     * fo false, newest first, and offers the bulk update dialog when any exist and the note is
     * eligible. A note containing " # EMI " matches by its prefix, so "Loan # EMI 3/12" searches
     * LIKE "Loan # EMI %" and finds "Loan # EMI 4/12". The template t carries the note, id, month
     * and year.
     */
    private void bulkUpdate(int transactionId, String note, String category, int month, int year) {
        QueryBuilder<Transaction, Integer> transactionQueryBuilder = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getTransactionDao().queryBuilder();
        try {
            Transaction t = new Transaction();
            t.setNote(note);
            t.setId(transactionId);
            t.setCustomMonth(month);
            t.setCustomYear(year);
            if (note.contains(" # EMI ")) {
                String searchText = note.substring(0, note.indexOf(" # EMI "));
                transactionQueryBuilder.where().like("note", searchText + " # EMI %")
                        .and().ne("id", transactionId)
                        .and().ne("category", category)
                        .and().eq("is_cancelled", false)
                        .and().eq("fo", false);
            } else {
                transactionQueryBuilder.where().eq("note", note)
                        .and().ne("id", transactionId)
                        .and().ne("category", category)
                        .and().eq("is_cancelled", false)
                        .and().eq("fo", false);
            }
            transactionQueryBuilder.orderBy("time_in_millis", false);
            List<Transaction> transactionList = transactionQueryBuilder.query();
            DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getContext());
            if (transactionList != null && transactionList.size() > 0 && dbManager.isNoteBulkEligible(note, category, transactionId)) {
                ArrayList<Transaction> transactions = new ArrayList<Transaction>();
                transactions.addAll(transactionList);
                Utils.showBulkUpdateDialog(getActivity(), transactions, dbManager, note, note, category, t, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets a detail page check whether it is the page last selected in the pager.
     */
    public boolean isSelectedDetailPosition(int position) {
        return position == selectedPosition;
    }

    /**
     * Returns early before the adapter and pager exist; otherwise gets that page's fragment and
     * asks it to load.
     */
    private void loadSelectedDetailFragment(int position) {
        if (transactionAdapter == null || pager == null) {
            return;
        }
        try {
            Fragment fragment = (Fragment) transactionAdapter.instantiateItem(pager, position);
            if (fragment instanceof TransactionOverviewDetailFragment) {
                ((TransactionOverviewDetailFragment) fragment).loadIfSelected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the icon into a fresh square bitmap 24dp wide, rounded to pixels, so density 2.75
     * gives 66 by 66 px. setBounds also changes the source drawable's bounds.
     */
    private Drawable rasterizeForFab(Drawable source) {
        int sizePx = Math.round(24 * getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        source.setBounds(0, 0, sizePx, sizePx);
        source.draw(new Canvas(bitmap));
        // Draw the icon into a 24dp bitmap so the FAB gets its own copy.
        return new BitmapDrawable(getResources(), bitmap);
    }
}
