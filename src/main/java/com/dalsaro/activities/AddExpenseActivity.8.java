package com.dalsaro.activities;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.CheckBox;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.maltaisn.icondialog.IconDialog;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class AddExpenseActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener, DatePickerFragment.OnDateValueSelectedListener, TimePickerDialog.OnTimeSetListener, CategoryPickerFragment.OnCategoryItemClickListener, IconDialog.Callback, View.OnClickListener, ResponseListener {
    private CheckBox billUpdateCB;
    private Bills matchingBill;
    private long selectedTimeInMillis;
    private TransactionTypeEnum transactionType;
    private DatabaseManager databaseManager = null;
    private boolean isKhataTransaction = false;
    private String selectedKhataBankName = "";
    private String selectedKhataAccount = "";
    private float updatedAmount = 0.0f;
    private String currency = "INR";
    public enum TransactionTypeEnum {
        EXPENSE,
        TRANSFER,
        TRANSFER_SELF,
        WALLET_TRANSFER_IN,
        TYPE_CREDIT_CARD,
        WALLET_RECHARGE, ATM_WITHDRAWAL, CASHBACK, REFUND, INCOME
    }
    /**
     * Rewrites an existing transfer row from the edited values, then re-syncs Khata balances and
     * cash-in-flow entries for the old and new account and time.
     */
    private void updateDataInTransferTable(DatabaseManager databaseManager, Transfers transfers,
                                            float amount, String selectedCategory, String note, String contactName,
                                            long selectedTimeInMillis, String selectedAccountName,
                                            String selectedReminderDateTime, int selectedReminderYear,
                                            String selectedReminderTime, int oldReminderYear) {
        UpdateBuilder<Transfers, ?> builder = databaseManager.getDatabaseHelper().getTransfersDao().updateBuilder();

        try {
            System.out.println("updateDataInTransferTable");
            boolean updateGraphTable = false;
            String updatedNote = contactName;
            // An empty stored note is never appended, since every string contains "". For example,
            // contact "Grocer", stored note "Store" and new note "Fuel" give "Grocer, Store".
            if (!contactName.contains(transfers.getNote()) && !note.equalsIgnoreCase(transfers.getNote())) {
                updatedNote += ", " + transfers.getNote();
            }
            String tags = Utils.extractTagsCsv(contactName);
            String imageList = getImageListToSave(transfers.getSmsTimeStamp(), transfers.getImagePath());
            builder.where().idEq(transfers.getId());

            // Khata transactions keep the absolute amount
            float savedAmount = amount;
            // Khata amounts are stored unsigned, e.g. -250.0 becomes 250.0. This applies only when
            // a Khata bank name is selected.
            if (isKhataTransaction && !selectedKhataBankName.isEmpty()) {
                savedAmount = Math.abs(amount);
            }
            builder.updateColumnValue("amount", savedAmount);
            // Index 0 is the custom month and index 1 the custom year, derived from the chosen
            // time and the reminder fields.
            int[] updatedMonthYear = Utils.getUpdatedMonthYear(this, selectedTimeInMillis, selectedReminderYear, oldReminderYear);
            int updatedCustomMonth = updatedMonthYear[0];
            int updatedCustomYear = updatedMonthYear[1];

            // cn_amount comes from the updatedAmount field, not the amount parameter. "MNL-UPD, "
            // is prepended so the newest hop comes first, and is_sent_to_server is reset so the
            // edited row is sent again.
            builder.updateColumnValue("cn_amount", updatedAmount)
                    .updateColumnValue("account", selectedCategory)
                    .updateColumnValue("currency", currency)
                    .updateColumnValue("bank_name", selectedAccountName)
                    .updateColumnValue("date", selectedReminderDateTime)
                    .updateColumnValue("day", selectedReminderTime)
                    .updateColumnValue("is_created_by_user", true)
                    .updateColumnValue("month", selectedReminderYear)
                    .updateColumnValue("year", oldReminderYear)
                    .updateColumnValue("custom_month", updatedCustomMonth)
                    .updateColumnValue("custom_year", updatedCustomYear)
                    .updateColumnValue("time_in_millis", selectedTimeInMillis)
                    .updateColumnValue("merchant_details", updatedNote)
                    .updateColumnValue("tags", tags)
                    .updateColumnValue("hops", "MNL-UPD, "+transfers.getHops())
                    .updateColumnValue("is_sent_to_server", false)
                    .updateColumnValue("image_path", imageList)
                    .updateColumnValue("fo", Utils.isAccountFilteredOut(this, selectedAccountName, selectedCategory, tags));
            // Any type other than TRANSFER, TYPE_CREDIT_CARD, INCOME or WALLET_TRANSFER_IN,
            // including EXPENSE, falls through to WALLET RECHARGE.
            if (transactionType == TransactionTypeEnum.TRANSFER) {
                builder.updateColumnValue("type", "TRANSFER")
                        .updateColumnValue("category", "TRANSFER")
                        .updateColumnValue("note", note);
            } else if (transactionType == TransactionTypeEnum.TYPE_CREDIT_CARD) {
                builder.updateColumnValue("type", "Credit Card Payment")
                        .updateColumnValue("category", "Bills");
                // The suffix is added only once. If the note already contains "Credit Card
                // Payment", the note column is not set in this update and keeps its stored value.
                if (!note.contains("Credit Card Payment")) {
                    builder.updateColumnValue("note", note.concat(" - Credit Card Payment"));
                }
            } else if (transactionType == TransactionTypeEnum.INCOME) {
                builder.updateColumnValue("type", "INCOME")
                        .updateColumnValue("category", "INCOME")
                        .updateColumnValue("note", note);
                // Retyping to INCOME also retypes every other WALLET TRANSFER IN transaction with
                // the same note. This happens only when the note is non-empty and not a generic
                // merchant name.
                if (!transfers.getNote().isEmpty()) {
                    if (!Utils.isMerchantGenericName(transfers.getNote())) {
                        if (transfers.getType().equalsIgnoreCase("WALLET TRANSFER IN")) {
                            databaseManager.updateTransactionType(transfers.getNote(), "WALLET TRANSFER IN", "INCOME");
                        }
                    }
                }
            } else if (transactionType == TransactionTypeEnum.WALLET_TRANSFER_IN) {
                builder.updateColumnValue("type", "WALLET TRANSFER IN")
                        .updateColumnValue("category", "TRANSFER")
                        .updateColumnValue("note", note);
                // This mirrors the INCOME branch: matching INCOME transactions with the same
                // non-generic note become WALLET TRANSFER IN.
                if (!transfers.getNote().isEmpty()) {
                    if (!Utils.isMerchantGenericName(transfers.getNote())) {
                        if (transfers.getType().equalsIgnoreCase("INCOME")) {
                            databaseManager.updateTransactionType(transfers.getNote(), "INCOME", "WALLET TRANSFER IN");
                        }
                    }
                }
            }  else {
                builder.updateColumnValue("type", "WALLET RECHARGE")
                        .updateColumnValue("category", "TRANSFER");
                // The suffix is skipped when either marker is already present, so repeated edits
                // do not stack it.
                if (!note.contains("Recharge/Cashback/Transfer-In")) {
                    if (!note.contains(" - Wallet Recharge")) {
                        builder.updateColumnValue("note", note.concat(" - Wallet Recharge"));
                    }
                }
            }

            // For PAYTM rows this overwrites the merchant_details set above, working from the
            // stored text rather than updatedNote. The greedy pattern removes everything from the
            // "NO SMS received" phrase through the last " and ... ." that follows it.
            if (transfers.getBankName().equalsIgnoreCase("PAYTM") && transfers.getMerchantDetails().contains("NO SMS received for this transaction")) {
                builder.updateColumnValue("merchant_details", transfers.getMerchantDetails().replaceAll("NO SMS received for this transaction.* and .*\\.", ""));
                builder.updateColumnValue("hops", "PAYTM-AUTO-TO-NRML, "+transfers.getHops());
            }


            if (transfers.getBankName().equalsIgnoreCase("PAYTM") || Utils.isPaytmTemplate(getApplicationContext(), databaseManager, transfers.getAckTemplateId())) {
                builder.updateColumnValue("is_created_by_user", true);
            }
            // Handle Khata mapping
            String oldKhataMapping = "";
            // The Khata key is the bank name, or "bank-account" when an account is set, e.g.
            // "Ledger" and "42" give "Ledger-42".
            if (isKhataTransaction && !selectedKhataBankName.isEmpty()) {
                // Khata account selected - update mapping
                String khataAccountName = selectedKhataBankName;
                if (!selectedKhataAccount.isEmpty()) {
                    khataAccountName += "-" + selectedKhataAccount;
                }
                oldKhataMapping = khataAccountName;
                builder.updateColumnValue("khata_mapping", khataAccountName);
                System.out.println("KhataTransaction  updateDataInTransferTable: Mapping to Khata account: " + khataAccountName);
                // Update the local object to reflect Khata mapping
                transfers.setKhataMapping(khataAccountName);
                transfers.setAmount(savedAmount); // store absolute amount for Khata
            } else if (KhataManager.isTransferMappedToKhata(this, transfers.getId())) {
                // Khata was unchecked - clear mapping
                builder.updateColumnValue("khata_mapping", "");
                System.out.println("KhataTransaction  updateDataInTransferTable: Unmapping from Khata account");
            }
            System.out.println("transfers.getKhataMapping() " +(transfers.getKhataMapping() == null ? "null" : transfers.getKhataMapping()));
            // Execute update
            builder.update();
            // When Khata was just unchecked, the local object still holds its previous mapping, so
            // that Khata account is recalculated even though the stored row was cleared.
            if (!transfers.getKhataMapping().isEmpty()) {
                KhataManager.recalculateKhataAccountBalance(getApplicationContext(), transfers.getKhataMapping());
            }
            if (!oldKhataMapping.isEmpty()) {
                KhataManager.recalculateKhataAccountBalance(getApplicationContext(), oldKhataMapping);
            }
            System.out.println("before calling handleKhataAutoMapping");
            // Khata auto-mapping
            handleKhataAutoMapping(transfers);

            // Cash-in-flow sync depends on whether the time changed. With the same time, an
            // existing Cash entry is deleted and re-added, or only deleted when moving away from
            // Cash. With a new time, the old Cash entry is deleted first and then added for Cash.
            if (transfers.getTimeInMillis() == selectedTimeInMillis) {
                if (selectedAccountName.equalsIgnoreCase("Cash")) {
                    if (transfers.getBankName().equalsIgnoreCase("Cash")) {
                        // Remove the existing Cash In flow entry before adding it again
                        try {
                            DeleteBuilder<CashInFlow, ?> cashInFlowBuilder = databaseManager.getDatabaseHelper().getCashInFlowDao().deleteBuilder();
                            cashInFlowBuilder.where().eq("trxn_id", ""+transfers.getId());
                            cashInFlowBuilder.delete();
                            CashInFlow cashInFlowInformation = databaseManager.getDatabaseHelper().getCashInFlowDao().queryBuilder().where().eq("trxn_id", ""+transfers.getId()).queryForFirst();
                            if (cashInFlowInformation != null) {
                                Utils.sendDeletedDataToWeb(getApplicationContext(), cashInFlowInformation.getId(), "Cash");
                            }
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }
                    // Add in Cash In flow
                    transfers.setAmount(amount);
                    transfers.setCurrencyNeutralAmount(updatedAmount);
                    transfers.setNote(note);
                    transfers.setIsSentToServer(false);
                    transfers.setDay(selectedReminderTime);
                    transfers.setMonth(selectedReminderYear);
                    transfers.setYear(oldReminderYear);
                    transfers.setTimeInMillis(selectedTimeInMillis);
                    updatedMonthYear = Utils.getUpdatedMonthYear(this, selectedTimeInMillis, selectedReminderYear, oldReminderYear);
                    transfers.setCustomMonth(updatedMonthYear[0]);
                    transfers.setCustomYear(updatedMonthYear[1]);
                    databaseManager.addTransferInCIH(databaseManager, transfers);
                    databaseManager.updateUnknownIncome(getApplicationContext(), transfers.getTimeInMillis(), transfers.getMonth(), transfers.getYear());
                    updateGraphTable = true;
                } else if (transfers.getBankName().equalsIgnoreCase("Cash")) {

                    // Delete from Cash In flow
                    try {
                        DeleteBuilder<CashInFlow, ?> cashInFlowBuilder = databaseManager.getDatabaseHelper().getCashInFlowDao().deleteBuilder();
                        cashInFlowBuilder.where().eq("trxn_id", ""+transfers.getId());
                        cashInFlowBuilder.delete();
                        // This runs before the local object is overwritten, so unknown income is
                        // recomputed for the stored month and year.
                        databaseManager.updateUnknownIncome(getApplicationContext(), transfers.getTimeInMillis(), transfers.getMonth(), transfers.getYear());
                        CashInFlow cashInFlowInformation = databaseManager.getDatabaseHelper().getCashInFlowDao().queryBuilder().where().eq("trxn_id", ""+transfers.getId()).queryForFirst();
                        if (cashInFlowInformation != null) {
                            Utils.sendDeletedDataToWeb(getApplicationContext(), cashInFlowInformation.getId(), "Cash");
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    updateGraphTable = true;
                }
            } else {
                if (transfers.getBankName().equalsIgnoreCase("Cash")) {
                    // Delete from Cash In flow
                    try {
                        DeleteBuilder<CashInFlow, ?> cashInFlowBuilder = databaseManager.getDatabaseHelper().getCashInFlowDao().deleteBuilder();
                        cashInFlowBuilder.where().eq("trxn_id", ""+transfers.getId());
                        cashInFlowBuilder.delete();
                        databaseManager.updateUnknownIncome(getApplicationContext(), transfers.getTimeInMillis(), transfers.getMonth(), transfers.getYear());
                        CashInFlow cashInFlowInformation = databaseManager.getDatabaseHelper().getCashInFlowDao().queryBuilder().where().eq("trxn_id", ""+transfers.getId()).queryForFirst();
                        if (cashInFlowInformation != null) {
                            Utils.sendDeletedDataToWeb(getApplicationContext(), cashInFlowInformation.getId(), "Cash");
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    updateGraphTable = true;
                }
                if (selectedAccountName.equalsIgnoreCase("Cash")) {
                    // Add in Cash In flow
                    transfers.setAmount(amount);
                    transfers.setCurrencyNeutralAmount(updatedAmount);
                    transfers.setNote(note);
                    transfers.setDate(selectedReminderDateTime);
                    transfers.setDay(selectedReminderTime);
                    transfers.setMonth(selectedReminderYear);
                    transfers.setYear(oldReminderYear);
                    transfers.setTimeInMillis(selectedTimeInMillis);
                    transfers.setIsSentToServer(false);
                    updatedMonthYear = Utils.getUpdatedMonthYear(this, selectedTimeInMillis, selectedReminderYear, oldReminderYear);
                    transfers.setCustomMonth(updatedMonthYear[0]);
                    transfers.setCustomYear(updatedMonthYear[1]);
                    databaseManager.addTransferInCIH(databaseManager, transfers);
                    // Unknown income is recomputed again for the new period after the entry is
                    // added.
                    databaseManager.updateUnknownIncome(getApplicationContext(), selectedTimeInMillis, selectedReminderYear, oldReminderYear);
                    updateGraphTable = true;
                }
            }
            // The graph is refreshed only when a cash-in-flow entry was added or removed.
            if (updateGraphTable) {
                databaseManager.refreshGraphTable();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void updateMatchingBill() {
        try {
            // The bill is marked paid only when the checkbox is shown and checked and a bill was
            // matched. It uses the selected time as the paid date and the parsed amount.
            if (billUpdateCB.getVisibility() == View.VISIBLE && billUpdateCB.isChecked() && matchingBill != null) {
                Calendar paidDate = Calendar.getInstance();
                paidDate.setTimeInMillis(selectedTimeInMillis);
                databaseManager.markBillStatusPaidAck(matchingBill.getId(), parseAmount(), paidDate);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the bank name and account of the Khata account at the given position, or clears them.
     */
    private void updateSelectedKhataAccount(int spinnerPosition) {
        List<Accounts> khataAccounts = KhataManager.getAllKhataAccounts(this);
        // The spinner position is not used directly as a list index; it is translated first.
        int khataIndex = resolveKhataAccountIndex(spinnerPosition, khataAccounts);
        // A null list or an out-of-range index clears both fields, which makes the Khata branches
        // that check selectedKhataBankName skip.
        if (khataAccounts != null && khataIndex >= 0 && khataIndex < khataAccounts.size()) {
            Accounts selectedAccount = khataAccounts.get(khataIndex);
            selectedKhataBankName = selectedAccount.getBankName();
            selectedKhataAccount = selectedAccount.getAccount();
        } else {
            selectedKhataBankName = "";
            selectedKhataAccount = "";
        }
    }

}
