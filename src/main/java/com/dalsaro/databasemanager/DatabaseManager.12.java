package com.dalsaro.databasemanager;
import android.content.Context;

import androidx.constraintlayout.core.parser.a_2;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.databasemodel.Template;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.ExpenseReportQueryHelper;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.ReportCategoryExclusionRepository;
import com.dalsaro.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DatabaseManager {

	private DatabaseHelper databaseHelper;
	private Context context;

	//this method will be used to get the account type information
	public String getTemplateTypeForAccount(String bankName, String accountNumber) {
		Template template = null;
		int templateId = 0;
		QueryBuilder<Transaction, Integer> builder = a_2.d(this);
		try {
			builder.where().eq("bank_name",bankName).and().eq("account",accountNumber);
			// Tables are searched in order: transactions, then transfers, then cash inflows. The
			// first table holding any row for this bank and account decides the template id, even
			// when that id is 0, and the later tables are then skipped.
			if(builder.countOf() > 0) {
				templateId = builder.queryForFirst().getTemplateId();
			}
			else {
				QueryBuilder<Transfers, Integer> transfersBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
				transfersBuilder.where().eq("bank_name", bankName).and().eq("account", accountNumber);
				if (transfersBuilder.countOf() > 0) {
					templateId = transfersBuilder.queryForFirst().getTemplateId();
				} else {
					QueryBuilder<CashInFlow, Integer> cashInFlowBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
					cashInFlowBuilder.where().eq("bank_name", bankName).and().eq("account", accountNumber);
					if (cashInFlowBuilder.countOf() > 0)
						templateId = cashInFlowBuilder.queryForFirst().getTemplateId();
				}
			}
			if(templateId > 0) {
				QueryBuilder<Template, Integer> queryBuilder = getDatabaseHelper().getTemplateDao().queryBuilder();
				queryBuilder.where().eq("template_id", templateId);
				// A missing template id, or one stored more than once, gives "" just like a failed
				// lookup.
				if(queryBuilder.countOf() == 1) {
					template = queryBuilder.queryForFirst();
					return template.getAccountType();
				}
			}

		}catch (Exception e){
			e.printStackTrace();
		}
		return "";
	}


	public int getTotalMonthCount() {
		Calendar currentCal = Calendar.getInstance();
		long currentTime = currentCal.getTimeInMillis();
		// If the lookup throws, this stays at the current time, the difference is 0 and the result
		// becomes 5.
		long earlierTime = currentTime;
		try {
			//check when was the oldest expense data created on the device and compare it with today
			earlierTime = getMinTimeInMillisFromDB();
		}catch (Exception e){

		}
		Calendar earlierCal = Calendar.getInstance();
		earlierCal.setTimeInMillis(earlierTime);
		// Calendar months are zero-based, but only the difference matters. Example: current month
		// 2 and earliest month 10 of the previous year give 12 + 2 - 10 = 4, which is then raised
		// to 5. Days within the month are ignored.
		int monthDiff = (currentCal.get(Calendar.YEAR) - earlierCal.get(Calendar.YEAR)) * 12 +
				currentCal.get(Calendar.MONTH) - earlierCal.get(Calendar.MONTH);
		if(monthDiff < 5) {
			monthDiff = 5;		//default to 5 if the actual month count is less than 5
		}
		return monthDiff;
	}


	public Transaction getTransaction(Context context, int id)
	{
		QueryBuilder<Transaction, Integer> queryBuilder = a_2.d(this);
		Where whereTransaction = queryBuilder.where();
		try {
			whereTransaction.eq("id", id);
			if (queryBuilder.countOf() > 0) {
				return queryBuilder.queryForFirst();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null both when no row has this id and when the query fails.
		return null;
	}

	/**
	 * Gets transaction type from database based on merchant name passed as input
	 *
	 * @param merchantName
	 * @param source
	 * @return transaction type, or an empty string if none matches
	 */
	public String getTransactionType(String merchantName, String source) {
		Dao<TransactionType, Integer> transactionTypeDao = databaseHelper
				.getTransactionTypesDao();
		QueryBuilder<TransactionType, Integer> queryBuilder = transactionTypeDao
				.queryBuilder();
		try {
			ArrayList<String> listSourceTypeExpense = new ArrayList<>(Arrays.asList("EXPENSE", "WALLET EXPENSE", "TRANSFER", "Credit Card Payment", "WALLET RECHARGE"));
			ArrayList<String> listSourceTypeIncome = new ArrayList<>(Arrays.asList("WALLET TRANSFER IN", "INCOME", "CASHBACK", "REFUND"));
			String queryString = "";
			String rawTransactionType = "";
			merchantName = merchantName.toUpperCase();
			boolean isGenericName = Utils.isMerchantGenericName(merchantName);
			if (listSourceTypeExpense.contains(source)) {
				// A row matches when its note occurs anywhere inside the upper-cased merchant
				// name, and only rows of the five expense-side source types are searched.
				queryString = "SELECT note,type,is_user_defined FROM TRANSACTION_TYPE_DB WHERE ? LIKE '%'||note||'%' and (source_type=\"EXPENSE\" or source_type=\"WALLET EXPENSE\" or source_type=\"TRANSFER\" or source_type=\"Credit Card Payment\" or source_type=\"WALLET RECHARGE\")";

				GenericRawResults<String[]> transactionTypeResult;
				try {
					transactionTypeResult = getDatabaseHelper().getTransactionTypesDao().queryRaw(queryString, merchantName);
				}catch (Exception e){
					return "";
				}
				boolean isExpensePresent = false;

				// Rows arrive as note, type, is_user_defined. An exact user-defined match returns
				// at once. Otherwise any matching EXPENSE row makes the result "EXPENSE"; failing
				// that, the last other type seen is returned. For a generic merchant name only the
				// exact user-defined match counts, so anything else gives "".
				for (String[] result : transactionTypeResult) {
					//an exact user-defined match wins over partial matches
					if(result[0].equalsIgnoreCase(merchantName) && result[2].equalsIgnoreCase("1")) {
						return result[1];
					}
					if (!isGenericName) {
						if (result[1].equalsIgnoreCase("EXPENSE")) {
							isExpensePresent = true;
						} else {
							rawTransactionType = result[1];
						}
					}
				}
				if (isExpensePresent) {
					return "EXPENSE";
				}

				return rawTransactionType;
			}
			else if (listSourceTypeIncome.contains(source)) {
				queryString = "SELECT note,type,is_user_defined FROM TRANSACTION_TYPE_DB WHERE ? LIKE '%'||note||'%' and (source_type=\"WALLET TRANSFER IN\" or source_type=\"INCOME\" or source_type=\"CASHBACK\" or source_type=\"REFUND\")";

				GenericRawResults<String[]> transactionTypeResult;
				transactionTypeResult = getDatabaseHelper().getTransactionTypesDao().queryRaw(
						queryString, merchantName);
				boolean isWalletTransferPresent = false;

				for (String[] result : transactionTypeResult) {
					//an exact user-defined match wins over partial matches
					if(result[0].equalsIgnoreCase(merchantName) && result[2].equalsIgnoreCase("1")) {
						return result[1];
					}
					if (!isGenericName) {
						if (result[1].equalsIgnoreCase("WALLET TRANSFER IN")) {
							isWalletTransferPresent = true;
						} else {
							rawTransactionType = result[1];
						}
					}
				}
				if (isWalletTransferPresent) {
					rawTransactionType = "WALLET TRANSFER IN";
				}

				return rawTransactionType;
			}
			// A source outside both lists always gives "", as does a null merchant name, which
			// fails in the upper-casing and lands in the outer catch.
			return "";
		} catch (Exception e) {
			return "";
		}
	}


	public List<TransactionType> getUserDefinedTransactionTypeList() {
		QueryBuilder<TransactionType, Integer> queryBuilder = databaseHelper
				.getTransactionTypesDao().queryBuilder();
		Where<TransactionType, Integer> whereTransaction = queryBuilder.where();
		try {
			whereTransaction.eq("is_user_defined",true);
			if(queryBuilder.countOf() > 0)
				return queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
			// Reporting is skipped when this manager has no context; the failure is then only
			// printed.
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				a_2.x(e,new StringBuilder("EXCEPTION 117: "),updateServerFlags);
			}
		}
		// Null, not an empty list, comes back when there are no user-defined types or the query
		// fails.
		return null;
	}


	public boolean hasEmailAutomationData() {
		// Tables are checked in turn and the first hit returns true; any query error reads as no
		// data.
		try {
			//sources 8 and 9 are the email automation sources
			if (databaseHelper.getTransactionDao().queryBuilder()
					.where().in("source", 8, 9).countOf() > 0) {
				return true;
			}
			if (databaseHelper.getTransfersDao().queryBuilder()
					.where().in("source", 8, 9).countOf() > 0) {
				return true;
			}
			return databaseHelper.getCashInFlowDao().queryBuilder()
					.where().in("source", 8, 9).countOf() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean hasHistoricalBudgetSpendingBefore(Context context, long beforeTimeInMillis,
			String budgetCategory) {
		QueryBuilder<Transaction, Integer> transactionQueryBuilder =
				a_2.d(this);
		Where<Transaction, Integer> where = transactionQueryBuilder.where();
		// When the preference is false, rows whose bank name is "Cash" are left out of the check.
		String bankNameFilter = DataHolder.getInstance().getPreferences(context)
				.getBoolean("prefExcludeCIHFromReports", false) ?
				"" : "Cash";
		List<String> ownerIds = getBudgetOwnerIdsForExpenseFilter(context);
		try {
			// Spending in an excluded category never counts, so an excluded budget category
			// answers false without querying.
			if (budgetCategory != null && !budgetCategory.isEmpty()
					&& ReportCategoryExclusionRepository.isCategoryExcluded(
					context, budgetCategory)) {
				return false;
			}
			// With no category given, spending in every category counts, narrowed by the exclusion
			// clause when one is returned. Only rows strictly before the cutoff time are counted
			// in every branch.
			if (budgetCategory == null || budgetCategory.isEmpty()) {
				Where<Transaction, Integer> exclusionWhere = ExpenseReportQueryHelper
						.addCategoryExclusionWhere(context, where);
				if (exclusionWhere != null) {
					where.and(
							where.ne("bank_name", bankNameFilter),
							where.eq("is_cancelled", false),
							where.eq("fo", false),
							where.eq("reim", 0),
							where.in("owner_id", ownerIds),
							where.lt("time_in_millis", beforeTimeInMillis),
							exclusionWhere
					);
					return transactionQueryBuilder.countOf() > 0;
				}
				where.and(
						where.ne("bank_name", bankNameFilter),
						where.eq("is_cancelled", false),
						where.eq("fo", false),
						where.eq("reim", 0),
						where.in("owner_id", ownerIds),
						where.lt("time_in_millis", beforeTimeInMillis)
				);
				return transactionQueryBuilder.countOf() > 0;
			} else {
				where.and(
						where.ne("bank_name", bankNameFilter),
						where.eq("is_cancelled", false),
						where.eq("fo", false),
						where.eq("reim", 0),
						where.eq("category", budgetCategory),
						where.in("owner_id", ownerIds),
						where.lt("time_in_millis", beforeTimeInMillis)
				);
				return transactionQueryBuilder.countOf() > 0;
			}
		} catch (SQLException e) {
			UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
			a_2.x(e, new StringBuilder("EXCEPTION histBudgetBefore: "), updateServerFlags);
			return false;
		}
	}

	public boolean hasSyncedAccounts() {
		QueryBuilder<Accounts, Integer> queryBuilder = getDatabaseHelper()
				.getAccountsDao().queryBuilder();
		try {
			// Rows whose pd is NULL do not satisfy a SQL not-equal test, so only accounts with a
			// non-empty pd count.
			queryBuilder.where().ne("pd","");
			if(queryBuilder.countOf() > 0)
				return true;
		} catch (Exception e){}
		return false;
	}

	/**
	 * Backup rows are stored as they are: no FASTAG naming and no initial-balance transaction. The
	 * result is -1 if the insert fails.
	 */
	public int inserrtDataIntoAccountTableFromBackup(Accounts accounts) {
		int accountId = -1;
		try {
			databaseHelper.getAccountsDao().create(accounts);
			accountId = accounts.getId();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return accountId;
	}

	public void insertDataInToBillsTable(Bills bills) {
		// Metadata is marked consumed only after a successful insert, so on failure it stays
		// pending.
		boolean hasProtectedMetadata = applyRawAutomationMetadata(bills);
		try {
			getDatabaseHelper().getBillDao().create(bills);
			markRawAutomationMetadataConsumed(hasProtectedMetadata);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				a_2.x(e,new StringBuilder("EXCEPTION 151: "),updateServerFlags);
			}
		}
	}

	/*
	add an entry to the cash in flow table with the given type
	 */
	public void insertDataInToCashInFlowTable(int amount, String tags, String defaultType, Calendar cal, String bank_name) {
		int date = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		// The short weekday name is upper-cased in the default locale, e.g. "Mon" becomes "MON" in
		// English.
		String day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
		String currency = Utils.getConfiguredCurrency(context);
		CashInFlow cashInFlow = new CashInFlow();
		cashInFlow.setAmount(amount);
		cashInFlow.setCurrencyNeutralAmount(amount);
		cashInFlow.setAtmRef(tags);
		cashInFlow.setMonth(month);
		cashInFlow.setYear(year);
		String profile = DataHolder.getInstance().getPreferences(context).getString("selected_profile", "All Accounts");
		if(profile != null && profile.equalsIgnoreCase("Business")) {
			cashInFlow.setMoreInfo("#business ");
		}
		// Tags are taken from the more-info text, so this must follow the "#business " step above.
		cashInFlow.setTags(Utils.extractTagsCsv(cashInFlow.getMoreInfo()));
		int[] monthYear = Utils.getUpdatedMonthYear(context, cal.getTimeInMillis(), month, year);
		cashInFlow.setCustomMonth(monthYear[0]);
		cashInFlow.setCustomYear(monthYear[1]);
		cashInFlow.setDate(date + "-" + Utils.getMonth(month) + "-" + year);
		cashInFlow.setTimeInMillis(cal.getTimeInMillis());
		cashInFlow.setBankName(bank_name);
		cashInFlow.setAccount("");
		cashInFlow.setType(defaultType);
		cashInFlow.setCurrency(Utils.getCanonicalCurrencyCode(context, currency));
		cashInFlow.setDay(day);
		//negative amounts are marked as already seen by the user
		if(amount < 0) {
			cashInFlow.setIsSeenByUser(true);
		}
		cashInFlow.setCity(DataHolder.getInstance().getPreferences(context).getString("subAdminArea",""));
		// Going through the object insert applies the same duplicate check and metadata handling
		// as every other cash-inflow insert.
		DatabaseManager.getDataBaseManager(context).insertDataIntoCashInFlowTable(cashInFlow );
	}

	public int insertDataIntoAccountTable(Accounts accounts) {
		int accountId = -1;
		try {
			// The FASTAG name is given only when the display name is an empty string; a null name
			// is left unchanged.
			if(accounts.getDisplayName() != null && accounts.getDisplayName().isEmpty() && accounts.getAccountType().equalsIgnoreCase("FASTAG")){
				accounts.setDisplayName("FASTAG");
			}
			databaseHelper.getAccountsDao().create(accounts);
			// The initial-balance transaction is written after the account is created so that it
			// can refer to the stored account. It is only written for manual accounts with a
			// non-zero balance.
			if(accounts.getIsManual()) {
				float initialAmount = accounts.getBalanceAmount();
				if (initialAmount != 0) {
					createInitialBalanceTransaction(accounts, initialAmount);
				}
			}
			accountId = accounts.getId();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return accountId;
	}

	public void insertDataIntoCashInFlowTable(CashInFlow cashInFlow) {
		boolean hasProtectedMetadata = applyRawAutomationMetadata(cashInFlow);
		try {
			// When a matching row from another automation source already exists, nothing is
			// inserted, but the metadata is still marked consumed so it is not applied again.
			CashInFlow duplicate = findCrossAutomationDuplicate(cashInFlow);
			if (duplicate != null) {
				markRawAutomationMetadataConsumed(hasProtectedMetadata);
				return;
			}
			databaseHelper.getCashInFlowDao().create(cashInFlow);
			markRawAutomationMetadataConsumed(hasProtectedMetadata);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				a_2.x(e,new StringBuilder("EXCEPTION 120: "),updateServerFlags);
			}
		}
	}

	public void insertDataIntoCategoryTable(ArrayList<Category> categories) {
		try {
			databaseHelper.getCategoryDao().create(categories);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				a_2.x(e,new StringBuilder("EXCEPTION 102: "),updateServerFlags);
			}
		}
	}

	public void insertDataIntoKhataAccountTable(ArrayList<Accounts> accounts){
		try{
			databaseHelper.getAccountsDao().create(accounts);
		} catch (SQLException e){
			e.printStackTrace();
			if(context != null){
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				a_2.x(e, new StringBuilder("EXCEPTION khata 1: "), updateServerFlags);
			}
		}
	}

	public void insertDataIntoMerchantMappingTable(ArrayList<MerchantMapping> merchantMappings) {
		try {
			databaseHelper.getMerchantMappingDao().create(merchantMappings);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				a_2.x(e,new StringBuilder("EXCEPTION 113: "),updateServerFlags);
			}
		}
	}

	public void insertDataIntoSubscriptionTable(ArrayList<Subscriptions> subscriptions) {
		try {
			databaseHelper.getSubscriptionssDao().create(subscriptions);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				a_2.x(e,new StringBuilder("EXCEPTION 75_s: "),updateServerFlags);
			}
		}
	}

	public void insertDataIntoTempSmsTable(ArrayList<TempSms> tempSms) {
		try {
			databaseHelper.getTempSmsDao().create(tempSms);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				a_2.x(e,new StringBuilder("EXCEPTION 99: "),updateServerFlags);
			}
		}
	}

	public void insertDataIntoTemplateTable(Context context, ArrayList<Template> templates){
		getDatabaseHelper().getTemplateDao().updateBuilder();
		QueryBuilder<Template, Integer> queryBuilder = getDatabaseHelper().getTemplateDao().queryBuilder();
		try {
			for(Template template : templates){
				// where() starts a fresh clause on the reused builder each pass. Templates whose
				// id already exists are skipped, and an exception stops the loop for the remaining
				// templates.
				queryBuilder.where().eq("template_id",template.getTemplateID() );
				if(queryBuilder.countOf() == 0)
					databaseHelper.getTemplateDao().create(template);
			}
		} catch (SQLException e){
			e.printStackTrace();
			// The context parameter is used for reporting here, not the field, so this runs even
			// when the field is null.
			UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
			a_2.x(e, new StringBuilder("Exception in insertDataIntoTemplateTable\n"), updateServerFlags);
		}
	}

	public int insertDataIntoTransactionTable(Transaction transaction) {
		int transactionId = -1;
		boolean hasProtectedMetadata = applyRawAutomationMetadata(transaction);
		try {
			// For a duplicate, the id of the existing row is returned instead of inserting, so
			// callers always get a usable id except on failure (-1).
			Transaction duplicate = findCrossAutomationDuplicate(transaction);
			if (duplicate != null) {
				markRawAutomationMetadataConsumed(hasProtectedMetadata);
				transactionId = duplicate.getId();
			} else {
				databaseHelper.getTransactionDao().create(transaction);
				markRawAutomationMetadataConsumed(hasProtectedMetadata);
				transactionId = transaction.getId();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				a_2.x(e,new StringBuilder("EXCEPTION 74: "),updateServerFlags);
			}
		}
		return transactionId;
	}

	public void insertDataIntoTransactionTypeTable(TransactionType transactionType) {
		try {
			databaseHelper.getTransactionTypesDao().create(transactionType);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				a_2.x(e,new StringBuilder("EXCEPTION 118: "),updateServerFlags);
			}
		}
	}

	public void insertDataIntoTransferTable(Transfers transfers) {
		boolean hasProtectedMetadata = applyRawAutomationMetadata(transfers);
		try {
			// The amount is normalised before the duplicate check so the comparison uses the
			// stored form.
			normalizeKhataTransferAmount(transfers);
			Transfers duplicate = findCrossAutomationDuplicate(transfers);
			if (duplicate != null) {
				markRawAutomationMetadataConsumed(hasProtectedMetadata);
				return;
			}
			databaseHelper.getTransfersDao().create(transfers);
			markRawAutomationMetadataConsumed(hasProtectedMetadata);
			/*
			recalculate the balance amount for the linked khata account
			 */
			KhataManager.recalculateKhataAccountBalance(context, transfers.getKhataMapping());
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				a_2.x(e,new StringBuilder("EXCEPTION 134: "),updateServerFlags);
			}
		}
	}

	public boolean insertKhataAccount(Accounts account) {
		try {
			databaseHelper.getAccountsDao().create(account);
			// True only when the row was actually created.
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			if (context != null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				a_2.x(e, new StringBuilder("EXCEPTION khata insert: "), updateServerFlags);
			}
		}
		return false;
	}

}
