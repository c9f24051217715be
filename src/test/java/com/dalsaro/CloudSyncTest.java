/*
 * Robolectric tests that drive the sync hub, the members screen, the web dashboard and the Wi-Fi
 * Direct screen as a user would, then check the local database, preferences and cloud Firestore
 * documents. Several phones share one process: onPhone saves the current phone's preferences and
 * signed-in email into the phones map, renames its database files aside, resets the app
 * singletons, and restores the next phone's files, preferences and sign-in. Screens started
 * through open are tracked so closeScreens can destroy them before each switch and after each
 * test. Most UI steps go through toast, which blocks until the app's completion toast appears, so
 * background syncs finish before assertions run.
 */
package com.dalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.activities.FirebaseSyncActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.activities.SyncSharingActivity;
import com.dalsaro.activities.WebAppActivity;
import com.dalsaro.activities.WifiDirectActivity;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.firebase.FirebaseFeatureAccountStore;
import com.dalsaro.firebase.FirebaseManager;
import com.dalsaro.firebase.FirestoreSyncService;
import com.dalsaro.fragments.ExpensesFragment;
import com.dalsaro.util.Utils;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Realtime Sync, family sharing and the web dashboard over the Firestore/Auth stand-ins. The stand-ins keep one
 * cloud per JVM, so every test uses its own accounts. A second phone is this app with its own data: the test puts one
 * phone's database, preferences and sign-in away and brings up the other's.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * Extra key kept in a phone's saved map beside the real preference keys; onPhone removes it
     * before committing, so it never reaches SharedPreferences.
     */
    private static final String SESSION = "(signed-in account)";
    /**
     * Per phone name, a snapshot of its preferences plus the SESSION email; a name with no entry
     * is a new phone and gets fresh purchase preferences.
     */
    private final Map<String, Map<String, Object>> phones = new HashMap<>();
    /**
     * Controllers in the order they were built; closeScreens destroys them all and empties the
     * list.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();
    /**
     * Current phone name; null until the first onPhone call, so the first switch has nothing to
     * save.
     */
    private String phone;

    /**
     * Lets the toast helper take lambdas that throw checked exceptions.
     */
    private interface Step {
        void run() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        // Nulls the cached DatabaseManager and DataHolder so they are rebuilt for this test's app,
        // then signs out because cloud state lasts for the whole JVM.
        resetSingletons();
        FirebaseManager.initializeSyncApp(AppHost.app());
        FirebaseManager.getSyncAuth().signOut();
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    @Test
    public void sharedExpenseReachesTheOtherPhoneUntilAccessIsRevoked() throws Exception {
        onPhone("phone-b");
        signIn("b.share@example.com");
        // Phone B's own 100 expense lets the later totals tell own entries from shared ones: 100 +
        // 1234.5 = 1334.5.
        storeExpense("Own lunch", 100f, "");

        onPhone("phone-a");
        SyncSharingActivity hub = signIn("a.share@example.com");
        // Captured while A is signed in; later compared with the ownerId of the copy that lands on
        // phone B.
        String ownerUid = FirebaseFeatureAccountStore.getRealtimeSyncUid(AppHost.app());
        storeExpense("Family dinner", 1234.5f, "");
        FirebaseSyncActivity members = openMembers(hub);
        toast("Sharing updated", () -> {
            members.findViewById(R.id.add_family_member_button).performClick();
            // The email is typed with a capital letter and a trailing space; the check below
            // expects it listed lower-case without the space.
            View sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
            ((EditText) sheet.findViewById(R.id.add_member_email_edit_text)).setText("B.Share@example.com ");
            ((SwitchMaterial) sheet.findViewById(R.id.add_member_edit_allowed_switch)).setChecked(false);
            sheet.findViewById(R.id.share_access_button).performClick();
        });
        assertTrue("listed as view-only", AppHost.visibleText(members.getWindow().getDecorView()).contains("b.share@example.com\nView only"));
        // Uploads the owner's expense and the new member before phone B syncs.
        syncNow(hub);

        onPhone("phone-b");
        assertTrue("phone B starts without the expense", expenses("Family dinner").isEmpty());
        // onPhone destroyed every screen, so each phone step opens a fresh hub.
        syncNow(hub());
        List<Transaction> shared = expenses("Family dinner");
        assertEquals("the shared expense arrives on phone B", 1, shared.size());
        assertEquals(1234.5f, shared.get(0).getAmount(), 0.001f);
        assertEquals("it is kept as the owner's entry", ownerUid, shared.get(0).getOwnerId());
        // it counts in phone B's home total until B turns the shared-entries switch off
        assertEquals(1334.5f, monthTotal(), 0.001f);
        SyncSharingActivity hubB = hub();
        toast("Report preference updated", () -> ((SwitchMaterial) hubB.findViewById(R.id.include_shared_entries_switch)).setChecked(false));
        // With shared entries hidden, the month total falls back to B's own 100.
        assertEquals(100f, monthTotal(), 0.001f);
        // view rights: a change made on phone B stays there
        Transaction edited = shared.get(0);
        // B edits the shared copy locally and syncs; with view-only rights the owner's cloud
        // document must keep 1234.5.
        edited.setAmount(99f);
        edited.setUpdatedAt(System.currentTimeMillis());
        DatabaseManager.getDataBaseManager(AppHost.app()).getDatabaseHelper().getTransactionDao().update(edited);
        syncNow(hub());
        List<DocumentSnapshot> cloud = FirebaseManager.getSyncFirestore().collection("users/" + ownerUid + "/transactions")
                .whereEqualTo("note", "Family dinner").get().getResult().getDocuments();
        assertEquals("the owner's copy keeps its amount", 1234.5, ((Number) cloud.get(0).get("amount")).doubleValue(), 0.001);
        // B's second phone takes the setting from B's profile; when B shows shared entries again, its chart follows at
        // the next sync
        onPhone("phone-b2");
        signIn("b.share@example.com");
        onPhone("phone-b");
        SyncSharingActivity hubOn = hub();
        toast("Report preference updated", () -> ((SwitchMaterial) hubOn.findViewById(R.id.include_shared_entries_switch)).setChecked(true));
        onPhone("phone-b2");
        // Grants the SMS permissions before Home starts, so Home opens with them already held.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        open.add(home);
        // The pie holds whole amounts, hence the tolerance of 1.
        assertEquals(100f, pieTotal(home.get()), 1f);
        // Home is stopped around the sync and brought back afterwards; pieTotal waits until the
        // pending home-graph refresh flag is cleared before reading.
        home.pause().stop();
        syncNow(hub());
        home.restart().resume();
        assertEquals(1334.5f, pieTotal(home.get()), 1f);

        onPhone("phone-a");
        FirebaseSyncActivity again = openMembers(hub());
        // Revokes the first listed member: edit button on its row, revoke, then the positive
        // button of the confirmation dialog.
        toast("Access revoked", () -> {
            ((ViewGroup) again.findViewById(R.id.family_member_list_container)).getChildAt(0)
                    .findViewById(R.id.edit_user_access_button).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.revoke_member_button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });

        onPhone("phone-b");
        syncNow(hub());
        assertTrue("revoked: the owner's expense leaves phone B", expenses("Family dinner").isEmpty());
    }

    @Test
    public void oneAccountOnTwoPhonesKeepsEntriesAndDeletionsInStep() throws Exception {
        onPhone("phone-1");
        SyncSharingActivity first = signIn("two.phones@example.com");
        storeExpense("Bus pass", 450f, "");
        syncNow(first);

        onPhone("phone-2");
        // Sign-in already waits for the first sync, so the entry is present without a separate
        // syncNow.
        SyncSharingActivity second = signIn("two.phones@example.com");
        List<Transaction> arrived = expenses("Bus pass");
        assertEquals("the entry reaches the second phone", 1, arrived.size());
        // The delete on phone 2 is then synced; the check after it shows the pull did not restore
        // the deleted row.
        DatabaseManager.getDataBaseManager(AppHost.app()).deleteExpenses(new ArrayList<>(Collections.singletonList(arrived.get(0).getId())));
        syncNow(second);
        assertTrue("a deleted entry does not come back", expenses("Bus pass").isEmpty());

        onPhone("phone-1");
        syncNow(hub());
        assertTrue("the deletion reaches the first phone", expenses("Bus pass").isEmpty());
    }

    @Test
    public void webDashboardPublishesThisMonthsSummary() throws Exception {
        onPhone("phone-w");
        storeExpense("Groceries", 800f, "");
        // A non-empty ownerId marks this row as another user's entry, so the expected summary
        // total is 800, not 5800.
        storeExpense("Rent shared with me", 5000f, "someone-elses-uid");
        // Opened the way Settings opens it, with the webAppFromSettings extra set.
        WebAppActivity web = open(WebAppActivity.class, new Intent(AppHost.app(), WebAppActivity.class).putExtra("webAppFromSettings", true));
        web.findViewById(R.id.web_app_primary_button).performClick();
        pickGoogleAccount(web, "web.dashboard@example.com");
        assertTrue("setup finishes", AppHost.waitFor(() -> AppHost.visibleText(web.getWindow().getDecorView()).contains("You’re all set"), 30_000));

        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so index 2 becomes "03" after the +1 and two-digit
        // padding; this key names the summary document.
        String month = String.format(Locale.ENGLISH, "%04d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        DocumentReference user = FirebaseManager.getSyncFirestore().collection("users")
                .document(FirebaseFeatureAccountStore.getRealtimeSyncUid(AppHost.app()));
        Map<String, Object> summary = user.collection("monthly_summaries").document(month).get().getResult().getData();
        assertNotNull("this month's summary is published", summary);
        assertEquals("only the user's own expenses count", 800.0, ((Number) summary.get("expenseTotal")).doubleValue(), 0.001);
        DocumentSnapshot profile = user.get().getResult();
        assertEquals(Boolean.TRUE, profile.getBoolean("webDashboardEnabled"));
        // Matches the "device id" preference that onPhone writes for a new phone.
        assertEquals("this phone publishes", "phone-w", profile.getString("webDashboardSourceDeviceId"));
    }

    @Test
    public void cloudSyncIsRefusedWithoutAPaidSubscription() throws Exception {
        onPhone("phone-g");
        // Built without setup so the controller is tracked before any sign-in runs on it.
        ActivityController<SyncSharingActivity> hub = Robolectric.buildActivity(SyncSharingActivity.class);
        open.add(hub);
        signIn(hub.setup().get(), "gate@example.com");
        String uid = FirebaseFeatureAccountStore.getRealtimeSyncUid(AppHost.app());
        storeExpense("Taxi home", 300f, "");

        // the subscription ends (as Play purchase handling records it) while a trial still authorises the app
        DataHolder.getInstance().getPreferences(AppHost.app()).edit().putBoolean("isSubscribedUser", false)
                .remove("sku").remove("billing_entitlement_source").putLong("activationDate", System.currentTimeMillis()).commit();
        assertTrue("the trial still authorises the app", Utils.isUserAuthorised(AppHost.app()));
        assertFalse(FirestoreSyncService.isFirebaseSyncAllowed(AppHost.app()));
        // Pausing and resuming makes the hub redraw with the new subscription state.
        String shown = AppHost.visibleText(hub.pause().resume().get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Subscription required\nCloud Sync requires an active subscription."));
        assertFalse("no sync or sign-in offered", shown.contains("Sync now") || shown.contains("Sign in"));

        // One-slot holder the callback writes; a success is stored with a "synced: " prefix so it
        // cannot equal the expected error text.
        String[] error = new String[1];
        new FirestoreSyncService(AppHost.app()).syncAllSupportedCollections(new FirestoreSyncService.SyncCallback() {
            @Override public void onProgress(int current, int total, String message) { }
            @Override public void onSuccess(String message) { error[0] = "synced: " + message; }
            @Override public void onError(String message) { error[0] = message; }
        });
        assertEquals("Cloud Sync requires an active subscription", error[0]);
        // The expense was stored after sign-in and the refused sync uploaded nothing, so the
        // collection stays empty.
        assertTrue("nothing is uploaded", FirebaseManager.getSyncFirestore().collection("users/" + uid + "/transactions").get().getResult().isEmpty());

        // The members screen is expected to finish during setup and explain why in a toast.
        FirebaseSyncActivity members = open(FirebaseSyncActivity.class, new Intent(AppHost.app(), FirebaseSyncActivity.class));
        assertTrue("the members screen closes", members.isFinishing());
        assertEquals("Cloud Sync requires an active subscription", ShadowToast.getTextOfLatestToast());
    }

    /** Wi-Fi Direct sync needs a second device; without one the screen must still guide the user. */
    @Test
    public void nearbySyncAsksForWifiAndPermissionWithoutAPeer() throws Exception {
        ((WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // The hub here is opened with no onPhone call, and its nearby button should start the
        // Wi-Fi Direct screen.
        hub().findViewById(R.id.nearby_search_button).performClick();
        Intent next = AppHost.nextInApp();
        assertEquals(WifiDirectActivity.class.getName(), next.getComponent().getClassName());
        WifiDirectActivity nearby = open(WifiDirectActivity.class, next);
        Dialog explain = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleText(explain.getWindow().getDecorView()).contains("\"Nearby Wifi devices\""));
        // Accepting the explanation dialog should lead to the runtime request for
        // NEARBY_WIFI_DEVICES checked next.
        explain.findViewById(R.id.delete_button).performClick();
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, shadowOf(nearby).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue("Wi-Fi stays off", AppHost.waitFor(() -> ShadowToast.showedToast(
                "Try again! Make sure \"Nearby Wifi devices\" permission and WiFi is enabled to sync data with other devices"), 15_000));
        assertEquals("no peers listed", 0, ((RecyclerView) nearby.findViewById(R.id.peers_recycler_view)).getAdapter().getItemCount());
        // With no peers listed, tapping Sync only prompts for a device.
        toast("Select a device and tap on Sync", () -> nearby.findViewById(R.id.syncButton).performClick());

        // A group formed with this phone as its owner, but the peer never connects: the wait ends and says so.
        nearby.startServer();
        // SERIAL_EXECUTOR runs tasks one at a time in submit order, so this latch counts down only
        // after tasks queued earlier on it have run.
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        assertTrue(AppHost.waitFor(() -> ended.getCount() == 0, 20_000));
        assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast(
                "Data Transfer failed. Please ensure both phones are using latest version of the app and try again"), 1_000));
    }

    // ---- phones

    /** Puts the current phone's data away (database, preferences, sign-in) and brings up the named phone's. */
    private void onPhone(String name) throws Exception {
        // Taken before the singletons are reset; the same handle is later cleared and refilled for
        // the next phone.
        SharedPreferences prefs = DataHolder.getInstance().getPreferences(AppHost.app());
        if (phone != null) {
            closeScreens();
            // Copy of every stored preference, with the signed-in email (or null) added under
            // SESSION.
            Map<String, Object> saved = new HashMap<>(prefs.getAll());
            FirebaseUser user = FirebaseManager.getSyncAuth().getCurrentUser();
            saved.put(SESSION, user == null ? null : user.getEmail());
            phones.put(phone, saved);
            // The helper is closed first so its database files are released before they are
            // renamed.
            DatabaseManager.getDataBaseManager(AppHost.app()).getDatabaseHelper().close();
            // For example, leaving phone-a renames money_manager.db-wal to
            // money_manager.db.phone-a-wal.
            moveDatabase("", "." + phone);
        }
        resetSingletons();
        FirebaseManager.getSyncAuth().signOut();
        // Brings back the named phone's files; a phone never visited has none, so the app starts
        // it with a new database.
        moveDatabase("." + name, "");
        Map<String, Object> saved = phones.get(name);
        SharedPreferences.Editor editor = prefs.edit().clear();
        // New phone: write the preferences a Play purchase leaves, including its device id, so it
        // starts subscribed.
        if (saved == null) {
            // A Play purchase on this phone: the preferences its purchase handling writes.
            editor.putString("sku", "dalsaro_yearly").putString("billing_entitlement_source", "play")
                    .putString("device id", name).putBoolean("isAuthorisedUser", true).putBoolean("isSubscribedUser", true);
        } else {
            for (Map.Entry<String, Object> e : saved.entrySet()) {
                put(editor, e.getKey(), e.getValue());
            }
        }
        // The restore loop put SESSION back into the editor; removing it keeps it out of the
        // stored preferences.
        editor.remove(SESSION).commit();
        if (saved != null && saved.get(SESSION) != null) {
            // Uses the email as the ID token, the same value pickGoogleAccount puts in tokenId.
            FirebaseManager.getSyncAuth().signInWithCredential(GoogleAuthProvider.getCredential((String) saved.get(SESSION), null));
        }
        phone = name;
    }

    @SuppressWarnings("unchecked")
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        // Chooses the editor method from the runtime type that getAll returned; any other value is
        // cast to String.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Set) editor.putStringSet(key, (Set<String>) value);
        else editor.putString(key, (String) value);
    }

    /**
     * Renames the database and its -journal, -wal and -shm files between suffixes; an empty suffix
     * is the live name, and missing files are skipped.
     */
    private static void moveDatabase(String fromSuffix, String toSuffix) {
        File db = AppHost.app().getDatabasePath("money_manager.db");
        for (String extra : new String[]{"", "-journal", "-wal", "-shm"}) {
            File from = new File(db.getPath() + fromSuffix + extra);
            if (from.exists()) {
                // A failed rename fails the test instead of letting one phone's data leak into
                // another.
                assertTrue(from.renameTo(new File(db.getPath() + toSuffix + extra)));
            }
        }
    }

    /** App singletons outlive Robolectric's reset of the app, and a phone switch: start them afresh. */
    private static void resetSingletons() throws Exception {
        // Sets each class's static "instance" field to null by reflection, so the next lookup
        // builds a new object.
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, DataHolder.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    // ---- screens

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        return controller.get();
    }

    private void closeScreens() {
        for (ActivityController<?> controller : open) {
            // Each tracked screen goes through pause, stop and destroy before the list is emptied.
            controller.pause().stop().destroy();
        }
        open.clear();
        AppHost.waitFor(() -> true, 0);
    }

    /** The sync hub as Settings and the drawer open it. */
    private SyncSharingActivity hub() {
        // A new hub on every call, tracked so closeScreens can destroy it.
        return open(SyncSharingActivity.class, new Intent(AppHost.app(), SyncSharingActivity.class));
    }

    private SyncSharingActivity signIn(String email) throws Exception {
        return signIn(hub(), email);
    }

    /** Sign-in on the sync hub: the Google account picker answers with the account, then the first sync runs. */
    private static SyncSharingActivity signIn(SyncSharingActivity hub, String email) throws Exception {
        // Sign-in starts the first sync, so the step ends only at the "Sync completed" toast.
        toast("Sync completed", () -> {
            hub.findViewById(R.id.cloud_login_button).performClick();
            pickGoogleAccount(hub, email);
        });
        // The hub shows the signed-in email followed by a line break.
        assertTrue(AppHost.visibleText(hub.getWindow().getDecorView()).contains(email + "\n"));
        return hub;
    }

    /** Answers the Google account picker the activity started, as Google Sign-In returns a chosen account. */
    private static void pickGoogleAccount(Activity activity, String email) throws Exception {
        // screens opened earlier without a result (members) are passed over
        Intent[] picker = new Intent[1];
        // Polls the activity's started-for-result intents; ones with requestCode -1 are skipped
        // until a real request appears or 5 seconds pass.
        assertTrue("the account picker opens", AppHost.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.requestCode != -1) picker[0] = next.intent;
            return picker[0] != null;
        }, 5_000));
        // The id is the email's hash, so one email gets the same id on every phone; the expiry is
        // an hour from now, in seconds.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"" + email.hashCode() + "\",\"tokenId\":\"" + email
                + "\",\"email\":\"" + email + "\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"" + email.hashCode() + "\"}");
        // Returns RESULT_OK with the account and a success status as extras, completing the
        // activity's pending result.
        shadowOf(activity).receiveResult(picker[0], Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    private static void syncNow(SyncSharingActivity hub) throws Exception {
        toast("Sync completed", () -> hub.findViewById(R.id.cloud_sync_now_button).performClick());
    }

    private FirebaseSyncActivity openMembers(SyncSharingActivity hub) throws Exception {
        // The manage button should start the members screen, which is then opened from that
        // intent.
        hub.findViewById(R.id.cloud_manage_button).performClick();
        Intent next = AppHost.nextInApp();
        assertEquals(FirebaseSyncActivity.class.getName(), next.getComponent().getClassName());
        FirebaseSyncActivity members = open(FirebaseSyncActivity.class, next);
        // The members screen is ready once its add button is enabled, meaning the member list has
        // loaded.
        assertTrue("members load", AppHost.waitFor(() -> members.findViewById(R.id.add_family_member_button).isEnabled(), 5_000));
        return members;
    }

    /** Runs the step and waits for the toast the app shows when it is done. */
    private static void toast(String text, Step step) throws Exception {
        // Counting toasts first means an earlier toast with the same text cannot end the wait.
        int before = ShadowToast.shownToastCount();
        step.run();
        AppHost.waitFor(() -> ShadowToast.shownToastCount() > before && text.equals(ShadowToast.getTextOfLatestToast()), 30_000);
        // The result of the wait is ignored; this assertion is what fails when the toast never
        // appears.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    // ---- data

    private static void storeExpense(String note, float amount, String ownerId) {
        DatabaseManager db = DatabaseManager.getDataBaseManager(AppHost.app());
        Calendar now = Calendar.getInstance();
        // Today's date, month and year, so the entry falls into this month's totals and monthly
        // summary.
        Transaction expense = db.createTransactionEntry(note, "Cafe", "HDFC", "XX1234", "Dining", now.getTimeInMillis(), "INR",
                now.getTimeInMillis(), String.valueOf(now.get(Calendar.DAY_OF_MONTH)), amount, now.get(Calendar.MONTH),
                now.get(Calendar.YEAR), 0, "EXPENSE", "", "", "", "", "", -999, amount, true, 0, false);
        // An empty ownerId marks the user's own entry; any other value marks an entry shared by
        // that owner.
        expense.setOwnerId(ownerId);
        // The insert must report a positive count, or the test stops here.
        assertTrue(db.insertDataIntoTransactionTable(expense) > 0);
    }

    /** This month's spending, as the home screen's card sums it. */
    private static float monthTotal() {
        Calendar now = Calendar.getInstance();
        // Passes the zero-based Calendar month unchanged, the same form storeExpense stores.
        return DatabaseManager.getDataBaseManager(AppHost.app()).fetchSumOfExpenseTable(AppHost.app(), now.get(Calendar.MONTH), now.get(Calendar.YEAR));
    }

    /** The sum of the pie (whole amounts) that Home's spending card opens, once Home has applied a pending refresh. */
    private static float pieTotal(HomeActivity home) {
        // Waits up to 10 seconds for the spending card and for the pending home-graph refresh flag
        // to clear.
        AppHost.waitFor(() -> home.findViewById(R.id.home_spending_card) != null
                && !DataHolder.getInstance().getPreferences(AppHost.app()).getBoolean("prefFirebaseHomeGraphRefreshPending", false), 10_000);
        home.findViewById(R.id.home_spending_card).performClick();
        // The condition never holds, so this only waits out 300 ms while the charts fragment
        // draws.
        AppHost.waitFor(() -> false, 300);
        float total = 0;
        // Adds up the y value of every pie slice in the charts fragment.
        for (Object slice : ExpensesFragment.getYValsPieData((ExpensesFragment) PlanningScreensTest.fragment(home, "all_expenses_charts"))) {
            total += ((Entry) slice).getY();
        }
        // Pops the charts fragment so Home is back on its main view for the next call.
        home.getSupportFragmentManager().popBackStackImmediate();
        return total;
    }

    private static List<Transaction> expenses(String note) throws Exception {
        // Every transaction row whose note matches exactly.
        return DatabaseManager.getDataBaseManager(AppHost.app()).getDatabaseHelper().getTransactionDao().queryForEq("note", note);
    }
}
