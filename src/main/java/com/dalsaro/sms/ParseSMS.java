package com.dalsaro.sms;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalsaro.api.GetMerchant;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.databasemodel.Template;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.firstlaunch.SetupDataBase;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.MyNotifications;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns staged messages (TempSms rows from the SMS inbox or from bank-app notifications) into
 * expenses, incomes, transfers, cash withdrawals and bills, and marks bills paid. A message goes to
 * a stored template of its sender (the template's bank name stands in the sender id) whose type fits
 * what the message says; amount, account, merchant, reference and balance are read from its text.
 * Entries DatabaseManager already holds are skipped. While the user is not authorised nothing is
 * parsed: those rows stay unparsed until a rescan (ParseTrialExpireDurationSmsService) picks them up.
 */
public class ParseSMS {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    // Automation source of template-parsed entries; DatabaseManager groups it with SMS automation.
    private static final int SOURCE = 6;
    // One worker keeps notification parses in order and off the listener's main thread.
    private static final ExecutorService NOTIFICATION_WORKER = Executors.newSingleThreadExecutor();
    // Kind of entry -> template types that describe it, in order of preference.
    private static final Map<String, String[]> TEMPLATE_TYPES = new LinkedHashMap<>();

    static {
        TEMPLATE_TYPES.put("ATMWDL", new String[]{"ATMWDL"});
        TEMPLATE_TYPES.put("EXPENSE", new String[]{"EXPENSE", "WALLET EXPENSE"});
        TEMPLATE_TYPES.put("TRANSFER", new String[]{"TRANSFER", "TRANSFER ACK"});
        TEMPLATE_TYPES.put("INCOME", new String[]{"INCOME", "WALLET TRANSFER IN"});
        TEMPLATE_TYPES.put("BILL", new String[]{"BANK BILL", "BILL"});
        TEMPLATE_TYPES.put("BILL ACK", new String[]{"BILL ACK"});
    }

    private static final Pattern AMOUNT = Pattern.compile(
            "(?<![A-Za-z])(INR|RS\\.?|₹|AED|DHS|USD|\\$|SAR|GBP|£|EUR|€|QAR|OMR|BHD|KWD|LKR|EGP|MYR|RM|SGD|AUD|CAD|ZAR|PHP|IDR|MXN|NGN|KES|RUB|PKR)"
                    + "\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)", Pattern.CASE_INSENSITIVE);
    // An amount with one of these words just before it is a balance or a limit, not the amount spent.
    private static final Pattern BEFORE_BALANCE = Pattern.compile("\\b(bal|balance|limit|avl|available)\\b[^0-9]{0,12}$");
    private static final Pattern ACCOUNT = Pattern.compile(
            "\\b(?:a/c|ac|acct|account|card)(?:\\s*(?:no\\.?|number|ending(?:\\s+with)?))?[\\s:.]*[x*]*(\\d{3,6})\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MERCHANT = Pattern.compile(
            "\\b(?:at|to|towards|from|by|info)\\s*:?\\s+([A-Za-z0-9][A-Za-z0-9 &'._@/-]{1,40}?)"
                    + "(?=\\s+(?:on|at|ref|via|avl|bal|for|using|txn|upi|dated|from|to|with)\\b|[.,;:]|$)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NOT_MERCHANT = Pattern.compile("^((a/c|ac|acct|account|card|your)\\b|xx|\\d)", Pattern.CASE_INSENSITIVE);
    private static final Pattern REFERENCE = Pattern.compile(
            "\\b(?:ref(?:erence)?|txn|utr|rrn)(?:\\s*(?:no|id|#))?[\\s.:#-]*([A-Za-z0-9]*\\d[A-Za-z0-9]{5,})", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATM = Pattern.compile("\\batm\\b");
    private static final Pattern DEBIT = Pattern.compile("\\b(debited|spent|paid|purchase|charged|sent|withdrawn|transferred|used)\\b");
    private static final Pattern CREDIT = Pattern.compile("\\b(credited|received|deposited)\\b");
    // A bill's payment received, and a bill (a statement) falling due on a date: "due by 05-01-27", "due date 05-Jan-2027".
    private static final Pattern BILL_PAID = Pattern.compile("\\bpayment\\b.*\\b(received|credited)\\b.*\\b(card|bill)\\b");
    private static final Pattern BILL_DUE = Pattern.compile("\\b(statement|bill)\\b.*\\bdue\\b|\\bdue\\b.*\\b(statement|bill)\\b");
    private static final Pattern DUE_DATE = Pattern.compile(
            "\\bdue(?:\\s+(?:on|by|date))*[\\s:-]*(\\d{1,2})[-/. ]([A-Za-z]{3,9}|\\d{1,2})[-/. ,]+(\\d{2,4})\\b", Pattern.CASE_INSENSITIVE);
    // One-time passwords, reminders and requests describe no transaction that happened.
    private static final Pattern NO_TRANSACTION = Pattern.compile("\\botp\\b|one time password|will be|is due|due on|due by|requested");

    private final Context context;
    private final DatabaseManager databaseManager;
    private SetupDataBase setupDataBase;
    private ResponseListener responseListener;
    private final Map<String, List<Template>> templatesByType = new HashMap<>();

    public ParseSMS(Context context) {
        this.context = context;
        databaseManager = DatabaseManager.getDataBaseManager(context);
    }

    public ParseSMS(Context context, SetupDataBase setupDataBase, ResponseListener responseListener) {
        this(context);
        this.setupDataBase = setupDataBase;
        this.responseListener = responseListener;
    }

    /**
     * Without a rescan, parses the staged messages not parsed yet. A rescan first stages the inbox
     * messages of the last days days (0: all) and parses every staged message of that period again,
     * reporting its progress in "rescan_sms_progress". With fetchMerchants the merchants left in Misc
     * then go to the merchant service, which categorises them and answers responseListener (3).
     */
    public void initiateParsing(boolean isFirstLaunch, boolean fetchMerchants, boolean isRescan, int days) {
        long now = System.currentTimeMillis();
        parse(days > 0 ? now - days * DAY_MILLIS : 0L, now, isRescan);
        if (fetchMerchants) {
            new GetMerchant(context, responseListener, isFirstLaunch)
                    .prepareApiRequest(databaseManager.getMiscMerChantList(), "ParseSMS");
        }
    }

    /** Parses a message that AppNotificationListener (a bank app's notification) or SmsReceiver (an incoming SMS) staged. */
    public void processAppNotification(TempSms tempSms) {
        final int id = tempSms.getId();
        NOTIFICATION_WORKER.execute(() -> {
            try {
                if (!Utils.isUserAuthorised(context)) return;
                QueryBuilder<TempSms, Integer> builder = stagedQuery();
                builder.where().eq("id", id);
                if (parseRows(builder.queryRaw().getResults(), false) > 0) {
                    databaseManager.refreshGraphTable();
                    Utils.sendWidgetBroadcast(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /** Parses the staged messages timed from from to to; returns how many entries were stored. */
    int parse(long from, long to, boolean isRescan) {
        if (!Utils.isUserAuthorised(context)) return 0;
        try {
            if (isRescan) stageInbox(from, to);
            QueryBuilder<TempSms, Integer> builder = stagedQuery();
            Where<TempSms, Integer> where = builder.where();
            where.between("timeInMillis", from, to);
            if (!isRescan) where.and().eq("isSmsParsed", false);
            return parseRows(builder.queryRaw().getResults(), isRescan);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private QueryBuilder<TempSms, Integer> stagedQuery() {
        QueryBuilder<TempSms, Integer> builder = databaseManager.getDatabaseHelper().getTempSmsDao().queryBuilder();
        builder.selectRaw("id", "sender", "body", "timeInMillis");
        builder.orderBy("timeInMillis", true);
        return builder;
    }

    /** Rows are id, sender, body, time. Marks them parsed; the matched ones as acted upon. */
    private int parseRows(List<String[]> rows, boolean reportProgress) throws Exception {
        ArrayList<Integer> matched = new ArrayList<>();
        ArrayList<Integer> unmatched = new ArrayList<>();
        int stored = 0, reported = -1;
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            int outcome = parseMessage(Integer.parseInt(row[0]), nz(row[1]), nz(row[2]), Long.parseLong(row[3]));
            (outcome < 0 ? unmatched : matched).add(Integer.parseInt(row[0]));
            if (outcome > 0) stored++;
            int percent = (i + 1) * 100 / rows.size();
            if (reportProgress && percent != reported) {
                reported = percent;
                DataHolder.getInstance().getPreferences(context).edit()
                        .putString("rescan_sms_progress", String.valueOf(percent)).apply();
            }
        }
        markParsed(matched, true);
        markParsed(unmatched, false);
        if (stored > 0) categorise();
        return stored;
    }

    // Applies the known merchant categories to the new entries, which start in Misc.
    private void categorise() {
        try {
            List<MerchantMapping> mappings = databaseManager.getDatabaseHelper().getMerchantMappingDao().queryForAll();
            if (mappings.isEmpty()) return;
            (setupDataBase != null ? setupDataBase : new SetupDataBase(context))
                    .updateCategoryInTransactionTableExact(new ArrayList<>(mappings));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // In slices, so the id list stays within SQLite's limit on query variables.
    private void markParsed(ArrayList<Integer> ids, boolean actedUpon) {
        for (int start = 0; start < ids.size(); start += 500) {
            databaseManager.updateTempSmsTable(new ArrayList<>(ids.subList(start, Math.min(ids.size(), start + 500))), actedUpon);
        }
    }

    /** 1 when an entry was stored, 0 when DatabaseManager already holds it, -1 when nothing matched. */
    private int parseMessage(int smsId, String sender, String body, long time) {
        String lower = body.toLowerCase(Locale.US);
        String kind = kindOf(lower);
        if (kind == null || !kind.equals("BILL") && NO_TRANSACTION.matcher(lower).find()) return -1;
        Template template = null;
        String templateType = null;
        for (String type : TEMPLATE_TYPES.get(kind)) {
            template = templateFor(sender, type);
            if (template != null) {
                templateType = type;
                break;
            }
        }
        if (template == null) return -1;

        float amount = -1f, balance = -999f;
        String currency = "";
        Matcher m = AMOUNT.matcher(body);
        while (m.find()) {
            float value = parseNumber(m.group(2));
            if (BEFORE_BALANCE.matcher(lower.substring(Math.max(0, m.start() - 25), m.start())).find()) {
                if (balance == -999f) balance = value;
            } else if (amount < 0f) {
                amount = value;
                currency = Utils.getCanonicalCurrencyCode(context, m.group(1));
            }
        }
        if (amount <= 0f) return -1;
        String account = "";
        m = ACCOUNT.matcher(body);
        if (m.find()) {
            account = m.group(1);
        }
        String merchant = "";
        m = MERCHANT.matcher(body);
        while (m.find()) {
            if (NOT_MERCHANT.matcher(m.group(1)).find()) continue;
            merchant = m.group(1).trim().toUpperCase(Locale.US);
            break;
        }
        m = REFERENCE.matcher(body);
        String reference = m.find() ? m.group(1) : "";

        String bank = template.getBankName();
        recordAccount(template, bank, account, balance, time, currency);
        String note = merchant.isEmpty() ? bank : merchant;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int month = calendar.get(Calendar.MONTH), year = calendar.get(Calendar.YEAR);
        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
        String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(calendar.getTime());
        float neutralAmount = Utils.getUpdatedAmount(context, amount, currency);
        int templateId = template.getTemplateID();
        boolean filterOut = Utils.isAccountFilteredOut(context, bank, account, "");
        String hops = "PS:" + templateType;
        int[] custom = Utils.getUpdatedMonthYear(context, time, month, year);
        // Entries older than a day count as seen, as createTransactionEntry does.
        boolean seen = time < System.currentTimeMillis() - DAY_MILLIS;

        if (kind.equals("BILL")) return storeBill(template, templateType, smsId, body, time, amount, currency, account, date, filterOut);
        if (kind.equals("BILL ACK")) return markBillPaid(template, smsId, body, time, amount, currency, neutralAmount, account);
        if (kind.equals("EXPENSE")) {
            Transaction transaction = databaseManager.createTransactionEntry(note, date, bank, account, "Misc", time,
                    currency, time, day, amount, month, year, templateId, templateType, body, "", reference, "", "",
                    balance, neutralAmount, false, smsId, filterOut);
            transaction.setSource(SOURCE);
            transaction.setHops(hops);
            // Given the new entry, a match with a wallet expense stores it linked to that one.
            if (databaseManager.isTransactionExistInTable(context, time, amount, currency, note, bank, account, body,
                    templateType, reference, templateId, transaction, balance, false)) {
                return 0;
            }
            int id = databaseManager.insertDataIntoTransactionTable(transaction);
            // A new expense gets its instant alert (MyNotifications posts those of the last 30 minutes); GetMerchant refreshes it once categorised.
            if (id > 0 && id == transaction.getId() && Utils.isInstaAlertEnabled(context)) {
                new MyNotifications().sendTransactionNotification(Utils.formatInstantNotificationTitle(context, currency, amount, note),
                        Utils.formatDisplayAccount(bank, account), id, transaction.getCategory(), "EXPENSE", time, false, context);
            }
            if (id > 0 && id == transaction.getId()) {
                Utils.budgetAlert(context, databaseManager, true, time, transaction.getCategory(),
                        transaction.getCustomMonth(), transaction.getCustomYear());
            }
            return id > 0 ? 1 : 0;
        }
        if (kind.equals("ATMWDL")) {
            if (databaseManager.isCashInFLowExistInTable(time, amount, body, bank, account, reference, balance, templateId)) {
                return 0;
            }
            CashInFlow cash = new CashInFlow();
            cash.setType("ATMWDL");
            cash.setAtmRef(reference);
            cash.setMoreInfo(body);
            cash.setBankName(bank);
            cash.setAccount(account);
            cash.setAmount(amount);
            cash.setCurrencyNeutralAmount(neutralAmount);
            cash.setCurrency(currency);
            cash.setTimeInMillis(time);
            cash.setSmsTimeStamp(time);
            cash.setDate(date);
            cash.setDay(day);
            cash.setMonth(month);
            cash.setYear(year);
            cash.setCustomMonth(custom[0]);
            cash.setCustomYear(custom[1]);
            cash.setTemplateId(templateId);
            cash.setSmsId(smsId);
            cash.setWalletbalance(balance);
            cash.setFilterOut(filterOut);
            cash.setSource(SOURCE);
            cash.setHops(hops);
            cash.setIsSeenByUser(seen);
            databaseManager.insertDataIntoCashInFlowTable(cash);
            return 1;
        }
        Transfers transfer = new Transfers();
        boolean income = kind.equals("INCOME");
        transfer.setType(income ? templateType : "TRANSFER");
        transfer.setCategory(income && templateType.equals("INCOME") ? "INCOME" : "TRANSFER");
        transfer.setNote(note);
        transfer.setMerchantDetails(body);
        transfer.setTrxn_id(reference);
        transfer.setAccount(account);
        transfer.setBankName(bank);
        transfer.setAmount(amount);
        transfer.setCurrencyNeutralAmount(neutralAmount);
        transfer.setCurrency(currency);
        transfer.setTimeInMillis(time);
        transfer.setSmsTimeStamp(time);
        transfer.setDate(date);
        transfer.setDay(day);
        transfer.setMonth(month);
        transfer.setYear(year);
        transfer.setCustomMonth(custom[0]);
        transfer.setCustomYear(custom[1]);
        transfer.setTemplateId(templateId);
        transfer.setSmsId(smsId);
        transfer.setWalletbalance(balance);
        transfer.setFilterOut(filterOut);
        transfer.setSource(SOURCE);
        transfer.setHops(hops);
        transfer.setIsSeenByUser(seen);
        // A transfer acknowledgement is first merged with the transfer or expense it confirms.
        if (templateType.equals("TRANSFER ACK") && databaseManager.insertTransferAck(transfer, false)) return 1;
        if (databaseManager.isTransferExistInTable(time, amount, note, bank, account, body, templateId, reference, balance)) {
            return 0;
        }
        databaseManager.insertDataIntoTransferTable(transfer);
        return 1;
    }

    /**
     * A bill due becomes a Bills row of the biller (the template's bank) and account, unless it is stored already or a
     * bill of that account falls due after this one was sent. It supersedes the open bills of that account due before
     * (without an account: last month's bill of the biller, whose account it takes), and bills left unpaid a month past
     * their due date are auto-cancelled.
     */
    private int storeBill(Template template, String type, int smsId, String body, long time, float amount, String currency,
                          String account, String date, boolean filterOut) {
        Matcher due = DUE_DATE.matcher(body);
        if (!due.find()) return -1;
        long dueTime = Utils.convertDateToMillis(context, due.group(2), due.group(1), due.group(3), null, null, null,
                template.getTemplateID());
        String biller = template.getBankName().toUpperCase(Locale.US);
        String accountType = nz(template.getAccountType()).toUpperCase(Locale.US);
        if (databaseManager.isBillExistInTable(databaseManager, biller, dueTime, amount, type, account, false)) return 0;
        if (account.isEmpty()) {
            account = databaseManager.updateStatusToAutoCancelIfBillTransactionExist(biller, dueTime, amount, accountType, true, account);
        } else {
            databaseManager.updateStatusToAutoCancelIfBillTransactionExist(biller, account, time, accountType);
        }
        if (databaseManager.futureBillExist(biller, account, time) != -1) return 0;
        Bills bill = new Bills();
        bill.setBillerName(biller);
        bill.setAccount(account);
        bill.setAccountType(accountType);
        bill.setAmountDue(amount);
        bill.setCurrency(currency);
        bill.setBillDueTimeInMillis(dueTime);
        bill.setBillGenerateTimeInMillis(time);
        bill.setDate(date);
        bill.setBillReference(body);
        bill.setTemplateIdBill(template.getTemplateID());
        bill.setType(type);
        bill.setSmsId(smsId);
        bill.setSource(SOURCE);
        bill.setHops("PS:" + type);
        bill.setFilterOut(filterOut);
        databaseManager.insertDataInToBillsTable(bill);
        databaseManager.updateStatusToAutoCancelOfOldBill();
        String content = (accountType.isEmpty() ? "Bill" : template.getAccountType() + " bill") + " of " + Utils.getCurrencySymbol(currency)
                + Utils.getAmountFormatted(context, amount, currency) + " is due on " + new SimpleDateFormat("d MMM", Locale.getDefault()).format(dueTime);
        new MyNotifications().sendNewBillNotification(content, biller, (int) ((dueTime - time) / DAY_MILLIS), bill.getId(), smsId, time,
                accountType, context);
        return 1;
    }

    /** A bill's payment marks the open bill of its account (else of a biller it names, or of its amount) paid, once. */
    private int markBillPaid(Template template, int smsId, String body, long time, float amount, String currency, float neutralAmount,
                             String account) {
        String bank = template.getBankName();
        int templateId = template.getTemplateID();
        if (databaseManager.isBillAckEntryExisting(bank, account, currency, amount, templateId, time, neutralAmount,
                nz(template.getAccountType()))) {
            return 0;
        }
        databaseManager.updateBillPaidForMerchantName(databaseManager, body, amount, currency, account, templateId, body, time, -1, false,
                templateId, "");
        Bills paid = null;
        try {
            paid = databaseManager.getDatabaseHelper().getBillDao().queryBuilder().where().eq("template_id_bill_paid", templateId)
                    .and().eq("bill_paid_time_in_millis", time).queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (paid == null) return 0;
        new MyNotifications().sendBillPaidNotification("Payment of " + Utils.getCurrencySymbol(currency)
                + Utils.getAmountFormatted(context, amount, currency) + " received", bank, paid.getBillerName(), paid.getId(), smsId, time, context);
        return 1;
    }

    // The account a message names gets a row of its template's type; a balance it gives (newer than the row's) updates it.
    private void recordAccount(Template template, String bank, String account, float balance, long time, String currency) {
        if (databaseManager.isAccountExistInAccountTable(bank, account)) {
            if (balance != -999f) databaseManager.updateAccountBalance(bank, account, balance, time);
            return;
        }
        Accounts row = new Accounts();
        row.setBankName(bank);
        row.setAccount(account);
        row.setAccountType(nz(template.getAccountType()).isEmpty() ? "BANK ACCOUNT" : template.getAccountType());
        row.setBalanceAmount(balance);
        row.setLastUpdateDate(balance == -999f ? 0 : time);
        row.setCurrency(currency);
        row.setIsAutoUpdateBalance(true);
        databaseManager.insertDataIntoAccountTable(row);
    }

    /**
     * BILL ACK for a bill's payment, BILL for a bill due, else ATMWDL, EXPENSE, TRANSFER or INCOME by the words the
     * message uses first; null for none.
     */
    private static String kindOf(String lower) {
        if (BILL_PAID.matcher(lower).find()) return "BILL ACK";
        if (BILL_DUE.matcher(lower).find() && !DEBIT.matcher(lower).find() && !CREDIT.matcher(lower).find()) return "BILL";
        if (ATM.matcher(lower).find() && (lower.contains("withdr") || lower.contains("cash"))) return "ATMWDL";
        Matcher debit = DEBIT.matcher(lower), credit = CREDIT.matcher(lower);
        boolean isDebit = debit.find(), isCredit = credit.find();
        if (!isDebit && !isCredit) return null;
        if (isDebit && (!isCredit || debit.start() < credit.start())) {
            return lower.matches("(?s).*\\b(transfer|neft|imps|rtgs)\\b.*") ? "TRANSFER" : "EXPENSE";
        }
        return "INCOME";
    }

    /** The first template of this type whose bank name appears in the sender id. */
    private Template templateFor(String sender, String type) {
        List<Template> templates = templatesByType.get(type);
        if (templates == null) {
            templates = new ArrayList<>();
            try {
                templates = databaseManager.getDatabaseHelper().getTemplateDao().queryBuilder()
                        .where().eq("template_type", type).query();
            } catch (Exception e) {
                e.printStackTrace();
            }
            templatesByType.put(type, templates);
        }
        String senderKey = sender.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        for (Template template : templates) {
            String bankKey = nz(template.getBankName()).toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
            if (!bankKey.isEmpty() && !senderKey.isEmpty() && (senderKey.contains(bankKey) || bankKey.contains(senderKey))) {
                return template;
            }
        }
        return null;
    }

    /** Copies inbox messages timed from from to to into TempSms, leaving out those staged before. */
    private void stageInbox(long from, long to) {
        if (!Utils.hasPermission(context, Manifest.permission.READ_SMS)) return;
        Set<String> staged = new HashSet<>();
        try {
            QueryBuilder<TempSms, Integer> builder = databaseManager.getDatabaseHelper().getTempSmsDao().queryBuilder();
            builder.selectRaw("messageId");
            for (String[] row : builder.queryRaw().getResults()) staged.add(row[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<TempSms> messages = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[]{"_id", "address", "body", "date"}, "date >= ? AND date <= ?",
                new String[]{String.valueOf(from), String.valueOf(to)}, "date ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(0);
                TempSms tempSms = staged.contains(id) ? null : toStage(context, cursor.getString(1), cursor.getString(2), cursor.getLong(3));
                if (tempSms == null) continue;
                tempSms.setMessageId(Integer.parseInt(id));
                messages.add(tempSms);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!messages.isEmpty()) databaseManager.insertDataIntoTempSmsTable(messages);
    }

    /** An SMS from address as it is staged, or null when the sender is a person's number, not a bank or service. */
    static TempSms toStage(Context context, String address, String body, long time) {
        String sender = nz(address).toUpperCase(Locale.US).replace("'", "").replace("`", "").trim();
        if (sender.startsWith("+")) sender = sender.substring(1);
        // "AD-HDFCBK" is stored as "HDFCBK".
        if (sender.split("-")[0].length() == 2 && sender.indexOf('-') == 2) sender = sender.substring(3);
        if (!Utils.isValidSender(sender, context)) return null;
        TempSms tempSms = new TempSms();
        tempSms.setSender(sender);
        tempSms.setBody(nz(body).replace("'", "").replace("`", "").replace("\f", "\n"));
        tempSms.setTimeInMillis(time);
        tempSms.setIsSentToServer(false);
        return tempSms;
    }

    private static float parseNumber(String text) {
        try {
            return Float.parseFloat(text.replace(",", ""));
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
