package com.dalsaro.activities;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.ImageCompression;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.maltaisn.icondialog.IconDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AddExpenseActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener, DatePickerFragment.OnDateValueSelectedListener, TimePickerDialog.OnTimeSetListener, CategoryPickerFragment.OnCategoryItemClickListener, IconDialog.Callback,
		View.OnClickListener, ResponseListener {
	public enum TransactionTypeEnum {
		EXPENSE, TRANSFER, TRANSFER_SELF, WALLET_TRANSFER_IN, TYPE_CREDIT_CARD, WALLET_RECHARGE, ATM_WITHDRAWAL, CASHBACK, REFUND, INCOME
	}

	private int				 month;
	private int				 year;
	private int				 day;
	private EditText		 amountPickerET;
	private EditText		 categoryPickerET;
	private boolean				isPerformUpdate;
	private boolean saveAndClose = true;

	private TransactionTypeEnum		transactionType;
	private Transaction				transaction								 = null;
	private Transfers				transfers								 = null;
	private DatabaseManager			databaseManager							 = null;
	private long					selectedTimeInMillis;
	private CashInFlow				cihEntry								 = null;
	private float updatedAmount = 0L;
	private String					currency								= "INR";
	private FirebaseAnalytics		mFirebaseAnalytics;
	private String					imagePathForCamera = "";

	private ArrayList<String>		imagePathList							= new ArrayList<>();

	/**
	 * Turns a transfer into a cash inflow row. It removes the transfer, inserts the inflow,
	 * recalculates unknown income and refreshes the graph table. Only ATM_WITHDRAWAL,
	 * WALLET_TRANSFER_IN and INCOME set a type and note.
	 */
	public void moveTransferToCIH(Transfers transfer, String billDate, float amount, String account, String note,
			String bankName) {
		long timeInMillisLong = selectedTimeInMillis;

		String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(timeInMillisLong);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillisLong);
		// Calendar.MONTH is zero-based, so January is 0.
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		// Short weekday in the default locale, upper-cased, for example "MON".
		String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();

		try {
			KhataManager.recalculateKhataAccountBalance(this.getApplicationContext(), transfer.getKhataMapping());
			this.databaseManager.getDatabaseHelper().getTransfersDao().deleteById(transfer.getId());
			Utils.sendDeletedDataToWeb(getApplicationContext(), transfer.getId(), "TRANSFER");
		}catch (Exception e) {
			e.printStackTrace();
		}

		CashInFlow cashInFlow = new CashInFlow();
		cashInFlow.setAmount(amount);
		cashInFlow.setCurrencyNeutralAmount(updatedAmount);
		cashInFlow.setAccount(account);
		cashInFlow.setLatitude(transfer.getLatitude());
		cashInFlow.setLongitude(transfer.getLongitude());
		cashInFlow.setCity(transfer.getCity());
		cashInFlow.setCurrency(transfer.getCurrency());
		cashInFlow.setTemplateId(transfer.getTemplateId());
		cashInFlow.setWalletbalance(transfer.getWalletBalance());
		cashInFlow.setImagePath(getImageListToSave(transfer.getSmsTimeStamp(), transfer.getImagePath()));
		// The move marker goes in front, so the latest step comes first in the hops list.
		cashInFlow.setHops("MNL:MV-TR-CIH, " + transfer.getHops());

		if (transactionType == TransactionTypeEnum.ATM_WITHDRAWAL) {
			cashInFlow.setAtmRef("ATM Withdrawal");
			cashInFlow.setType("ATMWDL");
			// The case-insensitive check keeps "#atm" from being appended twice.
			if (!note.toLowerCase().contains("#atm"))
				note = note + " #atm";
			cashInFlow.setMoreInfo(note);
		} else if (transactionType == TransactionTypeEnum.WALLET_TRANSFER_IN) {
			cashInFlow.setAtmRef(billDate);
			cashInFlow.setType("CASHRCVD");
			cashInFlow.setMoreInfo(note);
		} else if (transactionType == TransactionTypeEnum.INCOME) {
			cashInFlow.setAtmRef(billDate);
			cashInFlow.setType("Cash Transfer Income");
			cashInFlow.setMoreInfo(note);
		}

		// Tags come from the final note, so this must follow the type branch that edits the note.
		cashInFlow.setTags(Utils.extractTagsCsv(cashInFlow.getMoreInfo()));

		cashInFlow.setTimeInMillis(timeInMillisLong);
		// A bank name of "Cash" is stored as "ACCOUNT".
		if(bankName.equalsIgnoreCase("Cash")) {
			cashInFlow.setBankName("ACCOUNT");
		}else {
			cashInFlow.setBankName(bankName);
		}
		cashInFlow.setSmsTimeStamp(timeInMillisLong);
		cashInFlow.setIsCreatedByUser(true);
		cashInFlow.setDate(date);
		cashInFlow.setDay(day);
		cashInFlow.setIsSeenByUser(true);
		cashInFlow.setMonth(month);
		cashInFlow.setYear(year);
		cashInFlow.setFilterOut(Utils.isAccountFilteredOut(this,bankName,account,cashInFlow.getTags()));
		cashInFlow.setPeerDevice(transfer.getPeerDevice());
		cashInFlow.setSmsId(transfer.getSmsId());
		// Index 0 holds the custom month and index 1 the custom year.
		int[] updatedMonthYear = Utils.getUpdatedMonthYear(this,timeInMillisLong,month,year);
		cashInFlow.setCustomMonth(updatedMonthYear[0]);
		cashInFlow.setCustomYear(updatedMonthYear[1]);

		this.databaseManager.insertDataIntoCashInFlowTable(cashInFlow);
		this.databaseManager.updateUnknownIncome(this.getApplicationContext(),cashInFlow.getTimeInMillis(),month, year);

		// For a cash transfer, inflow rows linked by trxn_id are removed, and unknown income is
		// recalculated for the transfer's original month.
		if(transfer.getBankName().equalsIgnoreCase("Cash")) {
			try {
				DeleteBuilder<CashInFlow, Integer> deleteQuery =
						this.databaseManager.getDatabaseHelper().getCashInFlowDao().deleteBuilder();
				deleteQuery.where().eq("trxn_id", "" + transfer.getId());
				deleteQuery.delete();
				this.databaseManager.updateUnknownIncome(this.getApplicationContext(),transfer.getTimeInMillis(),transfer.getMonth(),transfer.getYear());
				CashInFlow cashInFlowDelete = this.databaseManager.getDatabaseHelper()
						.getCashInFlowDao()
						.queryBuilder()
						.where()
						.eq("trxn_id", "" + transfer.getId()).queryForFirst();
				if (cashInFlowDelete != null) {
					Utils.sendDeletedDataToWeb(getApplicationContext(), cashInFlowDelete.getId(), "Cash");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.databaseManager.refreshGraphTable();
		// The temp SMS entry is keyed with "MV:" plus the transfer id.
		Utils.deleteTempSMS(this.getApplicationContext(),transfer.getSmsId(),transfer.getSmsId2(), "MV:" + transfer.getId());
	}

	/**
	 * Turns a transfer into an expense, cashback or refund row in the transaction table, carrying
	 * over its location, template, SMS ids and images.
	 */
	public void moveTransferToExpense(Transfers transfer, float amount, String account, String paymentMode, String merchantDetails, String categoryName,
			String bankName, boolean offlineEntry) {
		System.out.println("moveTransferToExpense");

		long timeInMillisLong = selectedTimeInMillis;

		// Offline entries keep the transfer's own time and recompute the currency-neutral amount.
		// Otherwise the screen's selected time and the existing updatedAmount are used.
		if (offlineEntry) {
			timeInMillisLong = transfer.getTimeInMillis();
			updatedAmount = Utils.getUpdatedAmount(this.getApplicationContext(), amount, currency);
		}

		String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(timeInMillisLong);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillisLong);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();

		// The transfer is removed before the replacement row is inserted. A failure here is only
		// logged, so the insert still goes ahead.
		try {
			KhataManager.recalculateKhataAccountBalance(this.getApplicationContext(), transfer.getKhataMapping());
			this.databaseManager.getDatabaseHelper().getTransfersDao().deleteById(transfer.getId());
			Utils.sendDeletedDataToWeb(getApplicationContext(), transfer.getId(), "TRANSFER");
		}catch (Exception e) {
			e.printStackTrace();
		}

		Transaction transaction = new Transaction();

		if(transactionType == TransactionTypeEnum.CASHBACK || transactionType == TransactionTypeEnum.REFUND) {
			if (transactionType == TransactionTypeEnum.CASHBACK) {
				transaction.setType("CASHBACK");
			}else {
				transaction.setType("REFUND");
			}
			// Cashback and refund are stored with a negated sign on both amounts. For example, a
			// refund of 150 is saved as -150.
			transaction.setAmount(- amount);
			transaction.setCurrencyNeutralAmount(- updatedAmount);
		}else {
			transaction.setAmount(amount);
			transaction.setCurrencyNeutralAmount(updatedAmount);
			if(Utils.isWalletAccount(databaseManager,transfer.getBankName())) {
				transaction.setType("WALLET EXPENSE");
			}else {
				transaction.setType("EXPENSE");
			}
		}

		transaction.setAccount(account);

		// The merchant text is the transfer note, a comma, then the given details. Tags are
		// extracted from this combined text, so it must be set first.
		transaction.setMerchantDetails(transfer.getNote() + ", " + merchantDetails);
		transaction.setTags(Utils.extractTagsCsv(transaction.getMerchantDetails()));
		transaction.setIsMovedByUser(true);
		transaction.setLatitude(transfer.getLatitude());
		transaction.setLongitude(transfer.getLongitude());
		transaction.setCity(transfer.getCity());
		transaction.setCurrency(transfer.getCurrency());
		transaction.setTemplateId(transfer.getTemplateId());
		transaction.setAckTemplateId(transfer.getAckTemplateId());
		transaction.setWalletbalance(transfer.getWalletBalance());
		transaction.setSmsId(transfer.getSmsId());
		transaction.setSmsId2(transfer.getSmsId2());
		transaction.setImagePath(getImageListToSave(transfer.getSmsTimeStamp(), transfer.getImagePath()));
		transaction.setHops("MNL:MV-TR-EX, " + transfer.getHops());

		transaction.setNote(paymentMode);
		transaction.setCategory(categoryName);

		transaction.setTimeInMillis(timeInMillisLong);
		transaction.setBankName(bankName);

		transaction.setSmsTimeStamp(timeInMillisLong);

		// A PAYTM bank name or a Paytm acknowledgement template always marks the entry as
		// user-created. Otherwise the transfer's flag is copied.
		if (transfer.getBankName().equalsIgnoreCase("PAYTM") || Utils.isPaytmTemplate(this.getApplicationContext(), this.databaseManager, transfer.getAckTemplateId())) {
			transaction.setIsCreatedByUser(true);
		} else {
			transaction.setIsCreatedByUser(transfer.isCreatedByUser());
		}

		transaction.setDate(date);
		transaction.setDay(day);
		transaction.setIsSeenByUser(true);
		transaction.setMonth(month);
		transaction.setYear(year);
		transaction.setPeerDevice(transfer.getPeerDevice());
		// The filter check reads the tags, so it has to run after setTags.
		transaction.setFilterOut(Utils.isAccountFilteredOut(this.getApplicationContext(),bankName,account,transaction.getTags()));
		int[] updatedMonthYear = Utils.getUpdatedMonthYear(this,timeInMillisLong,month,year);
		transaction.setCustomMonth(updatedMonthYear[0]);
		transaction.setCustomYear(updatedMonthYear[1]);

		this.databaseManager.insertDataIntoTransactionTable(transaction);
		handleKhataAutoMapping(transfer);

		if(transfer.getBankName().equalsIgnoreCase("Cash")) {
			try {
				this.databaseManager.getDatabaseHelper().getCashInFlowDao().deleteBuilder().where().eq("trxn_id", "" + transfer.getId());
				this.databaseManager.updateUnknownIncome(this.getApplicationContext(),transfer.getTimeInMillis(),transfer.getMonth(),transfer.getYear());
				CashInFlow cashInFlowDelete = this.databaseManager.getDatabaseHelper()
						.getCashInFlowDao()
						.queryBuilder()
						.where()
						.eq("trxn_id", "" + transfer.getId()).queryForFirst();
				if (cashInFlowDelete != null) {
					Utils.sendDeletedDataToWeb(getApplicationContext(), cashInFlowDelete.getId(), "Cash");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A cash expense triggers a recomputation of unknown income for the new entry's month and
		// year.
		if(bankName.equalsIgnoreCase("Cash")) {
			this.databaseManager.updateUnknownIncome(this.getApplicationContext(),timeInMillisLong,month,year);
		}

		this.databaseManager.deleteTransactionType(transfer.getNote(), transfer.getType());

		// Offline entries skip the budget alert.
		if(!offlineEntry) {
			Utils.budgetAlert(this.getApplicationContext(), this.databaseManager, false, timeInMillisLong, categoryName,updatedMonthYear[0],updatedMonthYear[1]);
		}

		Utils.deleteTempSMS(this.getApplicationContext(),transfer.getSmsId(),transfer.getSmsId2(),"MV:" + transfer.getId());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request 1 is the camera capture; request 2 is the file picker.
			if (requestCode == 1) {
				// An empty path means no capture file was prepared.
				if (imagePathForCamera.length() <= 0) {
					Utils.showToast(this, "Error while capturing image");
					updateUIForImage();
				} else {
					ImageCompression compression = new ImageCompression(this);
					File capturedfile = new File(imagePathForCamera);
					if (capturedfile.exists()) {
						String imagePathForCameraTemp = capturedfile.toString();
						// The compressed bitmap is written back over the captured file. If
						// compression returns null, the image is not attached, but the path is
						// still cleared.
						Bitmap imageBitmap = compression.compressImage(imagePathForCamera);
						if (imageBitmap != null) {
							Utils.createFileFromBitmap(getApplicationContext(), imageBitmap, imagePathForCameraTemp);
							imagePathList.add(imagePathForCameraTemp);
							Utils.showToast(this, "Receipt Attached");
						}
						imagePathForCamera = "";
						mFirebaseAnalytics.logEvent("image", null);
					} else {
						Utils.showToast(this, "Error while capturing image");
					}
					updateUIForImage();
				}
			}
			else if (requestCode == 2) {
				Utils.showToastLong(this.getApplicationContext(),"Attaching the file...");
				if (data != null) {
					Uri selectedFileUri = data.getData();
					try {
						String mimeType = getContentResolver().getType(selectedFileUri);
						if (mimeType != null && mimeType.startsWith("image/")) {
							Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedFileUri);

							if (imageBitmap != null) {
								String imageGalleryPath = Utils.getSingleImagePath(this.getApplicationContext(), imageBitmap, System.currentTimeMillis());
								// Gallery images are saved under the app's pictures directory. The
								// same path is never added twice.
								String imagePathToSave = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + imageGalleryPath;
								if (!imagePathList.contains(imagePathToSave))
									imagePathList.add(imagePathToSave);

								updateUIForImage();
							}
						} else if (mimeType != null && mimeType.equals("application/pdf")) {
							File directory = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
							if (!directory.exists()) {
								directory.mkdirs();
							}
							File file = Utils.createUniqueDocumentFile(directory, Long.parseLong("" + System.currentTimeMillis()), "pdf");
							InputStream inputStream = getContentResolver().openInputStream(selectedFileUri);
							FileOutputStream outputStream = new FileOutputStream(file);
							byte[] buffer = new byte[1024];
							int length;
							// Copies in 1024-byte chunks until read returns 0 or -1.
							while ((length = inputStream.read(buffer)) > 0) {
								outputStream.write(buffer, 0, length);
							}
							outputStream.close();
							inputStream.close();

							// Opening the copy with PdfRenderer checks that it parses. Only a PDF
							// with at least one page is attached, and a parse error reaches the
							// catch and its toast.
							ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
							PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
							if (pdfRenderer.getPageCount() > 0) {
								if (!imagePathList.contains(file.toString()))
									imagePathList.add(file.toString());
								updateUIForImage();
								mFirebaseAnalytics.logEvent("document_attached", null);
							}
							pdfRenderer.close();
							fileDescriptor.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utils.showToast(this,"Error processing file");
					}
					// The camera path is cleared after a picker result as well.
					imagePathForCamera = "";
				}
			}
			else {
				Utils.showToast(this, "Error while capturing image");
			}
		}
	}

	@Override
	public void onCategoryItemClick(String categoryName, String categoryId, long categoryCust) {
		// "NEW" and "Modify Category" are menu entries that open dialogs. Any other name is
		// written into the field.
		if (categoryName.equalsIgnoreCase("NEW")) {
			Utils.newCategoryDialog(AddExpenseActivity.this);
		} else if(categoryName.equalsIgnoreCase("Modify Category")) {
			Utils.modifyCategoryDialog(AddExpenseActivity.this,categoryId);
		} else {
			categoryPickerET.setText(categoryName);
		}
	}

	@Override
	public void onClick(View view) {
		// When editing, cancel only closes the screen and nothing is saved.
		if(view.getId() == R.id.cancelButton) {
			if(isPerformUpdate) {
				this.finish();
				return;
			}
		}

		// For a new entry, every save moves the selected time 5 ms later, so entries saved one
		// after another from this screen never share a timestamp. Edits keep their original time.
		if(view.getId() == R.id.cancelButton || view.getId() == R.id.addButton) {
			if (!isPerformUpdate) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(selectedTimeInMillis);
				cal.add(Calendar.MILLISECOND, 5);
				selectedTimeInMillis = cal.getTimeInMillis();
			}
			// Add saves and closes. Cancel on a new entry still falls through to the save path,
			// but with saveAndClose false.
			if(view.getId() == R.id.addButton)
				saveAndClose = true;
			else
				saveAndClose = false;

			preValidationCheck(isPerformUpdate);
			updateMatchingBill();
			try {
				// A value of -1 means no earlier entry. The first non-null of transaction,
				// transfers and cihEntry supplies the ids, but temp SMS cleanup runs only for a
				// transaction.
				int previousSmsId = -1;
				int previousSmsId2 = -1;
				if (transaction != null) {
					previousSmsId = transaction.getSmsId();
					previousSmsId2 = transaction.getSmsId2();
				} else if (transfers != null) {
					previousSmsId = transfers.getSmsId();
					previousSmsId2 = transfers.getSmsId2();
				} else if (cihEntry != null) {
					previousSmsId = cihEntry.getSmsId();
					previousSmsId2 = cihEntry.getSmsId2();
				}
				if (transaction != null) {
					Utils.deleteTempSMS(this, previousSmsId, previousSmsId2, "EDIT:" + transaction.getId());
				}
			}catch (Exception e) {
				new UpdateServerFlags(getApplicationContext(),null).updateExceptionToServer("Exception AB ", e);
			}
		} else if (view.getId() == R.id.amountPickerET) {
			AmountPickerFragment amountPickerFragment = new AmountPickerFragment();
			String amount = amountPickerET.getText().toString();
			// The picker is prefilled only when the field already has an amount; otherwise it
			// opens with no arguments.
			if(!amount.isEmpty()) {
				Bundle bundle = new Bundle();
				bundle.putString("amount",amount);
				bundle.putString("currency",currency);
				bundle.putString("title","Amount");
				amountPickerFragment.setArguments(bundle);
			}
			amountPickerFragment.show(getSupportFragmentManager(), "amountPicker");
		} else if (view.getId() == R.id.datePickerET || view.getId() == R.id.addDateLabelIcon) {
			DatePickerFragment datePickerFragment = DatePickerFragment.newInstance("datePickerET", year, month, day);
			datePickerFragment.show(getSupportFragmentManager(), "datePicker");
		} else if (view.getId() == R.id.categoryPickerET) {
			CategoryPickerFragment categoryPickerFragment = CategoryPickerFragment.newInstance("");
			categoryPickerFragment.show(getSupportFragmentManager(), "");
		}  else if (view.getId() == R.id.recurringIcon) {
			recurringPopup();
		}
	}

}
