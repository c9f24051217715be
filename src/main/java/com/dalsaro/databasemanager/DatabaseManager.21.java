package com.dalsaro.databasemanager;

import android.content.Context;

import androidx.constraintlayout.core.parser.a_2;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.BudgetRepository;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

/**
 * Provide common storage & retrieve methods
 *
 */
public class DatabaseManager {

	private DatabaseHelper databaseHelper = null;
	private Context context = null;

/**
 * Matches a paid transaction to one bill, marks that bill paid (status 3) and relinks the expense
 * or transfer behind the payment. It returns true only when the bills row update changes a row,
 * and false when no bill matches, when the currency is BHD on the amount-matching path, or when a
 * SQLException occurs.
 */
public boolean updateBillPaidIntoBillsTables(DatabaseManager databaseManager, String accountNameWithoutTIDAppended, String BillerName, float amount, int TIDAppended, String bankNameOfSender,
		long exTransactionTimeStamp, boolean isCreditCardBillPaidWithoutBillAvailable, int category, boolean isBillSameObject, String exTransactionType) {

	try {
		QueryBuilder<Bills, Integer> billsQueryBuilder = databaseManager.getDatabaseHelper().getBillDao().queryBuilder();
		Where<Bills, Integer> where = billsQueryBuilder.where();

		String Hops = "";
		Bills bill = null;
		// amount_due may differ by 1, or by 0.01 in high-currency format. For example, 500 matches
		// 499..501, or 499.99..500.01.
		float allowance = 1f;
		boolean isHighCurrencyFormat = Utils.isHighCurrencyValue(context);
		if(isHighCurrencyFormat){
			allowance *= 0.01f;
		}

		UpdateBuilder<Bills, Integer> updateBuilder = databaseManager.getDatabaseHelper().getBillDao().updateBuilder();

		// On this path the bill is matched by account suffix and biller with no amount check.
		if(isCreditCardBillPaidWithoutBillAvailable) {
			//scenario 1 : bill available to update
			Hops = "ACT-BL-TID:"+TIDAppended;
			where.and(where.like("Account", "%" + accountNameWithoutTIDAppended), where.eq("biller_name", BillerName),
					where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
					where.ge("bill_due_time_in_millis", exTransactionTimeStamp),
					where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
							where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))));
			// Takes the newest generated bill whose due window still covers the transaction time.
			billsQueryBuilder.orderBy("bill_generate_time_in_millis", false);
			bill = billsQueryBuilder.queryForFirst();
			if (bill != null) {
				updateBuilder.where().eq("id", bill.getId());
			} else {
				// The fallback accepts bills due up to ten days (864,000,000 ms) before the
				// transaction and takes the oldest generated first.
				billsQueryBuilder.reset();
				where.reset();
				where = billsQueryBuilder.where();
				where.and(where.like("Account", "%" + accountNameWithoutTIDAppended), where.eq("biller_name", BillerName),
						where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
						where.ge("bill_due_time_in_millis", exTransactionTimeStamp - (10 * 24 * 60 * 60 * 1000L)),
						where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
								where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))));
				billsQueryBuilder.orderBy("bill_generate_time_in_millis", true);
				bill = billsQueryBuilder.queryForFirst();
				if (bill != null) {
					updateBuilder.where().eq("id", bill.getId());
				}
			}
		}else {
			//scenario 3 : no bill paid, but exp linked
			billsQueryBuilder.reset();
			where.reset();
			where = billsQueryBuilder.where();
			// This is a ±1% band used only for credit-card bills on this path. For example, 2500
			// gives 2475..2525.
			float minimumAmount = amount * (1-0.01f);
			float maximumAmount = amount * (1+0.01f);
			float Amount99Percent = minimumAmount;
			float Amount101Percent = maximumAmount;

			//if thousands, using allowance as 1
			if(amount%1000==0){
				Amount99Percent = amount-1f;
				Amount101Percent = amount+1f;
			}
			// The BHD check returns before any query, and only on this path.
			if(Utils.getConfiguredCurrency(context).equalsIgnoreCase("BHD")){
				return false;
			}
			// A credit-card transaction never pays a CREDIT CARD, SIP, EMI or LOAN bill here.
			if(exTransactionType.equalsIgnoreCase("Credit Card")){
				where.and(where.eq("biller_name", BillerName),
						where.between("amount_due", amount-allowance, amount+allowance),
						where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
						where.ge("bill_due_time_in_millis", exTransactionTimeStamp-(10*24*60*60*1000L)),
						where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
							where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))),
						where.ne("account_type", "Credit Card".toUpperCase()),
						where.ne("account_type", "SIP"),
						where.ne("account_type", "EMI"),
						where.ne("account_type", "LOAN"));

			}else{
				where.and(where.eq("biller_name", BillerName),
						where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
						where.ge("bill_due_time_in_millis", exTransactionTimeStamp-(10*24*60*60*1000L)),
						where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
								where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))),
						where.or(
								where.and(where.ne("account_type", "Credit Card".toUpperCase()), where.between("amount_due", amount - allowance, amount + allowance)),
								where.and(where.eq("account_type", "Credit Card".toUpperCase()), where.between("amount_due", Amount99Percent, Amount101Percent))));

			}
			billsQueryBuilder.orderBy("bill_generate_time_in_millis", false);
			// When the count is zero, bill stays null and the method returns false. Exactly one
			// match is taken directly, and more than one is narrowed below.
			long total = billsQueryBuilder.countOf();
			if(total == 1){
				bill = billsQueryBuilder.queryForFirst();
				if (bill != null) {
					updateBuilder.where().eq("id", bill.getId());
				}
			}else if(total > 1){
				// narrow down to bills still due at the transaction time
				if (exTransactionType.equalsIgnoreCase("Credit Card") ){
					// The builder is reset before every new where clause; otherwise conditions and
					// ordering from the previous query would carry over.
					billsQueryBuilder.reset();
					where.reset();
					where = billsQueryBuilder.where();

					where.and(where.eq("biller_name", BillerName),
							where.between("amount_due", amount - allowance, amount + allowance),
							where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
							where.ge("bill_due_time_in_millis", exTransactionTimeStamp),
							where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
									where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))),
							where.ne("account_type", "Credit Card".toUpperCase()),
							where.ne("account_type", "SIP"),
							where.ne("account_type", "EMI"),
							where.ne("account_type", "LOAN"));
				}else {
					billsQueryBuilder.reset();
					where.reset();
					where = billsQueryBuilder.where();
					where.and(where.eq("biller_name", BillerName),
							where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
							where.ge("bill_due_time_in_millis", exTransactionTimeStamp),
							where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
									where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))),
							where.or(
									where.and(where.between("amount_due", amount - allowance, amount + allowance), where.ne("account_type", "Credit Card".toUpperCase())),
									where.and(where.between("amount_due", Amount99Percent, Amount101Percent), where.eq("account_type", "Credit Card".toUpperCase()))));
				}
				// Ordering is re-added because the reset cleared it.
				billsQueryBuilder.orderBy("bill_generate_time_in_millis", false);
				long successMatchCount = billsQueryBuilder.countOf();
				if(successMatchCount >= 1){
					bill = billsQueryBuilder.queryForFirst();
					if (bill != null) {
						updateBuilder.where().eq("id", bill.getId());
					}
				}else {
					// nothing still due, fall back to bills due within the last ten days
					billsQueryBuilder.reset();
					where.reset();
					where = billsQueryBuilder.where();
					if (exTransactionType.equalsIgnoreCase("Credit Card")) {
						where.and(where.eq("biller_name", BillerName),
								where.between("amount_due", amount - allowance, amount + allowance),
								where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
								where.ge("bill_due_time_in_millis", exTransactionTimeStamp-(10*24*60*60*1000L)),
								where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
										where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))),
								where.ne("account_type", "Credit Card".toUpperCase()),
								where.ne("account_type", "SIP"),
								where.ne("account_type", "EMI"),
								where.ne("account_type", "LOAN"));
					} else {
						where.and(where.eq("biller_name", BillerName),
								where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
								where.ge("bill_due_time_in_millis", exTransactionTimeStamp-(10*24*60*60*1000L)),
								where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
										where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))),
								where.or(
										where.and(where.between("amount_due", amount - allowance, amount + allowance), where.ne("account_type", "Credit Card".toUpperCase())),
										where.and(where.between("amount_due", Amount99Percent, Amount101Percent), where.eq("account_type", "Credit Card".toUpperCase()))));
					}
					// The ten-day fallback takes the oldest generated bill first.
					billsQueryBuilder.orderBy("bill_generate_time_in_millis", true);
					bill = billsQueryBuilder.queryForFirst();
					if (bill != null) {
						updateBuilder.where().eq("id", bill.getId());
					}
				}
			}

		}

		if(bill != null) {
			String accountType = bill.getAccountType();
			String billReference = bankNameOfSender;
			// CREDIT CARD, EMI, SIP and LOAN bills turn the linked expense into a transfer; other
			// bill types keep it as an expense.
			if(accountType.equalsIgnoreCase("Credit Card") ||
					accountType.equalsIgnoreCase("EMI")||
					accountType.equalsIgnoreCase("SIP")||
					accountType.equalsIgnoreCase("LOAN")){
				// category is passed to queryForId on the transaction table, so it holds a
				// transaction id; -1 means no linked expense.
				if(category != -1) {
					Transaction tran = getDatabaseHelper().getTransactionDao().queryForId(category);
					Hops = "CC_E_S:TIDPOS:"+category;
					if(tran != null) {
						Hops = Hops + ", EX-BL-TID:" + category;
						String oldHops = tran.getHops();
						billReference = "Paid with " + tran.getBankName() + " " + tran.getAccount() + ", " + bankNameOfSender;
						String type1 = "TRANSFER";
						if (accountType.equalsIgnoreCase("Credit Card")) {
							accountType = "Credit Card";
							type1 = "Credit Card Payment";
						}
						String billNote = bill.getBillerName() + " - " + accountType + " Payment";
						// This only changes the in-memory hops. The contains checks below
						// therefore see the new prefix plus the old hops, and the auto-move update
						// writes this combined value.
						tran.setHops("EX-EX:"+category+" BID:"+bill.getId()+", "+oldHops);
						if(tran.isMovedByUser()){
							// A user-moved expense is only renamed when its hops carry a move
							// marker and its note differs, which prevents repeat rewrites.
							if((tran.getHops().contains("TYPEMV")||tran.getHops().contains("EXMV-TR-EXAVL"))&&!tran.getNote().equalsIgnoreCase(billNote)){
								UpdateBuilder<Transaction, Integer> expenseUpadteBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
								expenseUpadteBuilder.where().eq("id", tran.getId());

								expenseUpadteBuilder
										.updateColumnValue("note", billNote)
										.updateColumnValue("merchant_details", tran.getNote()+", "+tran.getMerchantDetails())
										.updateColumnValue("is_sent_to_server", false)
										.updateColumnValue("ack_template_id", bill.getTemplateIdBill())
										.updateColumnValue("ackTimestamp", bill.getBillDueTimeInMillis())
										.updateColumnValue("hops", "EX-BL-AUTOMV, "+tran.getHops());
								expenseUpadteBuilder.update();
							}
						} else {
							// The expense is detached and copied to transfers before the server is
							// told of the deletion and the row is deleted, so tran's fields are
							// still readable during the move.
							Utils.detachExpense(context, tran, "BP-DTCH");

							// Credit-card payments go into the Bills category; the other types go
							// into TRANSFER.
							this.moveTransactionToTransferTable(tran, "", type1.equalsIgnoreCase("Credit Card Payment")? "Bills":"TRANSFER",
									billNote, type1, bill.getTemplateIdBill(), bill.getBillDueTimeInMillis(), -1);

							Utils.sendDeletedDataToWeb(context, tran.getId(), "EXPENSE");
							getDatabaseHelper().getTransactionDao().delete(tran);
						}
					}
				}
			}

			// With a linked expense, the block above already handled the payment, so only the
			// no-expense case searches transfers.
			if(accountType.equalsIgnoreCase("Credit Card") ||
					accountType.equalsIgnoreCase("EMI")||
					accountType.equalsIgnoreCase("SIP")||
					accountType.equalsIgnoreCase("LOAN")){
				// with a linked expense the payment was already handled above
				if (category == -1) {
					UpdateBuilder<Transfers, Integer> trUpdateBuilder = databaseManager.getDatabaseHelper().getTransfersDao().updateBuilder();
					Where<Transfers, Integer> trWhere = trUpdateBuilder.where();
					QueryBuilder<Transfers, Integer> trQueryBuilder = this.getDatabaseHelper().getTransfersDao().queryBuilder();
					Where<Transfers, Integer> trQueryWhere = trQueryBuilder.where();
					// A transfer matches only on an amount within the allowance and the exact
					// transaction time. Notes already ending in " - <type> Payment" are excluded
					// so a transfer is not tagged twice.
					trQueryWhere.and(trQueryWhere.between("amount", amount - allowance, amount + allowance),
							trQueryWhere.eq("time_in_millis", exTransactionTimeStamp),
							trQueryWhere.not().like("note", "% - "+accountType+" Payment")
							);
					// Only an unambiguous single match is retagged; zero or several matches leave
					// transfers untouched and record CC_E_S:TIDNEG.
					if(trQueryBuilder.countOf()==1){
						Transfers tr = trQueryBuilder.queryForFirst();
						billReference = "Paid with " + tr.getBankName() + " " + tr.getAccount()+", "+bankNameOfSender;
						trWhere.eq("id", tr.getId());
						String note = tr.getNote();
						if(!note.isEmpty()){
							note = note+= ", " ;
						}
						String type = "TRANSFER";
						if (accountType.equalsIgnoreCase("Credit Card")) {
							accountType = "Credit Card";
							type = "Credit Card Payment";
						}
						trUpdateBuilder
								.updateColumnValue("type", type)
								.updateColumnValue("category", "Bills")
								.updateColumnValue("is_sent_to_server", false)
								.updateColumnValue("ack_template_id", bill.getTemplateIdBill())
								.updateColumnValue("ackTimestamp", bill.getBillDueTimeInMillis())
								.updateColumnValue("merchant_details", note+tr.getMerchantDetails())
								.updateColumnValue("hops", "TR-TR-BID:" + bill.getId()+", "+ tr.getHops())
								.updateColumnValue("note", bill.getBillerName() + " - " + accountType + " Payment");
						trUpdateBuilder.update();
						Hops = ", TR-BL-TID:" + "-1";
					}else{
						Hops = "CC_E_S:TIDNEG";
					}
				}
			}else{
				if (category != -1) {
					Transaction transaction = getDatabaseHelper().getTransactionDao().queryForId(category);
					Hops = "EX-BL-TID:" + category;
					if (transaction != null) { // If transaction is found
						UpdateBuilder<Transaction, Integer> expenseUpadteBuilder = databaseManager.getDatabaseHelper().getTransactionDao().updateBuilder();
						billReference = "Paid with " + transaction.getBankName() + " " + transaction.getAccount()+", "+bankNameOfSender;
						String note = transaction.getNote();
						if (!note.isEmpty()) note = note + ", ";
						note = note + transaction.getMerchantDetails();
						String oldHops = transaction.getHops();

						expenseUpadteBuilder.where().eq("id", transaction.getId());
						expenseUpadteBuilder
								.updateColumnValue("merchant_details", note)
								.updateColumnValue("is_sent_to_server", false)
								.updateColumnValue("ack_template_id", bill.getTemplateIdBill())
								.updateColumnValue("ackTimestamp", bill.getBillDueTimeInMillis())
								.updateColumnValue("hops", "EX-EX:" + category + " BID:" + bill.getId() + ", " + oldHops);
						// Only Misc expenses are recategorised to Bills; any other category is
						// kept.
						if(transaction.getCategory().equalsIgnoreCase("Misc")){
							expenseUpadteBuilder
									.updateColumnValue("category", "Bills");
						}
						// Mobile bills append the account to the note unless it already contains
						// the account type text.
						if(bill.getAccountType().equalsIgnoreCase("MOBILE BILL") && !bill.getAccount().contains(bill.getAccountType())){
							expenseUpadteBuilder.updateColumnValue("note", bill.getBillerName() + " - Bill Payment" + " (" + bill.getAccount() + ")");
						}else{
							expenseUpadteBuilder.updateColumnValue("note", bill.getBillerName() + " - Bill Payment");
						}
						expenseUpadteBuilder.update();
					}
				}
			}

			// Adding Account name while Bill is auto paid
			if (!accountNameWithoutTIDAppended.isEmpty()) {
				updateBuilder.updateColumnValue("Account", accountNameWithoutTIDAppended);
			}
			// New hops are prepended, so the most recent entry comes first.
			String oldHops = bill.getHops();
				// Update Bills Row
			updateBuilder
					.updateColumnValue("bill_status", 3)
					.updateColumnValue("bill_paid_time_in_millis", exTransactionTimeStamp)
					.updateColumnValue("amount_paid", amount)
					.updateColumnValue("template_id_bill_paid", TIDAppended)
					.updateColumnValue("bill_reference", billReference)
					.updateColumnValue("is_sent_to_server", false)
					.updateColumnValue("hops", Hops+", "+oldHops);
			int update = updateBuilder.update();
			// The next recurring bill is created only when the caller is not reusing the same bill
			// object.
			if(!isBillSameObject)
				this.addNextRecurringBill(bill.getId());
			return update != 0;
		}
	} catch (SQLException e) {
		e.printStackTrace();
		// Without a context the exception is only printed, and the method falls through to return
		// false.
		if (context != null) {
			UpdateServerFlags backgroundExecutor = new UpdateServerFlags(context, null);
			a_2.x(e, new StringBuilder("EXCEPTION 168: "), backgroundExecutor);
		}
	}
	return false;
    }

	/**
	 * Updates every category row with this name, then upserts the owner's budget. If the database
	 * update throws, the upsert is skipped, and all exceptions are discarded without signalling
	 * the caller.
	 */
	public void updateCategoryBudget(Category _category) {

	UpdateBuilder<Category, Integer> categoryUpdateBuilder = databaseHelper
		.getCategoryDao().updateBuilder();
	try {
	    categoryUpdateBuilder.where().eq("category", _category.getCategory());
	    categoryUpdateBuilder.updateColumnValue("category_budget", _category.getBudget());
	    categoryUpdateBuilder.update();
	    BudgetRepository.upsertCurrentOwnerCategoryBudget(context, _category.getCategory(), _category.getBudget());
	} catch (Exception e) {
	}
    }

}
