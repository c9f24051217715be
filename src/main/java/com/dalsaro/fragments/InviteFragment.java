/*
 * Shows a referral screen with the user's invite code and cashback. The user can share the invite
 * either as the on-screen image through WhatsApp or as plain text through the system chooser. The
 * WhatsApp path copies the displayed bitmap into a cache file and shares it through FileProvider.
 * When a share throws, both paths fall back to Utils.onInviteClicked and report the failure
 * through UpdateServerFlags. The fragment assumes a HomeActivity host: it hides that activity's
 * toolbar on resume, restores it on destroy, and recolours the status bar while it is shown.
 */
package com.dalsaro.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.dalsaro.R;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;

public class InviteFragment extends Fragment {
    private TextView whatsappInviteTV = null;
    private TextView inviteCodeTV = null;
    private TextView inviteOfferTV = null;
    private TextView crossTV = null;
    private TextView inviteOtherChannels = null;
    private File file = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set after the first successful pass of onViewCreated, so later view creations on the same
     * instance skip that block.
     */
    private boolean imageLoaded = false;
    private String discount;
    private String inviteCode;
    private ImageView image;
    /**
     * Filled by shareImageWithWhatsApp just before it calls getImageToShare, which reads it; the
     * bitmap must be set before that call.
     */
    private Bitmap bitmap;

    // Returns Uri of shareable image
    private Uri getImageToShare() {
        // Writes the current bitmap to cache/images/shared_image.jpg, overwriting it on every
        // share. Returns null if writing fails. FileProvider only serves files under a path
        // configured for the "com.dalsaro.provider" authority.
        File imagefolder = new File(getContext().getCacheDir(), "images");
        Uri uri = null;
        imagefolder.mkdirs();
        File file = new File(imagefolder, "shared_image.jpg");
        try {
            // try-with-resources closes the stream even if compress throws; the exception then
            // skips FileProvider and leaves uri null.
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
                stream.close();
            }
            uri = FileProvider.getUriForFile(getContext(), "com.dalsaro.provider", file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    private void shareImageWithWhatsApp() {
        try {
            // Throws if the image has no drawable or the drawable is not a BitmapDrawable; the
            // catch below then shares text instead.
            bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            Uri uri = getImageToShare();
            String inviteText = "you have been referred to BudgetBook. join premium membership with FREE trial + " + discount + " cashback (Coupon: " + inviteCode + ") \nhttps://invite.example/share?ref=" + inviteCode;
            Intent whatsappShareIntent = new Intent(Intent.ACTION_SEND);
            whatsappShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            whatsappShareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            whatsappShareIntent.putExtra(Intent.EXTRA_TEXT, inviteText);
            // setPackage limits the send to WhatsApp, so the chooser offers only that app.
            // EXTRA_TEXT carries the same message as the text-only path.
            whatsappShareIntent.setPackage("com.whatsapp");
            whatsappShareIntent.setType("image/*");
            startActivity(Intent.createChooser(whatsappShareIntent, "Invite for BudgetBook"));
        } catch (Exception e) {
            // The fallback rebuilds the same message because inviteText from the try block is out
            // of scope here.
            String inviteText = "you have been referred to BudgetBook. join premium membership with FREE trial + " + discount + " cashback (Coupon: " + inviteCode + ") \nhttps://invite.example/share?ref=" + inviteCode;
            Utils.onInviteClicked(getContext(), inviteText);
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(),null);
            updateServerFlags.prepareApiRequest("Invite exception, Whatsapp Share App clicked:");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View nullview = inflater.inflate(R.layout.invite_fragment, container, false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // The code and cashback are read once per view creation and reused by every share until
        // the view is rebuilt.
        inviteCode = Utils.getInviteCode(getContext());
        discount = Utils.getInviteCashback(getContext());
        crossTV = (TextView) nullview.findViewById(R.id.crossTV);
        crossTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the host's back handling rather than removing the fragment
                // directly.
                getActivity().onBackPressed();
            }
        });
        inviteCodeTV = (TextView) nullview.findViewById(R.id.inviteCodeTV);
        inviteCodeTV.setText("Referral Code: " + inviteCode );
        inviteOfferTV = (TextView) nullview.findViewById(R.id.inviteOfferTV);
        inviteOfferTV.setText("You and your friend get "+ discount +" cashback against subscription");
        image = (ImageView) nullview.findViewById(R.id.inviteImage);
        inviteOtherChannels = (TextView) nullview.findViewById(R.id.inviteOtherChannels);
        inviteOtherChannels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declared outside the try so the catch can use it; if anything throws before the
                // message is built, the fallback gets an empty string.
                String inviteText = "";
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    final long activationDate = DataHolder.getInstance().getPreferences(getContext()).getLong("activationDate", 0);
                    inviteText = "you have been referred to BudgetBook. join premium membership with FREE trial + " + discount + " cashback (Coupon: " + inviteCode + ") \nhttps://invite.example/share?ref=" + inviteCode;
                    sendIntent.putExtra(Intent.EXTRA_TEXT, inviteText);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Invite using"));
                } catch (Exception e) {
                    Utils.onInviteClicked(getContext(), inviteText);
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(),null);
                    updateServerFlags.prepareApiRequest("Invite exception, Google Share App clicked:");
                }

                // Analytics run after the share attempt whether it succeeded or not. Any logging
                // failure is swallowed so it cannot break the click.
                try {
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "share");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
                    mFirebaseAnalytics.logEvent("inviteOtherChannels", null);
                } catch (Exception e) {

                }
            }
        });
        whatsappInviteTV = (TextView) nullview.findViewById(R.id.inviteButton);
        whatsappInviteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // shareImageWithWhatsApp handles its own errors, so this catch sees only an
                    // exception thrown by that method's fallback, and it then passes an empty
                    // message.
                    shareImageWithWhatsApp();
                } catch (Exception e) {
                    Utils.onInviteClicked(getContext(), "");
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(),null);
                    updateServerFlags.prepareApiRequest("Invite exception, Google Share App clicked:");
                }

                try {
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "share");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
                    mFirebaseAnalytics.logEvent("inviteWhatsapp", null);
                } catch (Exception e) {

                }
            }
        });
        // setStatusBarColor takes effect only when the window draws system bar backgrounds and the
        // status bar is not translucent, so both flags are set first.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.invite));
        return nullview;
    }

    @Override
    public void onDestroy() {
        // The cast means the host must be a HomeActivity; this restores the toolbar in the primary
        // colour after onResume disabled it.
        super.onDestroy();
        ((HomeActivity) getActivity()).enableToolbar(ContextCompat.getColor(getContext(), R.color.ColorPrimary));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Hides the host toolbar every time the screen resumes; it comes back only in onDestroy.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).disableToolbar();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View scrim = view.findViewById(R.id.status_bar_scrim);
        // The side and bottom insets become padding, while the top inset sizes the scrim instead,
        // so the content is not pushed down and the scrim fills the area behind the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            ViewGroup.LayoutParams lp = scrim.getLayoutParams();
            // Layout is requested only when the height actually changes; for example, a 24px top
            // inset sets the scrim height once and later dispatches leave it alone.
            if (lp.height != systemBars.top) {
                lp.height = systemBars.top;
                scrim.requestLayout();
            }
            return insets;
        });
        // Builds the invite.jpg path in the app's external pictures folder and enables the
        // WhatsApp button. An exception leaves imageLoaded false, so the next view creation tries
        // again.
        if (!imageLoaded) {
            try {
                file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "invite.jpg");
                whatsappInviteTV.setEnabled(true);
                imageLoaded = true;
            } catch (Exception e) {
            }
        }
        // Posting defers the request until the view is attached, so the listener above gets a
        // dispatch even if insets were applied before it was set.
        view.post(() -> ViewCompat.requestApplyInsets(view));
    }

}
