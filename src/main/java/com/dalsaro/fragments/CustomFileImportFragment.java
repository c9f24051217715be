/*
 * Imports money records from a user-picked CSV file into the local database and reports how many
 * were added, skipped as duplicates or given a fallback category. Picking a document fills the uri
 * field, and the import button runs ImportData, an AsyncTask whose background step reads the file
 * once to guess the numeric date order and then again row by row. Each accepted row becomes a
 * transaction, an ATM cash record or a transfer, is checked against records that existed before
 * the run, and is queued for one bulk insert at the end. The public counters are written in the
 * background and shown by the UI callbacks.
 */
package com.dalsaro.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import au.com.bytecode.opencsv.CSV;
import au.com.bytecode.opencsv.CSVReadProc;
import au.com.bytecode.opencsv.CSVReader;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomFileImportFragment extends Fragment {

    /**
     * Result lines shown under the import controls; every action that starts a new pick, import or
     * delete hides all four before anything else happens.
     */
    private TextView importResultTotalTV;
    private TextView importResultSuccessTV;
    private TextView importResultDuplicateTV;
    private TextView importResultUndefinedTV;
    /**
     * Running row counter shown while the import is in progress; onProgressUpdate makes it visible
     * and importCompleted hides it again.
     */
    private TextView progreee_tv;

    RelativeLayout help_rl;


    private ProgressBar progressBar;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Document chosen by the user; pickFile clears it, updateImportFileName sets it, and
     * ImportData.doInBackground reads it, so an import only starts while it is non-null.
     */
    private Uri uri;
    private TextView pickFileTv;
    private Button importButton;
    private ImageView deleteIv;
    private TextView dummyTV;
    private Button backButton;

    /**
     * Grows by ", name" for each distinct category name that fell through to the
     * undefined-category branch during an import; the contains check keeps a name from being
     * appended twice.
     */
    String undefinedCategoriesList = "";
    /**
     * Half-width of the time window used by isTrxnExistsLocal when looking for duplicate
     * transactions, 86,400,000 ms by default. The import loop lowers it to one minute as soon as a
     * row has an hour value, and because it is a field the lower value holds for every later row.
     */
    private long timePrecision = 24L * 60L * 60L * 1000L; /* Time precision is 24 hours */
    private static final String DATA_MIGRATION_TOOL_URL = "https://migrate.example";
    /**
     * Matches a leading numeric date with three groups of digits, such as "15/03/2024" or "Mon,
     * 2024-03-15 10:00", optionally preceded by up to nine letters and followed by anything after
     * a space or comma. Only numeric months match, so rows with month names never help
     * detectNumericDateOrder decide.
     */
    private static final java.util.regex.Pattern NUMERIC_DATE_PATTERN = java.util.regex.Pattern.compile(
            "^\\s*[a-z]{0,9}[\\s,:]*([0-9]{1,4})[-./ ]([0-9]{1,2})[-./ ]([0-9]{1,4})(?:[\\s,].*)?$",
            java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);

    /**
     * Result of detectNumericDateOrder. The import loop only acts on MONTH_DAY_YEAR and
     * YEAR_DAY_MONTH, by swapping day and month; UNKNOWN and the other two leave the parsed order
     * as it is.
     */
    public enum NumericDateOrder {
        UNKNOWN,
        DAY_MONTH_YEAR,
        MONTH_DAY_YEAR,
        YEAR_MONTH_DAY,
        YEAR_DAY_MONTH
    }

    /**
     * Opens its own stream on the file and reads it independently of the import pass, so the file
     * is read twice. It stops at the first row whose numbers can only fit one order and returns
     * UNKNOWN for an empty file, a missing date column, rows that never settle the order, or any
     * exception.
     */
    private NumericDateOrder detectNumericDateOrder(Context context, Uri uri) {
        NumericDateOrder result = NumericDateOrder.UNKNOWN;
        CSVReader inputCsvReader = null;

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return result;
            }

            // Reads with a comma separator and UTF-8, matching the settings the import pass uses,
            // so both passes split the columns alike.
            inputCsvReader = new CSVReader(new InputStreamReader(inputStream, "UTF-8"), ',');
            String[] inputRow = inputCsvReader.readNext();
            if (inputRow == null) {
                return result;
            }

            // Picks the date column from the header: the first column containing DATE wins at once
            // and ends the search, while a column containing TIME is kept only if no earlier
            // column was chosen and is replaced by any later DATE column.
            int inputTimeIndex = -1;
            for (int i = 0; i < inputRow.length; i++) {
                String col = inputRow[i] == null ? "" : inputRow[i].toUpperCase().trim();
                if (col.contains("DATE")) {
                    inputTimeIndex = i;
                    break;
                }
                if (inputTimeIndex == -1 && col.contains("TIME")) {
                    inputTimeIndex = i;
                }
            }
            if (inputTimeIndex == -1) {
                return result;
            }

            // Rows too short to reach the date column, or whose value does not match the numeric
            // pattern, are skipped rather than ending the scan.
            while ((inputRow = inputCsvReader.readNext()) != null) {
                if (inputTimeIndex >= inputRow.length || inputRow[inputTimeIndex] == null) {
                    continue;
                }

                java.util.regex.Matcher matcher = NUMERIC_DATE_PATTERN.matcher(inputRow[inputTimeIndex].trim());
                if (!matcher.matches()) {
                    continue;
                }

                // A four-digit first group is taken as the year; the order is decided only when
                // exactly one of the other two numbers can be a day above 12. For "2024-03-15"
                // middle is 3 and last is 15, giving YEAR_MONTH_DAY; "2024-03-04" decides nothing
                // and the scan moves on.
                if (matcher.group(1).length() == 4) {
                    int middle = Integer.parseInt(matcher.group(2));
                    int last = Integer.parseInt(matcher.group(3));
                    if (middle > 12 && middle <= 31 && last >= 1 && last <= 12) {
                        return NumericDateOrder.YEAR_DAY_MONTH;
                    }
                    if (last > 12 && last <= 31 && middle >= 1 && middle <= 12) {
                        return NumericDateOrder.YEAR_MONTH_DAY;
                    }
                    continue;
                }

                // With the year last, "15/03/2024" gives first 15 and middle 3, so DAY_MONTH_YEAR;
                // "03/15/2024" gives MONTH_DAY_YEAR; "03/04/2024" is ambiguous and skipped. The
                // groups hold at most four digits, so parseInt cannot overflow.
                int first = Integer.parseInt(matcher.group(1));
                int middle = Integer.parseInt(matcher.group(2));
                if (first > 12 && first <= 31 && middle >= 1 && middle <= 12) {
                    return NumericDateOrder.DAY_MONTH_YEAR;
                }
                if (middle > 12 && middle <= 31 && first >= 1 && first <= 12) {
                    return NumericDateOrder.MONTH_DAY_YEAR;
                }
            }
        } catch (Exception e) {
            // Any read or parse failure is reported as UNKNOWN, which makes the import keep the
            // order in which it parsed each date.
            return NumericDateOrder.UNKNOWN;
        } finally {
            // Closing happens on every exit path, including the early returns above, and a failure
            // while closing is ignored so it cannot replace the result.
            if (inputCsvReader != null) {
                try {
                    inputCsvReader.close();
                } catch (Exception ignored) {
                }
            }
        }

        return result;
    }


    /**
     * Shows a confirmation dialog built from the shared delete layout; the delete button hands off
     * to confirmDeleteAll and the cancel button to cancelDelete, and both receive the dialog so
     * they can dismiss it.
     */
    private void openDeleteDialog(View v) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_transaction_delete);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
        // Removing the tint list lets the buttons show the background drawables from the layout
        // instead of the theme tint.
        cancelButton.setBackgroundTintList(null);

        Button deleteButton = (Button) dialog.findViewById(R.id.delete_button);
        deleteButton.setBackgroundTintList(null);

        TextView desc = (TextView) dialog.findViewById(R.id.description);
        desc.setText("Are you sure to delete all transactions which have been added through FILE IMPORT UTILITY?");

        dialog.show();

        deleteButton.setOnClickListener(v1 -> confirmDeleteAll(dialog, v1));

        cancelButton.setOnClickListener(v22 -> cancelDelete(dialog, v22));

    }

    // Static entry points for CustomFileImportClickListener and FragmentClickListener.
    static void onDialogPrimaryClick(CustomFileImportFragment f, Dialog dialog, View v) { f.confirmDeleteAll(dialog, v); }
    static void onDialogSecondaryClick(CustomFileImportFragment f, Dialog dialog, View v) { f.cancelDelete(dialog, v); }
    static void onImportFileClick(CustomFileImportFragment f, TextView pickFile, View v) { f.onImportClick(pickFile, v); }

    /**
     * Starts an import only when a file has been picked, hiding the previous results and progress
     * first; without a file it animates the given label and shows a toast instead.
     */
    private void onImportClick(TextView view, View vv) {
        if (uri != null) {
            importResultTotalTV.setVisibility(View.GONE);
            importResultSuccessTV.setVisibility(View.GONE);
            importResultDuplicateTV.setVisibility(View.GONE);
            importResultUndefinedTV.setVisibility(View.GONE);
            progreee_tv.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);


            startImport(uri);
        } else {
            Utils.animateTextView(view);
            Utils.showToastLong(getContext(), "Please select a file to import");
        }

    }

    /**
     * Removes the records created by this import screen through DatabaseManager, then resets the
     * screen to its pre-import look: results and progress hidden, file label cleared and the
     * import button hidden. The uri field itself is left as it was.
     */
    private void confirmDeleteAll(Dialog dialog, View v1) {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getContext());
        databaseManager.deleteAllCustomImportTransactions(false);
        importResultTotalTV.setVisibility(View.GONE);
        importResultSuccessTV.setVisibility(View.GONE);
        importResultDuplicateTV.setVisibility(View.GONE);
        importResultUndefinedTV.setVisibility(View.GONE);
        progreee_tv.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        dialog.dismiss();
        pickFileTv.setText("");
        importButton.setVisibility(View.GONE);
    }

    /**
     * Only dismisses the dialog and tells the user nothing was deleted.
     */
    private void cancelDelete(Dialog dialog, View v22) {
        Utils.showToastLong(getContext(), "Delete Cancelled");
        dialog.dismiss();
    }


    /**
     * Hides old results, forgets the previous file and asks the system document picker for a file
     * of any type with request code 12. The picked file arrives later through
     * updateImportFileName, which fills uri and shows the import button again.
     */
    private void pickFile(View v) {
        importResultTotalTV.setVisibility(View.GONE);
        importResultSuccessTV.setVisibility(View.GONE);
        importResultDuplicateTV.setVisibility(View.GONE);
        importResultUndefinedTV.setVisibility(View.GONE);
        progreee_tv.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // Clearing uri here means that pressing import after a cancelled pick shows the "Please
        // select a file" toast instead of re-importing the old file.
        uri = null;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        Intent chooser = Intent.createChooser(intent, "Choose a file");
        // The chooser is started through the host activity first; if that throws, for example
        // because the fragment is detached, it is started from the fragment itself with the same
        // request code.
        try {
            getActivity().startActivityForResult(chooser, 12);
        } catch (Exception ex) {
            startActivityForResult(chooser, 12);
        }
        // The label shows the empty state until a name is delivered; updateImportFileName
        // overwrites it only when the name is non-empty.
        pickFileTv.setText("No file selected");
    }


    /**
     * Opens the external converter page in whatever app handles ACTION_VIEW for the URL. If no app
     * can open it, a toast is shown and the method returns before logging, so the analytics event
     * counts only successful launches.
     */
    private void openMigrationTool(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DATA_MIGRATION_TOOL_URL));
            startActivity(intent);
        } catch (Exception ex) {
            Utils.showToastLong(getContext(), getString(R.string.custom_import_converter_error));
            return;
        }

        try {
            // mFirebaseAnalytics stays null when getInstance failed in onCreateView, so the null
            // check and the catch keep logging from breaking the click.
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("customImportConverter", null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a fixed help text describing the recommended flow of converting a file, downloading
     * the compatible CSV and importing it here.
     */
    private void showImportHelp(View v) {
        String recommendation = "Import feature allows you to import transactions from your local file, " +
                "bank statement or a file exported from other money management apps " +
                "(NOTE: To import Ledgerix backed-up data, you should always use Restore option available on Settings screen)" +
                "\n\nRecommended steps to import your data:\n" +
                "1. Open the Ledgerix converter from this screen\n" +
                "2. Choose your CSV or Excel file, then review and map its columns\n" +
                "3. Download the Ledgerix-compatible CSV\n" +
                "4. Return to this screen, use Select File, and start the import.";
        Utils.showHelpDialog(getActivity(), mFirebaseAnalytics, recommendation, "FILE IMPORT", "");
    }

    /**
     * Sizes the spacer view to the status bar height so the screen content starts below it.
     * Returning CONSUMED stops the same insets from being passed on to other views.
     */
    private WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        ViewGroup.LayoutParams lp = dummyTV.getLayoutParams();
        lp.height = top;
        dummyTV.requestLayout();
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Builds the fragment with an empty argument bundle; no arguments are read anywhere in this
     * class.
     */
    public static CustomFileImportFragment newInstance() {
        CustomFileImportFragment fragment = new CustomFileImportFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the summary after the background task ends, using the counters set by
     * startCustomRestoreProcess. The duplicate and undefined-category lines appear only when their
     * counts are above zero.
     */
    public void importCompleted() {
        importResultTotalTV.setVisibility(View.VISIBLE);
        // Zero valid rows means no header row with date, amount and description columns was found,
        // or no data row passed the date, amount and debit/credit checks.
        if (totalCustomEntryCount == 0) {
            importResultTotalTV.setText("No valid transactions detected in the selected file. Please refer help section below for file format guidelines");
            importResultTotalTV.setTextColor(getContext().getResources().getColor(R.color.red_alert));
        } else {
            importResultSuccessTV.setVisibility(View.VISIBLE);
            if (duplicateCustomEntryCount > 0)
                importResultDuplicateTV.setVisibility(View.VISIBLE);
            if (undefinedCategoryCustomEntryCount > 0)
                importResultUndefinedTV.setVisibility(View.VISIBLE);

            importResultTotalTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.transaction_text_color));
            // The success line turns green when at least one row was queued, and red when every
            // valid row was a duplicate.
            if (addedCustomEntryCount > 0)
                importResultSuccessTV.setTextColor(Color.rgb(0x00, 0xAA, 0x00));
            else
                importResultSuccessTV.setTextColor(getContext().getResources().getColor(R.color.red_alert));

            importResultTotalTV.setText("Total transactions in input file: " + totalCustomEntryCount);
            importResultSuccessTV.setText("Total transactions imported successfully: " + addedCustomEntryCount);
            importResultDuplicateTV.setText("Duplicate transactions (not imported): " + duplicateCustomEntryCount);
            if (undefinedCategoryCustomEntryCount > 0)
                importResultUndefinedTV.setText("Input file had " + undefinedCategoryCustomEntryCount +
                        " transactions with unsupported category name.\n" +
                        "These transactions are imported with MISC category. If you want to import these transactions " +
                        "with original category names, then create those categories in Ledgerix, " +
                        "delete the imported data by using Delete button on top of this screen and " +
                        "then import the data again");

        }
        progreee_tv.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Launches a fresh ImportData task; each call needs a new task because an AsyncTask instance
     * can be executed only once, and the task reads the uri field rather than the argument.
     */
    public void startImport(Uri uri) {
        new ImportData().execute();
    }

    /**
     * Stores the picked document and shows its name; the import button is revealed only when a
     * non-empty name can be read, and any failure while reading the name is ignored, leaving the
     * uri stored but the button unchanged.
     */
    public void updateImportFileName(Uri uri) {
        this.uri = uri;
        try {
            String fileName = Utils.getFileNameFromUri(getContext(), uri);
            if (fileName != null && !fileName.isEmpty()) {
                pickFileTv.setText(fileName);
                importButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Inflates the layout, binds the views and wires each click to its handler. The pick-file
     * label is captured so the import click can animate it when no file is chosen.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_custom_file_import, container, false);

        // Analytics setup failures are swallowed, leaving the field null; the only shown use
        // checks for null first.
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        } catch (Exception ex) {
        }

        TextView pickFile = (TextView) mView.findViewById(R.id.pick_file_btn);
        TextView migrationTool = (TextView) mView.findViewById(R.id.migration_tool_btn);
        help_rl = (RelativeLayout) mView.findViewById(R.id.help_rl);
        importResultTotalTV = (TextView) mView.findViewById(R.id.custom_import_result_total_tv);
        importResultSuccessTV = (TextView) mView.findViewById(R.id.custom_import_result_imported_tv);
        importResultDuplicateTV = (TextView) mView.findViewById(R.id.custom_import_result_duplicate_tv);
        importResultUndefinedTV = (TextView) mView.findViewById(R.id.custom_import_result_undefined_tv);

        progreee_tv = (TextView) mView.findViewById(R.id.progress_percent_tv);
        dummyTV = (TextView) mView.findViewById((R.id.dummyTV));

        pickFileTv = (TextView) mView.findViewById(R.id.pick_file_tv);
        importButton = (Button) mView.findViewById(R.id.ok_button);
        progressBar = (ProgressBar) mView.findViewById(R.id.progress_bar);

        backButton = (Button) mView.findViewById(R.id.backButton);
        // Back is delegated to the activity; the catch covers a detached fragment, where
        // getActivity() returns null.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getActivity().onBackPressed();
                } catch (Exception e) {
                }
            }
        });

        // The import button starts hidden until a file name is known; see updateImportFileName and
        // confirmDeleteAll.
        importButton.setOnClickListener(v -> onImportClick(pickFile, v));

        deleteIv = (ImageView) mView.findViewById(R.id.delete_button);

        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeleteDialog(v);
            }
        });

        pickFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile(v);
            }
        });

        migrationTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMigrationTool(v);
            }
        });


        help_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImportHelp(v);
            }
        });

        return mView;
    }

    /**
     * Registers the inset listener after the view exists so applyTopInset can resize dummyTV
     * whenever window insets are applied.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewCompat.setOnApplyWindowInsetsListener(dummyTV, (v, insets) ->
                applyTopInset(v, insets));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Per-import counters, reset at the start of each run: total counts rows that passed parsing,
     * added counts rows queued for insert, duplicate counts rows matched to existing records, and
     * undefined counts rows with an unknown category stored as expenses. Written on the background
     * thread, read on the UI thread.
     */
    public int totalCustomEntryCount = 0, addedCustomEntryCount = 0,
            duplicateCustomEntryCount = 0,
            undefinedCategoryCustomEntryCount = 0;

    /**
     * Runs the file import off the UI thread: doInBackground parses and stores the data,
     * onProgressUpdate shows the running count after each CSV row, and onPostExecute shows the
     * summary if the fragment is still attached.
     */
    public class ImportData extends AsyncTask<Void, Void, Void> {
        /**
         * Highest record ids captured before any row is read; the duplicate checks only match
         * records at or below these ids, limiting matches to data that existed before this run
         * started.
         */
        private int maxTransactionIdAtImportStart;
        private int maxTransferIdAtImportStart;
        private int maxCashInFlowIdAtImportStart;

        /**
         * Returns the highest id by sorting descending and taking the first row. An empty table
         * gives 0, so nothing passes the id bound; an error gives Integer.MAX_VALUE, so the bound
         * then admits every record.
         */
        private int getMaxCashInFlowId(DatabaseManager db) {
            try {
                QueryBuilder<CashInFlow, Integer> cashInFlowQueryBuilder =
                        db.getDatabaseHelper().getCashInFlowDao().queryBuilder();
                cashInFlowQueryBuilder.orderBy("id", false);
                cashInFlowQueryBuilder.limit((long) 1);
                CashInFlow dbRecord = cashInFlowQueryBuilder.queryForFirst();
                return dbRecord == null ? 0 : dbRecord.getId();
            } catch (Exception ex) {
                ex.printStackTrace();
                return Integer.MAX_VALUE;
            }
        }

        /**
         * Same highest-id lookup for the transaction table, with the same 0 and Integer.MAX_VALUE
         * results for an empty table and for an error.
         */
        private int getMaxTransactionId(DatabaseManager db) {
            try {
                QueryBuilder<Transaction, Integer> transactionQueryBuilder =
                        db.getDatabaseHelper().getTransactionDao().queryBuilder();
                transactionQueryBuilder.orderBy("id", false);
                transactionQueryBuilder.limit((long) 1);
                Transaction dbRecord = transactionQueryBuilder.queryForFirst();
                return dbRecord == null ? 0 : dbRecord.getId();
            } catch (Exception ex) {
                ex.printStackTrace();
                return Integer.MAX_VALUE;
            }
        }

        /**
         * Same highest-id lookup for the transfer table, with the same 0 and Integer.MAX_VALUE
         * results for an empty table and for an error.
         */
        private int getMaxTransferId(DatabaseManager db) {
            try {
                QueryBuilder<Transfers, Integer> transfersQueryBuilder = db.getDatabaseHelper().getTransfersDao().queryBuilder();
                transfersQueryBuilder.orderBy("id", false);
                transfersQueryBuilder.limit((long) 1);
                Transfers dbRecord = transfersQueryBuilder.queryForFirst();
                return dbRecord == null ? 0 : dbRecord.getId();
            } catch (Exception ex) {
                ex.printStackTrace();
                return Integer.MAX_VALUE;
            }
        }
        /**
         * Reports a cash record as existing when one pre-import record matches an amount within
         * one unit either side and also equals the note, details, type, template id and exact
         * timestamp. Query errors are printed and treated as no match, so the row gets imported.
         */
        private boolean isCIHEntryPresent(Context context, long time, float amount,
                                          String refNo, String moreInfo, String walletBalance, int sender) {
            boolean cihEntryExists = false;
            DatabaseManager db = DatabaseManager.getDataBaseManager(context);
            QueryBuilder<CashInFlow, Integer> cashInFlowQueryBuilder =
                    db.getDatabaseHelper().getCashInFlowDao().queryBuilder();
            Where where = cashInFlowQueryBuilder.where();
            // The nested and() combines all seven conditions; for amount 500 the range is 499 to
            // 501 inclusive.
            try {
                where.and(
                        where.between("amount", (amount - 1), (amount + 1)),
                        where.eq("note", refNo),
                        where.eq("merchant_details", moreInfo),
                        where.eq("type", walletBalance),
                        where.eq("template_id", sender),
                        where.eq("time_in_millis", time),
                        where.le("id", maxCashInFlowIdAtImportStart)
                );
                if (cashInFlowQueryBuilder.countOf() > 0) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return cihEntryExists;
        }

        /**
         * Reports a transaction as existing when a pre-import record has the same bank name, an
         * amount within the currency's error margin, and a time within timePrecision of the row.
         * For a row at noon with no time column, anything from noon the day before to noon the day
         * after matches. Errors count as no match.
         */
        private boolean isTrxnExistsLocal(Context context, String merchantDetails, long smsTimeStamp,
                                          float formattedAmount,
                                          String bank, String currency) {
            boolean trxnExist = false;
            DatabaseManager db = DatabaseManager.getDataBaseManager(context);
            QueryBuilder<Transaction, Integer> trxnQueryBuilder =
                    db.getDatabaseHelper().getTransactionDao().queryBuilder();
            Where where = trxnQueryBuilder.where();
            try {
                // The margin comes from the row's currency, so the tolerance changes with the
                // currency code resolved earlier in the loop.
                float errorMargin = Utils.getErrorMarginsForCurrency(context, currency);
                where.and(
                        where.between("amount", (formattedAmount - errorMargin), (formattedAmount + errorMargin)),
                        where.eq("bank_name", bank),
                        where.between("time_in_millis", smsTimeStamp - timePrecision, smsTimeStamp + timePrecision),
                        where.le("id", maxTransactionIdAtImportStart)
                );
                if (trxnQueryBuilder.countOf() > 0) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return trxnExist;
        }

        /**
         * Same duplicate test as for transactions but on the transfer table, with a fixed window
         * of 24 hours either side that does not follow timePrecision. Errors count as no match.
         */
        private boolean isXerExistsLocal(Context context, String merchantDetails, long smsTimeStamp,
                                         float formattedAmount,
                                         String bank, String currency) {
            boolean wallerXerExist = false;
            DatabaseManager db = DatabaseManager.getDataBaseManager(context);
            QueryBuilder<Transfers, Integer> transfersQueryBuilder =
                    db.getDatabaseHelper().getTransfersDao().queryBuilder();
            Where where = transfersQueryBuilder.where();
            float errorMargin = Utils.getErrorMarginsForCurrency(context, currency);
            try {
                where.and(
                        where.between("amount", (formattedAmount - errorMargin), (formattedAmount + errorMargin)),
                        where.eq("bank_name", bank),
                        where.between("time_in_millis", smsTimeStamp - (24 * 60 * 60 * 1000), smsTimeStamp + (24 * 60 * 60 * 1000)),
                        where.le("id", maxTransferIdAtImportStart)
                );
                if (transfersQueryBuilder.countOf() > 0) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return wallerXerExist;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the whole file and fills three batch lists, then inserts them together at the end.
         * The header row is found first, then every later row goes through date, amount,
         * direction, bank, category and type parsing; only rows that pass are counted and checked
         * for duplicates.
         */
        public void startCustomRestoreProcess(Context context, Uri uri) {
            // Counters are reset here, in the background, because the same fragment fields are
            // reused for each import on this screen.
            undefinedCategoryCustomEntryCount = 0;
            duplicateCustomEntryCount = 0;
            addedCustomEntryCount = 0;
            totalCustomEntryCount = 0;

            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
            updateServerFlags.prepareApiRequest("CUSTOM_RESTORE_STARTED");

            System.out.println("path: " + uri.getPath());

            // The order is detected before the main stream is opened; it is captured by the row
            // callback below and used to decide whether day and month get swapped.
            NumericDateOrder fileDateOrder = detectNumericDateOrder(context, uri);
            InputStream inputStream = null;
            try {
                // A failure to open the stream is ignored, so inputStream can be null; csv.read is
                // then expected to throw, and the outer catch below ends the import with nothing
                // queued.
                inputStream = context.getContentResolver().openInputStream(uri);
            } catch (Exception ignored) {
            }


            // The reader is configured with a comma separator, no skipped lines and UTF-8, so the
            // header line reaches procRow as the first row.
            CSV csv =
                    CSV
                            .separator(',')         // delimiter of fields
                            .skipLines(0)           // no lines are skipped
                            .charset("UTF-8")       // charset for the stream
                            .create();

            // Known accounts and categories are read once before the loop; accounts created during
            // this import are not added to distinctBankList, so later rows are matched only
            // against accounts that existed at the start.
            List<Accounts> distinctBankList = DatabaseManager.getDataBaseManager(context).getDistinctBankList();
            List<Category> distinctCategoryList = DatabaseManager.getDataBaseManager(context).getDistinctCategoryList();
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            Utils.BulkCurrencyPrefetch currencyPrefetch = Utils.createBulkCurrencyPrefetch(context);
            // Snapshots are taken after the lists are read and before any row is processed, so the
            // duplicate checks see only data present before this import.
            maxTransactionIdAtImportStart = getMaxTransactionId(databaseManager);
            maxTransferIdAtImportStart = getMaxTransferId(databaseManager);
            maxCashInFlowIdAtImportStart = getMaxCashInFlowId(databaseManager);
            // Records are collected here and written only after the whole file is read; rows from
            // the same file are never compared with each other, since none are in the database
            // during the scan.
            ArrayList<Transaction> transactionList = new ArrayList<>();
            ArrayList<Transfers> transfersList = new ArrayList<>();
            ArrayList<CashInFlow> cashInFlowList = new ArrayList<>();

            try {
                // csv.read calls procRow once per line in file order; the anonymous class's fields
                // keep the header mapping and flags between calls.
                csv.read(inputStream, new CSVReadProc() {

                    // Column positions found in the header; -1 means the column is absent. A data
                    // row is processed only after headerRowRead is set.
                    boolean headerRowRead = false;
                    boolean incomeFlag = false;
                    boolean expenseFlag = false;
                    int dateIndex = -1;
                    int dateIndex2 = -1;
                    int descIndex = -1;
                    int amountIndex = -1;
                    int currencyIndex = -1;
                    int drcrIndex = -1;
                    int categoryIndex = -1;
                    int incomeIndex = -1;
                    int bankIndex = -1;
                    int backIndex2 = -1;
                    int accountTypeIndex = -1;
                    int expenseIndex = -1;


                    // Handles one CSV line, publishing progress first. Until a header with date,
                    // amount and description columns is found, each line is treated as a header
                    // candidate; afterwards each line is parsed as a record. Any exception is
                    // printed and only that line is skipped.
                    @Override
                    public void procRow(int i, String... values) {
                        try {
                            publishProgress();
                            String dateTimeStampUpperCase = "";
                            if (!headerRowRead) {
                                int i2 = 0;
                                for (String value : values) {

                                    // Header matching is case-insensitive through upper-casing and
                                    // uses contains, so "Amount (INR)" maps to the amount column
                                    // and "Transaction Date" to the date column; checks run in
                                    // order, and the first matching branch decides.
                                    String temp = value.toUpperCase().trim();
                                    if (temp.contains("DATE") || temp.contains("TIME")) {
                                        // The first DATE/TIME column becomes the main date column;
                                        // any later one overwrites dateIndex2, so with three such
                                        // columns the last one is used as the second.
                                        if (this.dateIndex == -1)
                                            this.dateIndex = i2;
                                        else
                                            this.dateIndex2 = i2;
                                    } else if (temp.contains("DESCRIPTION") ||
                                            temp.equalsIgnoreCase("DESC") ||
                                            temp.contains("PLACE") ||
                                            temp.contains("PERSON") ||
                                            temp.contains("PAID TO")) {
                                        this.descIndex = i2;
                                    } else if (temp.contains("AMOUNT") || temp.equalsIgnoreCase("AMT")) {
                                        this.amountIndex = i2;
                                    } else if (temp.contains("CURRENCY")) {
                                        this.currencyIndex = i2;
                                    } else if (temp.contains("DR/CR") || temp.contains("DR CR")
                                            || temp.contains("DEBIT/CREDIT") || temp.contains("DEBIT / CREDIT")) {
                                        this.drcrIndex = i2;
                                    } else if (temp.contains("CATEGORY") || temp.contains("TRANSACTION TYPE") || temp.contains("TRANSACTIONTYPE")) {
                                        // The first category-like column is kept unless a column
                                        // named exactly CATEGORY appears later, which then
                                        // replaces it.
                                        if (this.categoryIndex == -1 || temp.equalsIgnoreCase("CATEGORY"))
                                            this.categoryIndex = i2;
                                    } else if (temp.contains("ACCOUNT TYPE") || temp.contains("A/C TYPE") || temp.contains("AC TYPE") ||
                                            temp.contains("TYPE OF AC") || temp.contains("TYPE OF A/C")) {
                                        this.accountTypeIndex = i2;
                                    } else if (temp.equalsIgnoreCase("BANK") ||
                                            temp.equalsIgnoreCase("ACCOUNT") ||
                                            temp.contains("BANK AC") ||
                                            temp.contains("BANK A/C") ||
                                            temp.equalsIgnoreCase("A/C") ||
                                            temp.equalsIgnoreCase("AC")) {
                                        // The first bank or account column is the main one; any
                                        // later one goes to backIndex2, from which only a trailing
                                        // account number is taken.
                                        if (this.bankIndex == -1) {
                                            this.bankIndex = i2;
                                        } else {
                                            this.backIndex2 = i2;
                                        }
                                    } else if (temp.contains("INCOME")) {
                                        this.incomeIndex = i2;
                                    } else if (temp.contains("EXPENSE FLAG") || temp.contains("EXPENSE (")) {
                                        this.expenseIndex = i2;
                                    }
                                    ++i2;
                                }
                                // Column indexes accumulate across header candidates, so a column
                                // found on an earlier line still counts when the required three
                                // are completed on a later one.
                                if (this.dateIndex >= 0 && this.amountIndex >= 0 && this.descIndex >= 0)
                                    headerRowRead = true;
                            } else {
                                // the income and non-expense flags apply to the current row only
                                incomeFlag = false;
                                expenseFlag = false;

                                // Date parts stay as strings; an empty hour, minute or AM/PM value
                                // is kept empty.
                                boolean dateValid = false;
                                boolean yearIsFirst = false;
                                long timeInMillis = 0;
                                String dd = "", mm = "", yyyy = "", hr = "", mi = "", ss = "", amPm = "";

                                // A row shorter than the date column leaves dateValid false, which
                                // skips the row entirely.
                                if (this.dateIndex < values.length && values[this.dateIndex] != null) {
                                    dateTimeStampUpperCase = values[this.dateIndex].trim();

                                    // first number of the date; on the second pass, the day read from the first column
                                    String firstPart = "";
                                    boolean secondPass = false;

                                    // Runs at most twice: once for the main date column and, when
                                    // a second date/time column exists and is filled in this row,
                                    // once more for it. If the second column lies past the end of
                                    // the row, the first value is parsed a second time.
                                    while (true) {
                                        // Pattern for a date with nothing after it. The middle
                                        // part may be a three-letter month such as "Mar";
                                        // "15-Mar-2024" gives firstPart 15, mm "Mar", and group 4
                                        // of 2024.
                                        Pattern datePatternISO = Pattern.compile("(^\\s*[a-z]{0,9}[\\s,:]*([0-9]{1,4})[-./ ]([0-9]{1,2}|[a-zA-Z]{3})[-./ ]([0-9]{1,4}))\\s*$",
                                                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                                        Matcher dateMatcher = datePatternISO.matcher(dateTimeStampUpperCase);

                                        if (dateMatcher.find()) {
                                            firstPart = dateMatcher.group(2);
                                            mm = dateMatcher.group(3);
                                            dd = dateMatcher.group(4);

                                            // Group 4 is first read into dd and then sorted:
                                            // "2024-03-15" has a four-digit first part and a
                                            // two-digit last, so year 2024, month 03, day 15;
                                            // "15/03/2024" becomes year 2024, day 15, month 03.
                                            // This branch sets dateValid without checking the year
                                            // length.
                                            if (firstPart.length() == 4 && dd.length() <= 2) {
                                                // year-month-day
                                                yyyy = firstPart;
                                                yearIsFirst = true;
                                            } else {
                                                yyyy = dd;
                                                dd = firstPart;
                                            }
                                            dateValid = true;
                                        } else {
                                            // check for date with time
                                            datePatternISO = Pattern.compile("(^\\s*[a-z]{0,9}[\\s,:]*([0-9]{1,4})[-./ ]([0-9]{1,2}|[a-zA-Z]{3})[-./ ]([0-9]{1,4})[\\s,]+([0-9]{1,2})[.:]([0-9]{1,2})[.:]*([0-9]{0,2})[0-9]{0,1})\\s*$",
                                                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                                            dateMatcher = datePatternISO.matcher(dateTimeStampUpperCase);
                                            // Second try: date followed by hour, minute and
                                            // optional seconds, as in "15/03/2024 14:30:05". A row
                                            // like "15/03/2024 14:30" leaves ss empty.
                                            if (dateMatcher.find()) {
                                                firstPart = dateMatcher.group(2);
                                                mm = dateMatcher.group(3);
                                                yyyy = dateMatcher.group(4);
                                                hr = dateMatcher.group(5);
                                                mi = dateMatcher.group(6);
                                                ss = dateMatcher.group(7);

                                                // Year-first stamps put the last number into dd;
                                                // otherwise the date counts as valid only with a
                                                // four-digit year and a first part of at most two
                                                // digits, so "15/03/24 10:00" is rejected.
                                                if (firstPart.length() == 4 && yyyy.length() <= 2) {
                                                    // year-month-day
                                                    dd = yyyy;
                                                    yyyy = firstPart;
                                                    dateValid = true;
                                                    yearIsFirst = true;
                                                } else {
                                                    dd = firstPart;
                                                    if (yyyy.length() == 4 && firstPart.length() <= 2)
                                                        dateValid = true;
                                                }
                                            } else {
                                                // check for date with time and AM/PM
                                                datePatternISO = Pattern.compile("(^\\s*[a-z]{0,9}[\\s,:]*([0-9]{1,4})[-./ ]([0-9]{1,2}|[a-zA-Z]{3})[-./ ]([0-9]{1,4})[\\s,]+([0-9]{1,2})[.:]([0-9]{1,2})[.:]*([0-9]{0,2})[0-9]{0,1}\\s*(AM|PM|A.M|P.M|A.M.|P.M.))\\s*$",
                                                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                                                // Third try: the same date and time followed by
                                                // AM/PM, as in "15/03/2024 02:30 PM", with the
                                                // marker captured for the 12-hour conversion below.
                                                dateMatcher = datePatternISO.matcher(dateTimeStampUpperCase);
                                                if (dateMatcher.find()) {
                                                    firstPart = dateMatcher.group(2);
                                                    mm = dateMatcher.group(3);
                                                    yyyy = dateMatcher.group(4);
                                                    hr = dateMatcher.group(5);
                                                    mi = dateMatcher.group(6);
                                                    ss = dateMatcher.group(7);
                                                    amPm = dateMatcher.group(8);

                                                    if (firstPart.length() == 4 && yyyy.length() <= 2) {
                                                        // year-month-day
                                                        dd = yyyy;
                                                        yyyy = firstPart;
                                                        dateValid = true;
                                                        yearIsFirst = true;
                                                    } else {
                                                        dd = firstPart;
                                                        if (yyyy.length() == 4 && firstPart.length() <= 2)
                                                            dateValid = true;
                                                    }
                                                } else {
                                                    // check for time only
                                                    datePatternISO = Pattern.compile("(^\\s*([0-9]{1,2})[.:]([0-9]{1,2})[.:]*([0-9]{0,2})[0-9]{0,1}\\s*(AM|PM|A.M|P.M|A.M.|P.M.))\\s*$",
                                                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                                                    // Time-only values in 12-hour form, used for a
                                                    // second column that holds only the time, such as
                                                    // "02:30 PM"; these set the time and leave the date
                                                    // fields as they were.
                                                    dateMatcher = datePatternISO.matcher(dateTimeStampUpperCase);
                                                    if (dateMatcher.find()) {
                                                        hr = dateMatcher.group(2);
                                                        mi = dateMatcher.group(3);
                                                        ss = dateMatcher.group(4);
                                                        amPm = dateMatcher.group(5);
                                                    }
                                                    else {
                                                        // Last try: a 24-hour time such as "14:30" or
                                                        // "14:30:05", with no AM/PM marker.
                                                        datePatternISO = Pattern.compile("(^\\s*([0-2]?[0-9]):([0-6]?[0-9])[.:]*([0-6]?[0-9]?))\\s*$",
                                                                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                                                        dateMatcher = datePatternISO.matcher(dateTimeStampUpperCase);
                                                        if (dateMatcher.find()) {
                                                            hr = dateMatcher.group(2);
                                                            mi = dateMatcher.group(3);
                                                            ss = dateMatcher.group(4);
                                                        }
                                                    }
                                                    // Restores dd from firstPart: on the second pass
                                                    // that is the day found in the first column, so a
                                                    // time-only second column keeps the date; on the
                                                    // first pass with no date it is empty, which later
                                                    // fails the day check.
                                                    dd = firstPart;
                                                }
                                            }
                                        }
                                        // Ends the loop after the second column, when no second
                                        // date/time column exists, or when this row's second
                                        // column is empty; otherwise it switches the text to the
                                        // second column and carries the day over.
                                        if (secondPass)
                                            break;
                                        // check for second date/time column
                                        if (this.dateIndex2 < 0)
                                            break;
                                        if (this.dateIndex2 < values.length) {
                                            if (values[this.dateIndex2] == null || values[this.dateIndex2].trim().isEmpty())
                                                break;
                                            dateTimeStampUpperCase = values[this.dateIndex2].trim();
                                        }
                                        firstPart = dd;
                                        secondPass = true;
                                    }

                                    // Corrects rows the detector proved are month-first. With
                                    // MONTH_DAY_YEAR, "03/15/2024" parses as dd 03 and mm 15 and
                                    // is swapped to day 15, month 3. Only numeric day and month
                                    // are swapped, never a month name.
                                    if (dateValid == true) {
                                        // relook at the order of valid dates
                                        if ((yearIsFirst == false && fileDateOrder == NumericDateOrder.MONTH_DAY_YEAR) ||
                                                (yearIsFirst == true && fileDateOrder == NumericDateOrder.YEAR_DAY_MONTH)) {
                                            // interchange dd and mm
                                            if (dd.matches("[0-9]{1,2}") &&
                                                    mm.matches("[0-9]{1,2}")) {
                                                String temp = mm;
                                                mm = dd;
                                                dd = temp;
                                            }
                                        }

                                        // Rejects rows whose day is not one or two digits or whose
                                        // numeric month has more digits. For two numeric parts the
                                        // ranges are checked: with UNKNOWN order, "03/15/2024"
                                        // keeps month 15 and the row is dropped.
                                        if (!dd.matches("[0-9]{1,2}")
                                                || (mm.matches("[0-9]+") && !mm.matches("[0-9]{1,2}"))) {
                                            dateValid = false;
                                        } else if (mm.matches("[0-9]{1,2}")) {
                                            // if both dd and mm are up to 2 digits, then it may be date and month.
                                            // need to check correctness.
                                            int ddTemp = Integer.parseInt(dd);
                                            int mmTemp = Integer.parseInt(mm);
                                            if (!(ddTemp >= 1 && ddTemp <= 31 && mmTemp >= 1 && mmTemp <= 12)) {
                                                dateValid = false;
                                            }
                                        }
                                    }
                                }
                                String dateStr = dd;
                                String monthinfo = mm;
                                String yearstr = yyyy;
                                if (dateValid == true) {
                                    // Any row with an hour narrows the transaction duplicate
                                    // window to one minute, for this row and all later ones, since
                                    // the value is stored in a field.
                                    if (hr != null && !hr.trim().isEmpty())
                                        timePrecision = 1 * 60 * 1000;

                                    // Converts 12-hour PM times by adding 12 below noon, so "02:30
                                    // PM" becomes 14:30 while "12:15 PM" stays 12. AM hours are
                                    // left unchanged. A non-numeric hour clears hour and minute so
                                    // only the date is used.
                                    if (amPm.equalsIgnoreCase("PM") || amPm.equalsIgnoreCase("P.M")
                                    || amPm.equalsIgnoreCase("P.M.")) {
                                        try {
                                            int hrTemp = Integer.parseInt(hr);
                                            if (hrTemp < 12) {
                                                hrTemp += 12;
                                                hr = "" + hrTemp;
                                            }
                                        } catch (Exception ex) {
                                            hr = "";
                                            mi = "";
                                        }

                                    }
                                    // The resulting timestamp is used for the record's time,
                                    // month, year, weekday and the duplicate checks below.
                                    timeInMillis = Utils.convertDateToMillis(context,
                                            monthinfo, dateStr, yearstr, hr, mi,
                                            ss, 887654321);
                                }

                                // Apostrophes are removed from the description. A row too short to
                                // reach the description column is rejected even if its date was
                                // valid.
                                String desc = "";
                                if (this.descIndex < values.length) {
                                    if (values[this.descIndex] != null)
                                        desc = values[this.descIndex].trim().replace("'", "");
                                } else
                                    dateValid = false;

                                String amountStr = "";
                                String currency = "";
                                // Parses the amount only for rows still valid; a missing amount or
                                // a value that fits none of the three patterns rejects the row.
                                if (dateValid == true && this.amountIndex < values.length) {
                                    if (values[this.amountIndex] != null) {
                                        amountStr = values[this.amountIndex].trim();

                                        // Accepted forms: a 1-3 character currency before the
                                        // number ("Rs. 1,234.50" gives currency "Rs", amount
                                        // "1,234.50"), a currency after it ("1,234.50 USD"), or a
                                        // bare number with up to three decimals ("-250.125").
                                        // Thousand separators stay in amountStr for formatAmount
                                        // to handle.
                                        java.util.regex.Pattern allFiguresIncludingDecimalPoint =
                                                java.util.regex.Pattern.compile("(^\\s*([A-Za-z₹$]{1,3})[.,:\\s*]*([-+]?\\d+[0-9,]*\\.?\\d{0,2}))\\s*$",
                                                        java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);

                                        java.util.regex.Pattern allFiguresIncludingDecimalPoint2 =
                                                java.util.regex.Pattern.compile("(^\\s*([-+]?\\d+[0-9,]*\\.?\\d{0,2})\\s*([A-Za-z₹$]{1,3}))\\s*$",
                                                        java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);

                                        java.util.regex.Pattern allFiguresIncludingDecimalPointWithoutCurrency =
                                                java.util.regex.Pattern.compile("(^\\s*([-+]?\\d+[0-9,]*\\.?\\d{0,3}))\\s*$",
                                                        java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);

                                        java.util.regex.Matcher matcher = allFiguresIncludingDecimalPoint.matcher(amountStr);
                                        if (matcher.find()) {
                                            currency = matcher.group(2);
                                            amountStr = matcher.group(3);
                                        } else {
                                            matcher = allFiguresIncludingDecimalPoint2.matcher(amountStr);
                                            if (matcher.find()) {
                                                currency = matcher.group(3);
                                                amountStr = matcher.group(2);
                                            } else {
                                                matcher = allFiguresIncludingDecimalPointWithoutCurrency.matcher(amountStr);
                                                if (matcher.find()) {
                                                    amountStr = matcher.group(2);
                                                } else
                                                    dateValid = false;
                                            }
                                        }
                                    } else {
                                        dateValid = false;
                                    }
                                }

                                // An explicit direction column accepts dr, debit, cr or credit in
                                // any case, or an empty value; anything else, such as
                                // "withdrawal", rejects the row.
                                String isDebit = "";
                                if (dateValid == true) {
                                    if (this.drcrIndex >= 0 && this.drcrIndex < values.length)
                                    {
                                        if (values[this.drcrIndex] != null)
                                            isDebit = values[this.drcrIndex].trim();
                                        if (isDebit.equalsIgnoreCase("dr") || isDebit.equalsIgnoreCase("debit"))
                                            isDebit = "DEBIT";
                                        else if (isDebit.equalsIgnoreCase("cr") || isDebit.equalsIgnoreCase("credit"))
                                            isDebit = "CREDIT";
                                        else if (!isDebit.isEmpty())
                                            dateValid = false;
                                    }
                                    // A currency column overrides any symbol found with the
                                    // amount; values longer than four characters reject the row.
                                    if(this.currencyIndex >=0 && this.currencyIndex < values.length &&
                                            values[this.currencyIndex] != null)
                                    {
                                        currency = values[this.currencyIndex].trim();
                                        if(currency.length() > 4)
                                            dateValid = false;
                                    }

                                }
                                // Category is lowercased here, so later comparisons against
                                // lowercase literals work on it while the table lookup uses
                                // equalsIgnoreCase.
                                String category = "";
                                if (this.categoryIndex >= 0 && this.categoryIndex < values.length) {
                                    if (values[this.categoryIndex] != null)
                                        category = values[this.categoryIndex].trim().toLowerCase();
                                } else
                                    category = "";

                                // The "Credit Card" default is replaced by every path below for
                                // rows that reach the database; without a bank column the type
                                // becomes empty and later "BANK ACCOUNT".
                                String bankName = "", accNum = "", accountType = "Credit Card";
                                String extra = "";

                                if (dateValid == true) {
                                    if (this.bankIndex >= 0 && this.bankIndex < values.length
                                            && values[this.bankIndex] != null) {
                                        String bank = values[this.bankIndex].trim();
                                        // First form: name, account kind and a 2-5 digit number,
                                        // as in "MyBank - Credit Card - XX1234", giving bank
                                        // "MyBank", type Credit Card and account "1234". Kinds
                                        // other than credit, wallet and postpaid, including debit,
                                        // null and unknown, map to BANK ACCOUNT.
                                        java.util.regex.Pattern bankAndAccNum = java.util.regex.Pattern.compile(
                                                "^(.*?)[\\-\\s]+(wallet|postpaid|debit|debit\\s*card|credit|credit\\s*card|null|unknown)[\\s\\-]+[x*]*([0-9]{2,5})\\s*$",
                                                java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);
                                        java.util.regex.Matcher matcher1 = bankAndAccNum.matcher(bank);

                                        if (matcher1.find()) {
                                            bankName = matcher1.group(1).trim();
                                            accNum = matcher1.group(3).trim();
                                            String accType = matcher1.group(2).trim();
                                            if (accType.equalsIgnoreCase("credit card") ||
                                                    accType.equalsIgnoreCase("credit"))
                                                accountType = "Credit Card";
                                            else if (accType.equalsIgnoreCase("wallet"))
                                                accountType = "WALLET";
                                            else if (accType.equalsIgnoreCase("postpaid"))
                                                accountType = "POSTPAID";
                                            else
                                                accountType = "BANK ACCOUNT";
                                        } else {
                                            // Second form: name and kind without a number, as in
                                            // "MyBank wallet", giving type WALLET and an empty
                                            // account number.
                                            bankAndAccNum = java.util.regex.Pattern.compile(
                                                    "^(.*?)[\\-\\s]+(postpaid|wallet|debit|debit\\s*card|credit|credit\\s*card|null|unknown)[\\s\\-]*[x*]*[\\s\\-]*$",
                                                    java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);
                                            matcher1 = bankAndAccNum.matcher(bank);
                                            if (matcher1.find()) {
                                                bankName = matcher1.group(1).trim();
                                                String accType = matcher1.group(2).trim();
                                                if (accType.equalsIgnoreCase("credit card") ||
                                                        accType.equalsIgnoreCase("credit"))
                                                    accountType = "Credit Card";
                                                else if (accType.equalsIgnoreCase("wallet"))
                                                    accountType = "WALLET";
                                                else if (accType.equalsIgnoreCase("postpaid"))
                                                    accountType = "POSTPAID";
                                                else
                                                    accountType = "BANK ACCOUNT";
                                            } else {
                                                // Third form: name and trailing digits without a
                                                // kind, as in "MyBank 4321"; this and the later
                                                // fallbacks all set the type to BANK ACCOUNT.
                                                bankAndAccNum = java.util.regex.Pattern.compile(
                                                        "^(.*?)[\\-\\s]+[x*]*([0-9]{2,5})\\s*$",
                                                        java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);
                                                matcher1 = bankAndAccNum.matcher(bank);
                                                if (matcher1.find()) {
                                                    bankName = matcher1.group(1).trim();
                                                    accNum = matcher1.group(2).trim();
                                                }
                                                else {
                                                    // Last form: name followed only by masking
                                                    // characters, as in "MyBank XXXX"; anything else
                                                    // keeps the whole trimmed value as the bank name.
                                                    bankAndAccNum = java.util.regex.Pattern.compile(
                                                            "^(.*?)[\\-\\s]+[x*]+\\s*$",
                                                            java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);
                                                    matcher1 = bankAndAccNum.matcher(bank);
                                                    if (matcher1.find()) {
                                                        bankName = matcher1.group(1).trim();
                                                    }
                                                    else
                                                        bankName = bank.trim();
                                                }
                                                accountType = "BANK ACCOUNT";

                                            }
                                        }
                                    } else {
                                        accountType = "";
                                    }
                                    // A second bank column supplies only the last digits of an
                                    // account and replaces any number found above: "XX5678" gives
                                    // "5678", while "123456" gives "23456", since at most five
                                    // trailing digits are kept.
                                    if (this.backIndex2 >= 0 && this.backIndex2 < values.length) {
                                        if (values[this.backIndex2] != null) {
                                            String bank = values[this.backIndex2].trim();
                                            java.util.regex.Pattern bankAndAccNum = java.util.regex.Pattern.compile(
                                                    "^[\\-\\s]*[0-9a-z]*?([0-9]{2,5})\\s*$",
                                                    java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);
                                            java.util.regex.Matcher matcher1 = bankAndAccNum.matcher(bank);
                                            if (matcher1.find())
                                                accNum = matcher1.group(1).trim();
                                        }
                                    }
                                    // An account type column wins over the type taken from the
                                    // bank text; any value without credit, wallet or postpaid
                                    // becomes BANK ACCOUNT.
                                    if (this.accountTypeIndex >= 0 && this.accountTypeIndex < values.length) {
                                        if (values[this.accountTypeIndex] != null) {
                                            String accType = values[this.accountTypeIndex].trim().toLowerCase();
                                            if (accType.contains("credit"))
                                                accountType = "Credit Card";
                                            else if (accType.contains("wallet"))
                                                accountType = "WALLET";
                                            else if (accType.contains("postpaid"))
                                                accountType = "POSTPAID";
                                            else
                                                accountType = "BANK ACCOUNT";
                                        }
                                    }

                                    // Only YES or Y, in any case, set the flag; these two flag
                                    // checks need an index above zero, so a flag column in the
                                    // first position is not read.
                                    if (this.incomeIndex > 0 && this.incomeIndex < values.length) {
                                        if (values[this.incomeIndex] != null) {
                                            String incFlag = values[this.incomeIndex].trim();
                                            if (incFlag.equalsIgnoreCase("YES") || incFlag.equalsIgnoreCase("Y"))
                                                incomeFlag = true;
                                        }
                                    }
                                    if (this.expenseIndex > 0 && this.expenseIndex < values.length) {
                                        if (values[this.expenseIndex] != null) {
                                            String incFlag = values[this.expenseIndex].trim();
                                            if (incFlag.equalsIgnoreCase("YES") || incFlag.equalsIgnoreCase("Y"))
                                                expenseFlag = true;
                                        }
                                    }

                                    // Joins every other non-empty cell into extra, each preceded
                                    // by a space with apostrophes removed. The income and expense
                                    // flag columns are not in the skip list, so their values land
                                    // in extra as well.
                                    for (int ii = 0; ii < values.length; ii++) {
                                        if (ii == this.dateIndex ||
                                                ii == this.dateIndex2 ||
                                                ii == this.amountIndex ||
                                                ii == this.bankIndex ||
                                                ii == this.backIndex2 ||
                                                ii == this.categoryIndex ||
                                                ii == this.currencyIndex ||
                                                ii == this.drcrIndex ||
                                                ii == this.descIndex ||
                                                ii == this.accountTypeIndex)
                                            continue;
                                        if (values[ii] != null && !values[ii].isEmpty())
                                            extra = extra + " " + values[ii].replace("'", "");
                                    }
                                }

                                // Only rows that passed every check are counted in the total shown
                                // to the user, and errors past this point print and drop just this
                                // row.
                                if (dateValid == true) {
                                    totalCustomEntryCount++;
                                    try {
                                        float amount = 0.0f;

                                        // Rows without any currency use the configured one; others
                                        // are mapped to a canonical code, which is also the code
                                        // stored on a new account.
                                        if(currency==null || currency.isEmpty())
                                            currency = Utils.getConfiguredCurrency(getContext());
                                        else
                                            currency = Utils.getCanonicalCurrencyCode(context, currency);

                                        // Matches the parsed bank to a known account by substring
                                        // in either direction and adopts the stored name, so
                                        // "MyBank" and stored "MyBank Ltd" both become "MyBank
                                        // Ltd". The first match in list order wins.
                                        for (Accounts accounts : distinctBankList) {
                                            if (!bankName.isEmpty() && (accounts.getBankName().contains(bankName)
                                                    || bankName.contains(accounts.getBankName()))) {
                                                bankName = accounts.getBankName();
                                                break;
                                            }
                                        }

                                        if(accountType==null || accountType.isEmpty())
                                            accountType = "BANK ACCOUNT";
                                        if(bankName == null || bankName.isEmpty())
                                            bankName = "MY ACCOUNT";

                                        // A bank and account pair not yet in the table is created
                                        // on the spot, before the record is queued, so the account
                                        // exists even when the record later turns out to be a
                                        // duplicate.
                                        if (databaseManager.isAccountExistInAccountTable(bankName, accNum) == false) {
                                            Accounts accounts = new Accounts();
                                            accounts.setLastUpdateDate(0);
                                            accounts.setBalanceAmount(-999);
                                            accounts.setAccount(accNum);
                                            accounts.setAccountType(accountType);
                                            accounts.setBankName(bankName);
                                            accounts.setCurrency(currency);
                                            accounts.setIsBusiness(false);
                                            accounts.setIsAutoUpdateBalance(false);
                                            databaseManager.insertDataIntoAccountTable(accounts);
                                        }

                                        // A category is valid when it equals an existing one
                                        // ignoring case; an empty category is treated as Misc
                                        // first.
                                        boolean isValidCategory = false;

                                        if (category.isEmpty())
                                            category = "Misc";
                                        for (Category cat : distinctCategoryList) {
                                            if (cat.getCategory().equalsIgnoreCase(category)) {
                                                isValidCategory = true;
                                                break;
                                            }
                                        }
                                        // Unknown names are mapped by keyword, so "food court"
                                        // becomes Dining and "electricity bill" becomes Bills;
                                        // names that match nothing stay invalid and are handled by
                                        // the type rules below.
                                        if (!isValidCategory) {
                                            if (category.contains("entertain")) {
                                                isValidCategory = true;
                                                category = "Leisure";
                                            } else if (category.contains("food") || category.contains("snacks")) {
                                                isValidCategory = true;
                                                category = "Dining";
                                            } else if (category.contains("transport") || category.equals("cab")) {
                                                isValidCategory = true;
                                                category = "Travel";
                                            } else if (category.contains("petrol") || category.equals("diesel")) {
                                                isValidCategory = true;
                                                category = "Fuel";
                                            } else if (category.equals("Other")) {
                                                isValidCategory = true;
                                                category = "Misc";
                                            } else if (category.equals("unknown")) {
                                                isValidCategory = true;
                                                category = "Misc";
                                            } else if (category.contains("electricity")
                                                    || category.contains("landline")
                                                    || category.contains("broadband")
                                                    || category.equals("recharge")) {
                                                isValidCategory = true;
                                                category = "Bills";
                                            }
                                        }

                                        // formatAmount turns the cleaned text into a float; its
                                        // sign decides the direction below when no explicit
                                        // direction is given.
                                        amount = Utils.formatAmount(amountStr);

                                        // A category literally named "credit" forces the row to be
                                        // a credit whatever the direction column says.
                                        if (category.equalsIgnoreCase("credit"))
                                            isDebit = "CREDIT";
                                        // With an explicit direction the amount's sign is dropped;
                                        // otherwise the sign decides, so "-250" becomes a 250
                                        // debit and "250" a 250 credit.
                                        if (isDebit.equalsIgnoreCase("DEBIT") || isDebit.equalsIgnoreCase("CREDIT")) {
                                            amount = Math.abs(amount);
                                        } else {
                                            if (amount < 0) {
                                                amount = Math.abs(amount);
                                                isDebit = "DEBIT";
                                            } else
                                                isDebit = "CREDIT";
                                        }

                                        // Picks the record type in fixed order: a known category
                                        // without the expense flag gives EXPENSE for debits and
                                        // CASHBACK or REFUND for credits, depending on whether
                                        // "cashback" appears in the description or extra text.
                                        // Every other branch keeps newCategory as Misc.
                                        String newCategory = "Misc";
                                        String newType;
                                        if (isValidCategory && !expenseFlag) {
                                            if (isDebit.equalsIgnoreCase("CREDIT")) {
                                                if (desc.toLowerCase().contains("cashback") || extra.toLowerCase().contains("cashback")) {
                                                    newType = "CASHBACK";
                                                    newCategory = category;
                                                } else {
                                                    newType = "REFUND";
                                                    newCategory = category;
                                                }
                                            } else {
                                                newType = "EXPENSE";
                                                newCategory = category;
                                            }
                                        } else if ((category.startsWith("atm ")
                                                || category.equalsIgnoreCase("ATM")
                                                || category.startsWith("cash withdraw")
                                                || category.equalsIgnoreCase("atmwdl"))
                                                && isDebit.equalsIgnoreCase("DEBIT")) {
                                            // ATM withdrawals need an ATM-like category and a
                                            // debit; ATM credits fall through to the later rules.
                                            newType = "ATMWDL";
                                        } else if ((category.equals("income") ||
                                                (category.equals("salary"))) && isDebit.equalsIgnoreCase("CREDIT")) {
                                            // Income comes from an income or salary category on a
                                            // credit, or from a Y in the income flag column
                                            // whatever the direction.
                                            newType = "INCOME";
                                        } else if (incomeFlag)
                                            newType = "INCOME";
                                        else if (category.equals("cashback")) {
                                            newType = "CASHBACK";
                                        } else if (category.equals("refund")) {
                                            newType = "REFUND";
                                        } else if (isDebit.equalsIgnoreCase("CREDIT")) {
                                            // Any remaining credit with an unknown category is
                                            // stored as an incoming transfer.
                                            newType = "WALLET TRANSFER IN";
                                        } else if (!category.equals("wallet recharge")
                                                && !category.equals("credit card payment")
                                                && !category.contains("transfer")
                                                && !expenseFlag) {

                                            // Unknown debits become Misc expenses and are counted
                                            // for the summary, unless they look like recharges,
                                            // card payments or transfers, or carry the expense
                                            // flag, in which case they become transfers.
                                            if (undefinedCategoriesList.contains(category) == false) {
                                                undefinedCategoriesList += ", " + category;
                                            }
                                            undefinedCategoryCustomEntryCount++;
                                            newType = "EXPENSE";

                                        } else {
                                            newType = "TRANSFER";
                                        }

                                        /* Calendar stores month from 00-11 */
                                        Calendar mCal = Calendar.getInstance();
                                        // Month and year come from the Calendar, so month is
                                        // 0-based; for 15 March 2024 month is 2 and year 2024.
                                        mCal.setTimeInMillis(timeInMillis);
                                        int month = mCal.get(Calendar.MONTH);
                                        int year = mCal.get(Calendar.YEAR);
                                        String day = mCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                                                Locale.getDefault()).toUpperCase();
                                        SimpleDateFormat sdf = null;
                                        try {
                                            // The day and month name follow the default locale,
                                            // and the text is uppercased, so in an English locale
                                            // the date reads "15-MAR-2024".
                                            sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
                                        } catch (Exception ex) {
                                            sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                                        }
                                        String date = sdf.format(new Date(timeInMillis)).toUpperCase();

                                        // Sends each type to its table: cashback, refund and
                                        // expense to transactions, ATM withdrawals to cash
                                        // records, and income and transfers to transfers. Each
                                        // branch either queues the record and counts it as added
                                        // or counts a duplicate.
                                        switch (newType) {
                                            case "CASHBACK":
                                            case "REFUND":
                                                // No break here on purpose: cashback and refund
                                                // amounts are negated, then handled by the expense
                                                // branch, so they are checked and stored as negative
                                                // transactions.
                                                amount = -(amount);
                                            case "EXPENSE":
                                                // The duplicate test uses the amount after any
                                                // negation, so a refund is only matched against
                                                // earlier records with a negative amount.
                                                if (isTrxnExistsLocal(context, desc, timeInMillis, amount, bankName, currency) == false) {
                                                    addedCustomEntryCount++;
                                                    // Each queued record's currency is reported to the
                                                    // prefetch helper, which is passed to
                                                    // refreshBulkDerivedData after the insert.
                                                    currencyPrefetch.observeCurrency(currency);
                                                    Transaction transaction = databaseManager.createTransactionEntry(desc,
                                                            date, bankName, accNum,
                                                            Utils.capitalizeFirstLetter(newCategory), timeInMillis,
                                                            currency, timeInMillis, day, amount,
                                                            month, year,
                                                            887654321,
                                                            newType, extra, "",
                                                            "",
                                                            "", "", -999, amount,
                                                            false, -1, false);
                                                    transactionList.add(transaction);
                                                } else {
                                                    duplicateCustomEntryCount++;
                                                }
                                                break;
                                            case "ATMWDL":
                                                // The note "ATM Withdrawal", the combined
                                                // description text, the type and the template id
                                                // passed here are the same values set on the new
                                                // record below, so a re-import of the same row finds
                                                // the earlier one.
                                                if (isCIHEntryPresent(context, timeInMillis, amount, "ATM Withdrawal", desc + ", " + extra, newType, 887654321)
                                                        == false) {
                                                    addedCustomEntryCount++;
                                                    currencyPrefetch.observeCurrency(currency);
                                                    CashInFlow cashInFlow = new CashInFlow();
                                                    cashInFlow.setDate(date);
                                                    cashInFlow.setTimeInMillis(timeInMillis);
                                                    cashInFlow.setMonth(month);
                                                    cashInFlow.setYear(year);
                                                    cashInFlow.setAtmRef("ATM Withdrawal");
                                                    cashInFlow.setMoreInfo(desc + ", " + extra);
                                                    cashInFlow.setSmsTimeStamp(timeInMillis);
                                                    cashInFlow.setDay(day);
                                                    cashInFlow.setAccount(accNum);
                                                    cashInFlow.setBankName(bankName);
                                                    cashInFlow.setAmount(amount);
                                                    cashInFlow.setCurrencyNeutralAmount(amount);
                                                    cashInFlow.setCurrency(currency);
                                                    cashInFlow.setTemplateId(887654321);
                                                    cashInFlow.setType(newType);
                                                    cashInFlow.setTrxn_id("");
                                                    cashInFlow.setWalletbalance(-999);
                                                    cashInFlow.setSmsId(-1);
                                                    cashInFlow.setFilterOut(false);
                                                    cashInFlow.setIsSeenByUser(true);
                                                    // The custom month and year come from a separate
                                                    // util call on the same timestamp, so they may
                                                    // differ from the calendar month and year set above.
                                                    int[] customMonthYear = Utils.getUpdatedMonthYear(context, timeInMillis, month, year);
                                                    cashInFlow.setCustomMonth(customMonthYear[0]);
                                                    cashInFlow.setCustomYear(customMonthYear[1]);
                                                    cashInFlowList.add(cashInFlow);
                                                } else {
                                                    duplicateCustomEntryCount++;
                                                }
                                                break;
                                            case "INCOME":
                                            case "TRANSFER":
                                            case "WALLET TRANSFER IN":
                                                // Income and transfer rows are checked against
                                                // pre-import transfers with a fixed 24-hour window,
                                                // then built by the shared transfer util with the
                                                // same amount as both amount and neutral amount.
                                                if (isXerExistsLocal(context, desc, timeInMillis, amount, bankName, currency)
                                                        == false) {
                                                    addedCustomEntryCount++;
                                                    currencyPrefetch.observeCurrency(currency);
                                                    Transfers transfers = Utils.prepareTransferToInsert(context,
                                                            timeInMillis, date, month, year, desc, day,
                                                            accNum, bankName, amount, currency, timeInMillis,
                                                            887654321, newType, extra, 0.0, 0.0,
                                                            "", "", -999, false, "", amount, false, -1, false);
                                                    transfersList.add(transfers);
                                                } else {
                                                    duplicateCustomEntryCount++;
                                                }
                                                break;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println(ex.toString());
                        }
                    }
                });
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
            // Batches are written only when at least one row was queued; after the three inserts
            // the data is uploaded and derived data is rebuilt using the observed currencies.
            if (addedCustomEntryCount > 0) {
                databaseManager.insertDataIntoTransactionTable(transactionList);
                databaseManager.insertDataIntoCashInFlowTable(cashInFlowList);
                databaseManager.insertDataIntoTransferTable(transfersList);
                Utils.uploadDataToServer(context, true, databaseManager, true, false);
                Utils.refreshBulkDerivedData(context, currencyPrefetch, null);
            }
        }

        /**
         * Runs the whole import on the worker thread; any exception is printed and onPostExecute
         * still shows the counters reached so far.
         */
        @Override
        public Void doInBackground(Void... params) {
            try {
                startCustomRestoreProcess(getContext(), uri);//this method will be running on background thread so don't update UI frome here
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        public void onPostExecute(Void result) {

            // The summary touches the fragment's views, so it is skipped when the fragment was
            // detached before the task finished.
            if (isAdded())
                importCompleted();
            super.onPostExecute(result);
        }

        /**
         * Called once per CSV row through publishProgress, header lines included; it shows the
         * count of accepted rows so far, not the number of lines read.
         */
        @Override
        public void onProgressUpdate(Void... progress) {

            progreee_tv.setVisibility(View.VISIBLE);

            progreee_tv.setText("Processed transaction count: " + totalCustomEntryCount);

            progressBar.setVisibility(View.VISIBLE);

        }
    }

}
