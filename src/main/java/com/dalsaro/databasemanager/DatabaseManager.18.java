package com.dalsaro.databasemanager;

import android.content.Context;

import androidx.constraintlayout.core.parser.QueryHelper;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DatabaseManager
{
	private Context				context;
	private DatabaseHelper databaseHelper;

	public void moveTransactionToTransferTable(Transaction trx, String notes, String category, String subcategory, String type, int filterOut, long filterOutTimeInMillis, int sms_id)
	{
		String oldMerchantDetails	= trx.getMerchantDetails();
		String oldNotes				= trx.getNote();
		// Empty rather than null so the contains checks and appends below work.
		if(oldMerchantDetails == null) { oldMerchantDetails = ""; }

		Transfers transfers					= new Transfers();
		transfers.setDate(trx.getDate());
		transfers.setTimeInMillis(trx.getTimeInMillis());
		transfers.setMonth(trx.getMonth());
		transfers.setYear(trx.getYear());
		transfers.setCustomMonth(trx.getCustomMonth());
		transfers.setCustomYear(trx.getCustomYear());
		transfers.setCategory(category);
		transfers.setTemplateId(trx.getTemplateId());
		transfers.setAckTemplateId(filterOut);
		transfers.setAckTimestamp(filterOutTimeInMillis);
		transfers.setSmsId(trx.getSmsId());
		transfers.setTrxn_id(trx.getTrxn_id());
		transfers.setFilterOut(trx.isFilterOut());
		transfers.setReimbursable(trx.getReimbursable());
		transfers.setsTime(trx.getsTime());
		transfers.setIsCancelled(trx.isCancelled());
		transfers.setIsMovedByUser(trx.isMovedByUser());
		// -1 means no new SMS id, so the transaction's second SMS id is kept.
		if(sms_id != -1)
		{
			transfers.setSmsId2(sms_id);
		}
		else
		{
			transfers.setSmsId2(trx.getSmsId2());
		}

		// A "Merchant" subcategory keeps the transaction's own note.
		if(!subcategory.equalsIgnoreCase("Merchant"))
		{
			transfers.setNote(subcategory);
		}
		else
		{
			transfers.setNote(oldNotes);
		}
		transfers.setSmsTimeStamp(trx.getSmsTimeStamp());

		transfers.setDay(trx.getDay());
		transfers.setAccount(trx.getAccount());
		transfers.setBankName(trx.getBankName());
		transfers.setAmount(trx.getAmount());
		transfers.setCurrencyNeutralAmount(trx.getCurrencyNeutralAmount());
		transfers.setCurrency(trx.getCurrency());
		transfers.setHasToDisplay(true);
		transfers.setLatitude(trx.getLatitude());
		transfers.setLongitude(trx.getLongitude());
		transfers.setCity(trx.getCity());
		transfers.setType(type);
		transfers.setWalletbalance(trx.getWalletBalance());
		// The new entry is prepended to the hops trail, recording the source expense id.
		transfers.setHops("MV-EX-to-TR-ExID-" + trx.getId() + ", " + trx.getHops());
		transfers.setIsSeenByUser(trx.isSeenByUser());

		// Card payments lead with the new notes and the upper-cased bank name, e.g. notes "Bill",
		// bank "abc", old notes "Fuel", merchant "Shop" gives "Bill, ABC Fuel Shop".
		if(type.equalsIgnoreCase("Credit Card Payment"))
		{
			// Old notes are left out when the merchant details or subcategory already contain
			// them, so the text is not repeated.
			if(oldMerchantDetails.contains(oldNotes) || subcategory.contains(oldNotes))
			{
				transfers.setMerchantDetails(new StringBuilder().append(notes).append(", ").append(trx.getBankName().toUpperCase()).append(" ").append(oldMerchantDetails).toString());
			}
			else
			{
				transfers.setMerchantDetails(new StringBuilder().append(notes).append(", ").append(trx.getBankName().toUpperCase()).append(" ").append(oldNotes).append(" ").append(oldMerchantDetails).toString());
			}
		}
		else
		{
			if(oldMerchantDetails.contains(oldNotes) || subcategory.contains(oldNotes))
			{
				transfers.setMerchantDetails(new StringBuilder().append(oldMerchantDetails).append(", ").append(notes).toString());
			}
			else
			{
				transfers.setMerchantDetails(new StringBuilder().append(oldNotes).append(", ").append(oldMerchantDetails).append(", ").append(notes).toString());
			}
		}
		insertDataIntoTransferTable(transfers);
	}

	public void moveTransferToExpense(HashMap<Integer, Transfers> transferHashMap, List<TransactionType> transactionTypeList)
	{
		try
		{
			Set<Integer> sets				= transferHashMap.keySet();
			ArrayList<Integer> delIds		= new ArrayList<Integer>();
			List<String> type1				= new ArrayList<String>(Arrays.asList("TRANSFER", "Credit Card Payment", "WALLET RECHARGE"));
			List<String> type2				= new ArrayList<String>(Arrays.asList("WALLET TRANSFER IN", "INCOME"));

			for(Integer id : sets)
			{
				String fullname = "";

				if(transferHashMap.get(id) != null && type1.contains(transferHashMap.get(id).getType()))
				{
					for(TransactionType transactionType : transactionTypeList)
					{
						// A rule matches when the upper-cased note contains its note and its
						// source type equals the transfer type; with several matches the last
						// non-EXPENSE type wins.
						if(transferHashMap.get(id).getNote().toUpperCase().contains(transactionType.getNote()) && transactionType.getSourcetype().equalsIgnoreCase(transferHashMap.get(id).getType()))
						{
							// An EXPENSE match converts the row at once and stops, overriding any
							// earlier match.
							if(transactionType.getType().equalsIgnoreCase("EXPENSE"))
							{
								Transaction trx				= Utils.convertTransferToExpense(transferHashMap.get(id), "TYPEMV");
								insertDataIntoTransactionTable(trx);
								delIds.add(id);
								fullname = "";
								break;
							}

							fullname = transactionType.getType();
						}
					}

					if(!fullname.isEmpty())
					{
						// Credit card payments get "Bills" as the third argument, all other
						// outgoing types "TRANSFER".
						String type	= transferHashMap.get(id).getType().equalsIgnoreCase("Credit Card Payment") ? "Bills" : "TRANSFER";
						updateTypeInTransferTableCategory(transferHashMap.get(id).getId(), fullname, type);
						fullname	= "";
					}
				}
				else if(type2.contains(transferHashMap.get(id).getType()))
				{
					for(TransactionType transactionType : transactionTypeList)
					{
						if(transferHashMap.get(id) != null && transferHashMap.get(id).getNote().toUpperCase().contains(transactionType.getNote()) && transactionType.getSourcetype().equalsIgnoreCase(transferHashMap.get(id).getType()))
						{
							if(transactionType.getType().equalsIgnoreCase("WALLET TRANSFER IN"))
							{
								updateTypeInTransferTableCategory(transferHashMap.get(id).getId(), "WALLET TRANSFER IN", "TRANSFER");
								fullname = "";
								break;
							}

							fullname = transactionType.getType();
						}
					}

					if(!fullname.isEmpty())
					{
						if(fullname.equalsIgnoreCase("CASHBACK") || fullname.equalsIgnoreCase("REFUND"))
						{
							Transaction trx		= Utils.convertTransferToExpense(transferHashMap.get(id), "TYPEMV");
							// Cashback and refund are stored as negative expenses so they reduce
							// spending totals.
							trx.setAmount(-transferHashMap.get(id).getAmount());
							trx.setCurrencyNeutralAmount(-transferHashMap.get(id).getCurrencyNeutralAmount());
							if(fullname.equalsIgnoreCase("CASHBACK"))
								trx.setType("CASHBACK");
							else
								trx.setType("REFUND");
							insertDataIntoTransactionTable(trx);
							delIds.add(id);
						}
						else
						{
							updateTypeInTransferTableCategory(transferHashMap.get(id).getId(), fullname, fullname);
						}
						fullname = "";
					}
				}
			}

			// A failed web deletion is ignored so the local delete still runs.
			try { Utils.sendDeletedBulkDataToWeb(context, delIds, "TRANSFER"); } catch (Exception e) {}

			// Balances are recalculated from the ids before the rows are deleted.
			KhataManager.recalculateKhataAccountBalance(context, delIds);
			//Delete these transfers
			DeleteBuilder<Transfers, Integer> deleteBuilder = databaseHelper.getTransfersDao().deleteBuilder();
			deleteBuilder.where().in("id", delIds);
			deleteBuilder.delete();
		}
		catch(Exception e)
		{
			e.printStackTrace();

			if(context != null)
			{
				UpdateServerFlags updateServerFlags 	= new UpdateServerFlags(context, null);
				QueryHelper.logError(e, new StringBuilder("EXCEPTION 137: "), updateServerFlags);
			}
		}
	}

	public boolean moveWTIBaseExpenseToTransfer(float amount, long timeInMillis, String account)
	{
		QueryBuilder<Transaction, Integer> queryBuilder		= QueryHelper.transactionQueryBuilder(this);
		Where<Transaction, Integer> where					= queryBuilder.where();

		try
		{
			float amountRange = 0.05f;

			if(Utils.getConfiguredCurrency(context).equals("INR"))
			{
				// The window is asymmetric: for INR, 500 matches 499.95 to 506, and 200000 matches
				// 199999.95 to 200030.
				amountRange 	= (amount > 100000) ? 30 : 6;
			}

			where.and(
					where.between("cn_amount", amount - 0.05, amount + amountRange),
					where.between("time_in_millis", timeInMillis - 60000L, timeInMillis + 60000L),
					where.ne("bank_name", account),
					where.eq("is_created_by_user", false)
			);

			// Only an unambiguous match is moved; zero or several candidates leave everything as
			// is and return false.
			if(queryBuilder.countOf() == 1)
			{
				Transaction transaction = queryBuilder.queryForFirst();
				// The expense is detached before it is copied, and copied before it is deleted, so
				// the transfer row exists before the expense goes.
				Utils.detachExpense(context, transaction, "WTI-DTCH");
				moveTransactionToTransferTable(transaction, "", "TRANSFER", "Merchant", "TRANSFER", 0, transaction.getTimeInMillis(), -1);
				Utils.sendDeletedDataToWeb(context, transaction.getId(), "EXPENSE");
				getDatabaseHelper().getTransactionDao().delete(transaction);
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	public void refreshGraphTable()
	{
		bulkUpdateInGraphTable();
		// Percentages run after the bulk update so they use the refreshed rows.
		calculatePercentageInGraphTable();
	}

	public void refreshSubscriptionList(Context context)
	{
		List<Subscriptions> subscriptionsList	= getSubscriptionList();
		String key;

		for(Subscriptions subscriptions : subscriptionsList)
		{
			key = subscriptions.getMerchant();
			// Subscriptions with status 2 are never refreshed.
			if(subscriptions.getStatus() == 2)
			{
				continue;
			}

			Subscriptions latest	= findLatestSubscriptionEntry(context, key);
			// Only a strictly newer payment replaces the entry; the user-facing name, type and
			// source carry over.
			if(latest != null && subscriptions.getLastPaymentTime() < latest.getLastPaymentTime())
			{
				latest.setDisplayName(subscriptions.getDisplayName());
				latest.setType(subscriptions.getType());
				latest.setSource(subscriptions.getSource());
				deleteAndinsertDataIntoSubscriptionTable(latest);
			}
		}
	}

	public void removeHashtag(Context context, String note, String tag)
	{
		String normalizedTag;
		QueryBuilder<Transaction, Integer> transactionBuilder;
		long transactionCount;

		try
		{
			normalizedTag = Utils.normalizeHashTagValue(tag);

			// A tag that normalizes to nothing would match every row, so nothing is changed.
			if(normalizedTag.isEmpty())
			{
				return;
			}

			transactionBuilder 								= getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
			Where<Transaction, Integer> transactionWhere 	= transactionBuilder.where();

			// Normalized tag is searched in tags, the raw tag in merchant details; only past,
			// non-cancelled expenses qualify.
			transactionWhere.and(
					transactionWhere.like("note", "%" + note + "%"),
					transactionWhere.or(
							transactionWhere.like("tags", "%" + normalizedTag + "%"),
							transactionWhere.like("merchant_details", "%" + tag + "%")
					),
					transactionWhere.le("time_in_millis", System.currentTimeMillis()),
					transactionWhere.eq("is_cancelled", false),
					transactionWhere.or(
							transactionWhere.eq("type", "EXPENSE"),
							transactionWhere.eq("type", "WALLET EXPENSE")
					)
			);

			transactionCount = transactionBuilder.countOf();
		}
		catch (Exception e)
		{
			// A failed lookup skips the transfers as well
			return;
		}

		if(transactionCount > 0)
		{
			try
			{
				List<Transaction> transactionList = transactionBuilder.query();

				UpdateBuilder<Transaction, Integer> transactionUpdate = getDataBaseManager(context).getDatabaseHelper().getTransactionDao().updateBuilder();
				String updatedTag;
				for(Transaction transaction : transactionList)
				{
					updatedTag	= Utils.removeHashTagFromTags(transaction.getTags(), tag);
					transactionUpdate.where().eq("id", transaction.getId());
					transactionUpdate.updateColumnValue("merchant_details", transaction.getMerchantDetails().replace(tag, ""));
					transactionUpdate.updateColumnValue("tags", updatedTag);
					transactionUpdate.update();
					// Reset clears the where clause and column values so the next row does not
					// inherit them.
					transactionUpdate.reset();
				}
			}
			catch (Exception e)
			{

			}
		}

		// Transfers are still processed when the transaction updates fail.
		try
		{

			QueryBuilder<Transfers, Integer> transferBuilder 		= getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
			Where<Transfers, Integer> transferWhere 				= transferBuilder.where();

			// Only rows of type TRANSFER are touched here.
			transferWhere.and(
					transferWhere.like("note", "%" + note + "%"),
					transferWhere.or(
							transferWhere.like("tags", "%" + normalizedTag + "%"),
							transferWhere.like("merchant_details", "%" + tag + "%")
					),
					transferWhere.le("time_in_millis", System.currentTimeMillis()),
					transferWhere.eq("is_cancelled", false),
					transferWhere.eq("type", "TRANSFER")
			);

			long transferCount = transferBuilder.countOf();

			if(transferCount > 0)
			{
				List<Transfers> transferList = transferBuilder.query();

				UpdateBuilder<Transfers, Integer> transferUpdate = getDataBaseManager(context).getDatabaseHelper().getTransfersDao().updateBuilder();
				String updatedTag;
				try
				{
					for(Transfers transfer : transferList)
					{
						updatedTag = Utils.removeHashTagFromTags(transfer.getTags(), tag);
						transferUpdate.where().eq("id", transfer.getId());
						transferUpdate.updateColumnValue("merchant_details", transfer.getMerchantDetails().replace(tag, ""));
						transferUpdate.updateColumnValue("tags", updatedTag);
						transferUpdate.update();
						transferUpdate.reset();
					}
				}
				catch (Exception e) { }
			}
		}
		catch (Exception e)
		{
		}
	}

	public void updateAccountBCD(String bankName, String accountNumber, int bcd)
	{
		try
		{
			UpdateBuilder<Accounts, Integer> updateAccountBuilder = getDatabaseHelper().getAccountsDao().updateBuilder();
			// With no matching bank and account pair nothing is updated.
			updateAccountBuilder
					.where()
					.eq("bank_name", bankName)
					.and()
					.eq("account", accountNumber);
			updateAccountBuilder.updateColumnValue("bcd", bcd);
			updateAccountBuilder.update();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateAccountBalance(String bankName, String accountNumber, float amount, long date)
	{
		UpdateBuilder<Accounts, Integer> updateAccountBuilder = getDatabaseHelper().getAccountsDao().updateBuilder();

		try
		{
			updateAccountBuilder
					.where()
					.eq("bank_name", bankName)
					.and()
					.eq("account", accountNumber)
					.and()
					.lt("last_update_date", date);

			updateAccountBuilder
					.updateColumnValue("balance_amount", amount)
					.updateColumnValue("last_update_date", date);

			updateAccountBuilder.update();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
