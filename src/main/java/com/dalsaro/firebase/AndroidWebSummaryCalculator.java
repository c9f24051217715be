/*
 * Builds per-month expense and income summaries from the user's own transactions, transfers and
 * cash flows, skipping any that are cancelled or filtered out. calculate makes filtering passes
 * that fill maps keyed by Period: transaction amounts per category, income from INCOME transfers
 * and Cash Transfer Income flows, and, if asked, a cash-in-hand balance that a later pass over
 * cash transactions reduces. It then drops non-positive totals and turns the remaining months,
 * oldest first, into immutable MonthlySummary objects with categories ordered largest first. Each
 * item's month comes from its custom month and year when those are valid, otherwise from its own
 * month and year.
 */
package com.dalsaro.firebase;

import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class AndroidWebSummaryCalculator {
    /**
     * Smallest net cash-in-hand balance a month needs before it becomes a Cash In Hand category;
     * for example 0.15 is dropped while 0.2 is kept.
     */
    static final float CASH_IN_HAND_MINIMUM = 0.2f;

    private AndroidWebSummaryCalculator() {
    }

    /**
     * Items dated after nowMillis are skipped, except that cash flows add to the cash-in-hand
     * balance whatever their time. Null iterables count as empty, and the result holds only months
     * with a positive category or positive income.
     */
    public static List<MonthlySummary> calculate(
            Iterable<Transaction> transactions,
            Iterable<Transfers> transfers,
            Iterable<CashInFlow> cashFlows,
            boolean includeCashInHand,
            String expectedUid,
            String expectedEmail,
            long nowMillis) {
        // LinkedHashMaps keep first-seen order, but the final order comes from the sorting further
        // down, not from these maps.
        Map<Period, Map<String, Double>> categoryTotals = new LinkedHashMap<>();
        Map<Period, Double> incomeTotals = new LinkedHashMap<>();
        Map<Period, Double> cashInHandTotals = new LinkedHashMap<>();

        for (Transaction transaction : safe(transactions)) {
            if (!isSelfOwned(transaction.getOwnerId(), expectedUid, expectedEmail)) {
                continue;
            }
            // Reimbursable expenses are left out of category totals here, though the cash-in-hand
            // pass below still counts them.
            if (transaction.isCancelled() || transaction.getReimbursable() != 0 || transaction.isFilterOut()) {
                continue;
            }
            if (transaction.getTimeInMillis() > nowMillis) {
                continue;
            }
            // Amounts are summed with their signs, so a negative transaction lowers its category
            // and can cancel it out before pruning.
            addCategory(
                    categoryTotals,
                    period(
                            transaction.getCustomMonth(),
                            transaction.getCustomYear(),
                            transaction.getMonth(),
                            transaction.getYear()),
                    transaction.getCategory(),
                    transaction.getCurrencyNeutralAmount());
        }

        for (Transfers transfer : safe(transfers)) {
            if (!isSelfOwned(transfer.getOwnerId(), expectedUid, expectedEmail)) {
                continue;
            }
            if (transfer.isCancelled() || transfer.isFilterOut()) {
                continue;
            }
            if (transfer.getTimeInMillis() > nowMillis) {
                continue;
            }
            Period period = period(
                    transfer.getCustomMonth(),
                    transfer.getCustomYear(),
                    transfer.getMonth(),
                    transfer.getYear());
            // Only transfers whose type is INCOME count, compared trimmed and ignoring case; the
            // sign is dropped, so -120 and 120 both add 120 of income.
            if (equalsType(transfer.getType(), "INCOME")) {
                addAmount(incomeTotals, period, positiveAmount(transfer.getCurrencyNeutralAmount()));
            }
        }

        for (CashInFlow cashFlow : safe(cashFlows)) {
            if (!isSelfOwned(cashFlow.getOwnerId(), expectedUid, expectedEmail)) {
                continue;
            }
            if (cashFlow.isCancelled() || cashFlow.isFilterOut()) {
                continue;
            }
            // Unknown Income flows are left out of both the cash-in-hand balance and income.
            if (equalsType(cashFlow.getType(), "Unknown Income")) {
                continue;
            }

            Period period = period(
                    cashFlow.getCustomMonth(),
                    cashFlow.getCustomYear(),
                    cashFlow.getMonth(),
                    cashFlow.getYear());
            // Adds the signed amount, so outflows reduce the month's balance.
            if (includeCashInHand) {
                addAmount(cashInHandTotals, period, cashFlow.getCurrencyNeutralAmount());
            }
            // Only Cash Transfer Income flows dated up to now count as income; other kept types
            // only affect cash in hand.
            if (cashFlow.getTimeInMillis() <= nowMillis
                    && equalsType(cashFlow.getType(), "Cash Transfer Income")) {
                addAmount(incomeTotals, period, positiveAmount(cashFlow.getCurrencyNeutralAmount()));
            }
        }

        // Second pass over the same transactions, so the iterable must be re-iterable.
        // Reimbursable ones are not skipped here, and each transaction from the Cash bank
        // subtracts its amount from that month's balance.
        if (includeCashInHand) {
            for (Transaction transaction : safe(transactions)) {
                if (!isSelfOwned(transaction.getOwnerId(), expectedUid, expectedEmail)) {
                    continue;
                }
                if (transaction.isCancelled() || transaction.isFilterOut()) {
                    continue;
                }
                if (transaction.getTimeInMillis() > nowMillis) {
                    continue;
                }
                if (equalsType(transaction.getBankName(), "Cash")) {
                    addAmount(
                            cashInHandTotals,
                            period(
                                    transaction.getCustomMonth(),
                                    transaction.getCustomYear(),
                                    transaction.getMonth(),
                                    transaction.getYear()),
                            -transaction.getCurrencyNeutralAmount());
                }
            }
            // The balance is per month and is not carried forward. Example: flows of 50 and cash
            // spending of 30 in March 2024 leave 20, which becomes a Cash In Hand category of 20
            // beside that month's other categories.
            for (Map.Entry<Period, Double> cashEntry : cashInHandTotals.entrySet()) {
                if (cashEntry.getValue() >= CASH_IN_HAND_MINIMUM) {
                    addCategory(categoryTotals, cashEntry.getKey(), "Cash In Hand", cashEntry.getValue());
                }
            }
        }

        // Pruning runs after all additions so refunds and spending net out first; a month whose
        // categories all end at zero or below leaves categoryTotals entirely.
        removeNonPositiveCategories(categoryTotals);
        removeNonPositiveAmounts(incomeTotals);

        // A month appears if it has any positive category or positive income; an income-only month
        // gets an empty category list and an expense total of 0.
        Set<Period> periods = new LinkedHashSet<>();
        periods.addAll(categoryTotals.keySet());
        periods.addAll(incomeTotals.keySet());

        List<Period> sortedPeriods = new ArrayList<>(periods);
        // Period.compareTo orders by year, then month, so the list runs oldest first.
        Collections.sort(sortedPeriods);

        List<MonthlySummary> summaries = new ArrayList<>();
        for (Period period : sortedPeriods) {
            List<CategoryTotal> categories = new ArrayList<>();
            Map<String, Double> rawCategories = categoryTotals.get(period);
            if (rawCategories != null) {
                for (Map.Entry<String, Double> entry : rawCategories.entrySet()) {
                    categories.add(new CategoryTotal(entry.getKey(), entry.getValue()));
                }
            }
            // Largest amount first; equal amounts fall back to case-insensitive name order so the
            // output order is stable.
            Collections.sort(categories, new Comparator<CategoryTotal>() {
                @Override
                public int compare(CategoryTotal left, CategoryTotal right) {
                    int amountCompare = Double.compare(right.getAmount(), left.getAmount());
                    if (amountCompare != 0) {
                        return amountCompare;
                    }
                    return String.CASE_INSENSITIVE_ORDER.compare(left.getName(), right.getName());
                }
            });

            // The expense total is the sum of the already-pruned positive categories, Cash In Hand
            // included.
            double expenseTotal = 0.0;
            for (CategoryTotal category : categories) {
                expenseTotal += category.getAmount();
            }
            summaries.add(new MonthlySummary(
                    period.year,
                    period.month,
                    expenseTotal,
                    getAmount(incomeTotals, period),
                    categories));
        }
        return summaries;
    }

    /**
     * Ignores invalid periods, blank or null categories and zero amounts. Names are trimmed and
     * merged ignoring case within a month, keeping the first spelling seen: adding 10 to "Food"
     * and then 5 to "food " gives Food = 15.
     */
    private static void addCategory(
            Map<Period, Map<String, Double>> totals,
            Period period,
            String rawCategory,
            double amount) {
        String category = trim(rawCategory);
        if (!period.isValid() || category.isEmpty() || amount == 0.0) {
            return;
        }
        Map<String, Double> monthlyCategories = totals.get(period);
        if (monthlyCategories == null) {
            monthlyCategories = new LinkedHashMap<>();
            totals.put(period, monthlyCategories);
        }

        String existingKey = findCaseInsensitiveKey(monthlyCategories, category);
        if (existingKey != null) {
            category = existingKey;
        }
        monthlyCategories.put(category, getAmount(monthlyCategories, category) + amount);
    }

    /**
     * Same guard as addCategory: invalid periods and zero amounts leave the map unchanged, so no
     * zero entries are created.
     */
    private static void addAmount(Map<Period, Double> totals, Period period, double amount) {
        if (!period.isValid() || amount == 0.0) {
            return;
        }
        totals.put(period, getAmount(totals, period) + amount);
    }

    private static void removeNonPositiveCategories(Map<Period, Map<String, Double>> totals) {
        Iterator<Map.Entry<Period, Map<String, Double>>> it = totals.entrySet().iterator();
        while (it.hasNext()) {
            Map<String, Double> category = it.next().getValue();
            removeNonPositiveAmounts(category);
            if (category.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Removes through the iterator so the map can shrink during iteration without a
     * ConcurrentModificationException; null values are removed too.
     */
    private static <T> void removeNonPositiveAmounts(Map<T, Double> totals) {
        Iterator<Map.Entry<T, Double>> it = totals.entrySet().iterator();
        while (it.hasNext()) {
            Double value = it.next().getValue();
            if (value == null || value <= 0.0) {
                it.remove();
            }
        }
    }

    /**
     * An owner id that is null or blank counts as the user's own. Otherwise it must equal the
     * trimmed uid exactly or the trimmed email ignoring case, and a blank expected value never
     * matches.
     */
    private static boolean isSelfOwned(String ownerId, String expectedUid, String expectedEmail) {
        String trimmedOwner = trim(ownerId);
        if (trimmedOwner.isEmpty()) {
            return true;
        }
        String trimmedUid = trim(expectedUid);
        String trimmedEmail = trim(expectedEmail);
        return (!trimmedUid.isEmpty() && trimmedOwner.equals(trimmedUid))
                || (!trimmedEmail.isEmpty() && trimmedOwner.equalsIgnoreCase(trimmedEmail));
    }

    /**
     * Input months run 0 to 11 and are shifted to 1 to 12. The custom pair wins when valid: custom
     * 11/2023 with 0/2024 gives 2023-12. If neither pair is valid, INVALID is returned and later
     * adds ignore it.
     */
    private static Period period(int customMonth, int customYear, int month, int year) {
        if (customMonth >= 0 && customMonth <= 11 && customYear > 0) {
            return new Period(customYear, customMonth + 1);
        }
        if (month >= 0 && month <= 11 && year > 0) {
            return new Period(year, month + 1);
        }
        return Period.INVALID;
    }

    private static boolean equalsType(String value, String expected) {
        return value != null
                && expected != null
                && value.trim().equalsIgnoreCase(expected.trim());
    }

    /**
     * Widens the float to double before taking the absolute value.
     */
    private static double positiveAmount(float value) {
        return Math.abs((double) value);
    }

    private static double getAmount(Map<Period, Double> totals, Period period) {
        Double value = totals.get(period);
        return value == null ? 0.0 : value;
    }

    private static double getAmount(Map<String, Double> totals, String key) {
        Double value = totals.get(key);
        return value == null ? 0.0 : value;
    }

    /**
     * Linear scan that lowercases with the English locale, so matching does not depend on the
     * device locale.
     */
    private static String findCaseInsensitiveKey(Map<String, Double> totals, String category) {
        String lowerCategory = category.toLowerCase(Locale.ENGLISH);
        for (String key : totals.keySet()) {
            if (key.toLowerCase(Locale.ENGLISH).equals(lowerCategory)) {
                return key;
            }
        }
        return null;
    }

    private static <T> Iterable<T> safe(Iterable<T> values) {
        return values == null ? Collections.<T>emptyList() : values;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Year plus 1-based month, used as the map key; equals and hashCode use both fields, so items
     * from the same month merge their totals.
     */
    public static final class Period implements Comparable<Period> {
        /**
         * Year 0 and month 0 fail isValid, so every add for this period does nothing.
         */
        static final Period INVALID = new Period(0, 0);

        final int year;
        final int month;

        public Period(int year, int month) {
            this.year = year;
            this.month = month;
        }

        public boolean isValid() {
            return year > 0 && month >= 1 && month <= 12;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Period)) {
                return false;
            }
            Period period = (Period) other;
            return year == period.year && month == period.month;
        }

        @Override
        public int hashCode() {
            return year * 31 + month;
        }

        @Override
        public int compareTo(Period other) {
            int yearCompare = Integer.compare(year, other.year);
            return yearCompare != 0 ? yearCompare : Integer.compare(month, other.month);
        }
    }

    public static final class MonthlySummary {
        private final int year;
        private final int month;
        private final double expenseTotal;
        private final double incomeTotal;
        private final List<CategoryTotal> categories;

        public MonthlySummary(
                int year,
                int month,
                double expenseTotal,
                double incomeTotal,
                List<CategoryTotal> categories) {
            this.year = year;
            this.month = month;
            this.expenseTotal = expenseTotal;
            this.incomeTotal = incomeTotal;
            // Copies into an unmodifiable list, so later changes to the caller's list do not reach
            // the summary.
            this.categories = Collections.unmodifiableList(new ArrayList<>(categories));
        }

        public String getDocumentId() {
            // Zero-padded year-month key with a 1-based month; for example year 2024, month 3
            // gives 2024-03.
            return String.format(Locale.ENGLISH, "%04d-%02d", year, month);
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public double getExpenseTotal() {
            return expenseTotal;
        }

        public double getIncomeTotal() {
            return incomeTotal;
        }

        public List<CategoryTotal> getCategories() {
            return categories;
        }
    }

    public static final class CategoryTotal {
        private final String name;
        private final double amount;

        public CategoryTotal(String name, double amount) {
            this.name = name;
            this.amount = amount;
        }

        public String getName() {
            return name;
        }

        public double getAmount() {
            return amount;
        }
    }
}
