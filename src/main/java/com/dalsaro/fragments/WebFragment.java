/*
 * Links the app to a web account through Google Sign-In, uploads local data for that account, and
 * manages an optional receiver email for data sharing. The button label doubles as login state:
 * refreshTitles sets it to "Login" or the visit label depending on whether a web-signed account is
 * stored, and the click handlers branch on that text. Sign-in is started here, but its outcome is
 * handled by the public googleSignInSuccess and googleSignInFailed methods, which nothing in this
 * class calls. Uploads run on a single-thread executor that is created in onCreateView and shut
 * down in onDestroyView, and UI updates are posted back to the main thread through mainHandler.
 */
package com.dalsaro.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.dalsaro.R;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.api.UploadWebDeletedDataToServerApi;
import com.dalsaro.api.UploadWebTransactionsToServerApi;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebFragment extends Fragment {

    private LinearLayout receiverLL = null;

    private TextView how_it_works = null;
    private TextView weburlTV = null;
    private TextView receiverAccountTV = null; // linked Account
    private TextView receiverTitleTV = null;
    private TextView receiverTitleInfoTV = null;
    private View titleLine = null;
    /**
     * These stay null until onCreateOptionsMenu runs, which is why refreshTitles checks logoutItem
     * before toggling them.
     */
    private MenuItem logoutItem, deleteItem, refreshItem;


    private ProgressBar progressBar = null;

    private ImageView logoutIV = null;
    private ImageView deleteImg = null;
    private ImageView editIV = null;
    private ImageView linkedAccountIV = null; // linked account

    private Button loginBtn = null;

    /**
     * Has a single thread, so submitted tasks run one at a time in submission order. A new
     * executor is built in each onCreateView.
     */
    private ExecutorService executorService  = null;
    /**
     * Posts results from executor tasks back to the main thread, the only thread where views may
     * be touched.
     */
    private Handler mainHandler = null;

    private GoogleSignInClient mGoogleSignInClient  = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.web_app_fragment, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        setHasOptionsMenu(true);

        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // The request includes the account email, which googleSignInSuccess stores as the
        // web-signed account. The cast assumes the host is HomeActivity.
        mGoogleSignInClient = GoogleSignIn.getClient(((HomeActivity) getActivity()), gso);

        loginBtn = view.findViewById(R.id.btnOk);
        receiverLL = view.findViewById(R.id.receiverLL);
        receiverAccountTV = view.findViewById(R.id.receiverAccountTV1);
        weburlTV = view.findViewById(R.id.webURL);
        titleLine = view.findViewById(R.id.titleLine);

        editIV = view.findViewById(R.id.editIV);
        editIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The edit icon opens the receiver dialog only when logged in. The button text set
                // by refreshTitles serves as the login check here.
                if (loginBtn.getText().toString().equalsIgnoreCase("Login")) {
                    Utils.animateButtonView(loginBtn);
                    Utils.showToastLong(getContext(), "Please log in to your web account to enable data sharing");
                } else {
                    receiverAccountDialog();
                }
            }
        });

        receiverTitleTV = view.findViewById(R.id.receiverTitle);
        receiverTitleInfoTV = view.findViewById(R.id.receiverTitleInfo);

        linkedAccountIV = view.findViewById(R.id.linkedAccountIV); // linked account

        how_it_works = view.findViewById(R.id.howitworks);
        how_it_works.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showWebAppHelpDialog(getActivity());
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When "prefSyncState" is true, the user must accept a warning dialog before
                // sign-in starts. Cancelling leaves everything unchanged.
                boolean privateMode = DataHolder.getInstance().
                        getPreferences(getActivity()).getBoolean("prefSyncState", false);

                if (loginBtn.getText().equals("Login")) {

                    if (privateMode) {

                        new AlertDialog.Builder(getContext())
                                .setTitle("DalsaRo Web with Private Mode")
                                .setMessage("Private Mode is ON which ensures your data is not stored on DalsaRo servers. But to enable DalsaRo Web access, app data (excluding SMS text) will be securely stored on DalsaRo servers for seamless access from other devices." )
                                .setPositiveButton("Ok, Continue Login",
                                        (dialog, which) -> {
                                    Utils.showToast(FacebookSdk.getApplicationContext(), "Please wait..");
                                   googleSignIn();

                                }).setNegativeButton("Cancel Login", (dialog, i) -> dialog.dismiss())
                                .create().show();

                    } else {
                        Utils.showToast(FacebookSdk.getApplicationContext(), "Please wait..");
                        googleSignIn();
                    }
                } else {

                    // When already logged in, the same button opens the web app in a browser. A
                    // failure to launch it is reported through UpdateServerFlags instead of being
                    // shown to the user.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://web-app.example/login.html"));
                        getActivity().startActivity(intent);
                    } catch(Exception e) {
                        new UpdateServerFlags(FacebookSdk.getApplicationContext(), null).prepareApiRequest("Exception web: " + e.toString());
                    }
                }
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        try {
            // mutate() gives this progress bar its own drawable, so the color filter does not tint
            // other users of a shared drawable. Any failure leaves the default look.
            Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
            drawable.setColorFilter(ContextCompat.getColor(FacebookSdk.getApplicationContext(), R.color.CategoryColorOffice),
                    android.graphics.PorterDuff.Mode.SRC_IN);
            progressBar.setProgressDrawable(drawable);
        } catch (Exception e) {}

        Button back = view.findViewById(R.id.backButton);
        back.setOnClickListener(v -> {
            try {
                getActivity().onBackPressed();
            } catch (Exception e) {}
        });

        // Runs before the options menu exists, so the menu items are made visible separately in
        // onCreateOptionsMenu.
        refreshTitles();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_web_app, menu);
        super.onCreateOptionsMenu(menu, inflater);

        logoutItem = menu.findItem(R.id.logoutWebApp);
        deleteItem = menu.findItem(R.id.deleteWebApp);
        refreshItem = menu.findItem(R.id.refreshWebApp);

        // Shows the items only when the web app is enabled. From then on, refreshTitles toggles
        // them on login and logout.
        if (Utils.isWebAppEnabled(getContext())) {
            logoutItem.setVisible(true);
            deleteItem.setVisible(true);
            refreshItem.setVisible(true);
        }
    }

        @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            // Read on each selection, so the logout message names the account that is signed in
            // now.
            String email = Utils.getWebSignedAccount(FacebookSdk.getApplicationContext());

            switch (item.getItemId()) {
                case R.id.logoutWebApp:
                    new AlertDialog.Builder(getContext())
                            .setTitle("Logout")
                            .setMessage("You are logged in as <" + email + ">.\n\nIf you logout from your DalsaRo Web account, your new data won't be synced to DalsaRo Web unless you login again")
                            .setPositiveButton("Ok, Logout", (dialog, which) -> {
                                googleSignOut();
                                dialog.dismiss();
                            }).setNegativeButton("Cancel", (dialog, i) ->  dialog.dismiss())
                            .create().show();
                    return true;

                case R.id.refreshWebApp:

                    // Clears every sent flag first, so the next upload resends all records and not
                    // just the ones never sent.
                    DatabaseManager.getDataBaseManager(FacebookSdk.getApplicationContext()).updateSentFlagtoFalse();
                    uploadDataToweb();

                    return true;

                case R.id.deleteWebApp:

                    new AlertDialog.Builder(getContext())
                            .setTitle("Delete server data")
                            .setMessage("If you proceed, your data on DalsaRo servers will be deleted permanently. Your local data on this device will not be impacted. Do you want to proceed?")
                            .setPositiveButton("Yes, Delete data", (dialog, which) -> {

                                // Asks the server to remove its copy only. As the dialog says,
                                // local data stays in place.
                                new UploadWebDeletedDataToServerApi(FacebookSdk.getApplicationContext(), null, true, false).prepareApiRequest();
                                dialog.dismiss();

                            }).setNegativeButton("Cancel", (dialog, i) ->  dialog.dismiss())
                            .create().show();
                    return true;
            }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Drives all login-dependent UI from one value. A non-empty web-signed account shows the
     * receiver section, the visit label, the URL and the menu items; an empty one restores the
     * Login label and hides the URL and menu items. Both branches read "webReceiverAccount1" and
     * treat null and empty alike as sharing disabled. Hiding the progress bar here ends the
     * spinner started by googleSignInSuccess and uploadDataToweb's caller path.
     */
    private void refreshTitles() {

        String email = Utils.getWebSignedAccount(FacebookSdk.getApplicationContext());
        progressBar.setVisibility(View.GONE);

        if (!email.isEmpty()) {

            receiverLL.setVisibility(View.VISIBLE);
            receiverTitleTV.setVisibility(View.VISIBLE);
            titleLine.setVisibility(View.VISIBLE);
            receiverTitleInfoTV.setVisibility(View.VISIBLE);
            linkedAccountIV.setVisibility(View.VISIBLE);

            String title = DataHolder.getInstance().getPreferences(FacebookSdk.getApplicationContext())
                    .getString("webReceiverAccount1", null);
            if (title == null || title.isEmpty()) {
                receiverAccountTV.setText("Data Sharing: Disabled");
            } else {
                receiverAccountTV.setText("Data Sharing Enabled: " + title);
            }

            loginBtn.setBackgroundResource(R.drawable.bg_cash_remaining);
            loginBtn.setText("Visit DalsaRo Web");

            weburlTV.setVisibility(View.VISIBLE);

            if (logoutItem != null) { // web login success
                logoutItem.setVisible(true);
                deleteItem.setVisible(true);
                refreshItem.setVisible(true);
            }

        } else {

            loginBtn.setText("Login");
            loginBtn.setBackgroundResource(R.drawable.bg_consent);
            weburlTV.setVisibility(View.GONE);

            if (logoutItem != null) {
                logoutItem.setVisible(false);
                deleteItem.setVisible(false);
                refreshItem.setVisible(false);
            }

            String title = DataHolder.getInstance().getPreferences(FacebookSdk.getApplicationContext())
                    .getString("webReceiverAccount1", null);
            if (title == null || title.isEmpty()) {
                receiverAccountTV.setText("Data Sharing: Disabled");
            } else {
                receiverAccountTV.setText("Data Sharing Enabled: " + title);
            }

        }
    }

    private void googleSignIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // startActivityForResult is called on the activity, so the result goes to the activity's
        // onActivityResult and not to this fragment. 65431 is the request code that the activity
        // must recognise.
        getActivity().startActivityForResult(signInIntent, 65431);
    }

    // Signs out of the Google account and clears the web login
    private void googleSignOut() {
        // The local web login is cleared and the screen refreshed only after the sign-out task
        // completes. onComplete runs whether the task succeeded or failed.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        Utils.signoutWebAccount(FacebookSdk.getApplicationContext());
                        refreshTitles();
                        Utils.showToastLong(FacebookSdk.getApplicationContext(), "You are logged out");
                        System.out.println("sign out complete");
                    }
                });
    }

    /**
     * Stores the email before anything else, so refreshTitles and the upload both see the account
     * as signed in. On the very first login, "webFirstLogin" is cleared with commit, which writes
     * synchronously, before the delete request is sent. Later logins therefore skip the delete and
     * only re-upload.
     */
    public void googleSignInSuccess(GoogleSignInAccount acc) {

        Utils.signinWebAccount(FacebookSdk.getApplicationContext(), acc.getEmail());
        progressBar.setVisibility(View.VISIBLE);

        boolean isFirstLogin = DataHolder.getInstance().
                getPreferences(FacebookSdk.getApplicationContext()).getBoolean("webFirstLogin", true);

        if (isFirstLogin) {

            DataHolder.getInstance().
                    getPreferences(FacebookSdk.getApplicationContext()).edit().
                    putBoolean("webFirstLogin", false).commit();

            // On the first login, send a delete request for the server data first
            new UploadWebDeletedDataToServerApi(FacebookSdk.getApplicationContext(),
                    null,true, false, false).prepareApiRequest();
            executorService.submit(() -> {
                try {
                    // Delays the executor for 2000 ms to give the delete request a head start
                    // before the re-upload. Completion is not awaited, so the order is not guaranteed.
                    Thread.sleep(2000);
                } catch (Exception e){}
            });

        }

        // The executor has one thread, so on a first login this task starts only after the 2000 ms
        // sleep task ends. Posting refreshTitles after prepareApiRequest returns also hides the
        // progress bar shown above.
        executorService.submit(() -> {

            // Reset the sent flag so the data is uploaded again
            DatabaseManager.getDataBaseManager(FacebookSdk.getApplicationContext()).updateSentFlagtoFalse();

            try {
                new UploadWebTransactionsToServerApi(FacebookSdk.getApplicationContext(), false).prepareApiRequest();
            } catch (Exception e) {}

            mainHandler.post(() -> {
                refreshTitles();
            });

        });

    }

    /**
     * Sends only the records whose sent flag is still false; the refresh menu action clears the
     * flags before calling this. The toast and the hidden progress bar are posted to the main
     * thread after prepareApiRequest returns and a 200 ms pause.
     */
    private void uploadDataToweb() {

        progressBar.setVisibility(View.VISIBLE);

        executorService.submit(() -> {

            try {
                new UploadWebTransactionsToServerApi(FacebookSdk.getApplicationContext(), false).prepareApiRequest();
                Thread.sleep(200);
            } catch (Exception e) {
            }

            mainHandler.post(() -> {
                Utils.showToastLong(getContext(),"Data is uploaded to DalsaRo Web ");
                progressBar.setVisibility(View.GONE);
            });
        });

    }

    /**
     * Logs the error code and reports it through UpdateServerFlags. No login state changes, so the
     * user can simply press Login again.
     */
    public void googleSignInFailed(int errorCode) {
        Utils.showToastLong(FacebookSdk.getApplicationContext(), "Try again!");
        System.out.println("google sign in : " + errorCode);

        new UpdateServerFlags(FacebookSdk.getApplicationContext(), null).prepareApiRequest("Exception for google signin  " + errorCode);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((HomeActivity)getActivity()).updateToolbarTitle("DalsaRo Web");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressLint("NewApi")
    private void receiverAccountDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams")
        View dialogTitlePayee = inflater.inflate(
                R.layout.dialog_web_receiver_account, null);
        String receiver_gmail = DataHolder.getInstance().getPreferences(FacebookSdk.getApplicationContext())
                .getString("webReceiverAccount1", null);

        AutoCompleteTextView emailtv = ((AutoCompleteTextView) dialogTitlePayee.findViewById(R.id.web_receiver_account_tv));

        emailtv.setText(receiver_gmail);

        final Dialog grpDialog = new Dialog(getActivity());
        grpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        grpDialog.setContentView(dialogTitlePayee);

        Button save = (Button) dialogTitlePayee.findViewById(R.id.save);
        Button delete = (Button) dialogTitlePayee.findViewById(R.id.delete_button);

        if (receiver_gmail == null || receiver_gmail.isEmpty()) {
            delete.setVisibility(View.GONE);
        } else {
            delete.setVisibility(View.VISIBLE);
            save.setText("Update Email");
        }

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Clears the receiver by passing an empty string, after which refreshTitles
                    // redraws the sharing line.
                    Utils.updateWebreceiverID(getContext(), "");
                    Utils.showToast(getContext(), "Receiver Email address is deleted");
                    refreshTitles();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                grpDialog.dismiss();
            }
        });

        save.setOnClickListener(v ->{
            try {

                String mail = emailtv.getText().toString().trim();
                // Refuses the user's own web account, comparing without regard to letter case. An
                // empty entry passes this check and goes to updateWebreceiverID unchanged.
                if(!mail.equalsIgnoreCase(Utils.getWebSignedAccount(getContext()))) {
                    Utils.updateWebreceiverID(getContext(), mail);
                    Utils.showToast(getContext(), "Email address is updated");
                    refreshTitles();
                } else {
                    Utils.showToast(getContext(), "This account should be different from your own DalsaRo Web account");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            grpDialog.dismiss();
        });

        // The dialog width is 90 % of the screen width; for example, 1080 px gives 972 px. The
        // cast truncates any fraction.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int height = 0;

        try {
            height = grpDialog.getWindow().getAttributes().height;
        } catch (Exception e) {
            height = 0;
        }

        // Moves focus to the email field once the dialog is on screen.
        grpDialog.setOnShowListener(dialog -> emailtv.requestFocus());

        grpDialog.show();

        // The layout is applied after show() and only when a nonzero height was read. It keeps
        // that height and changes only the width.
        if (height != 0)
            grpDialog.getWindow().setLayout(width, height);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // shutdown lets queued tasks finish but accepts no new ones. A recreated view gets a fresh
        // executor from onCreateView.
        if (executorService != null) {
            executorService.shutdown();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((HomeActivity)getActivity()).enableToolbar(ContextCompat.getColor(getContext(), R.color.ColorPrimary));
    }

}
