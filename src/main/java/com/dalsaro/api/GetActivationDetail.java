/*
 * Reports device details and an activation time to a backend, then records the activation time the
 * server returns and, for a known set of SKUs, re-applies a still-valid legacy activation.
 * prepareApiRequest builds the JSON body and hands it to ApiRequest with this object as the
 * callback, so the reply comes back through onTaskComplete or onErrorResponse. Both sides read and
 * write the shared preferences from DataHolder, including activationDate, sku,
 * billing_entitlement_source and eligibleSKU. A SplashActivity listener is never sent onError by
 * this class.
 */
package com.dalsaro.api;

import android.content.Context;
import android.os.Build;

import com.dalsaro.activities.SplashActivity;
import com.dalsaro.alarms.DailyMorningUtils;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.interfaces.TaskCompleteListener;
import com.dalsaro.subscription.BackendEntitlements;
import com.dalsaro.util.Utils;
import com.dalsaro.volley.ApiRequest;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetActivationDetail implements TaskCompleteListener {
	private Context context;
	/**
	 * Stays null with the one-argument constructor, so results then only reach preferences and
	 * scheduling.
	 */
	private ResponseListener responseListener;

	public GetActivationDetail(Context context) {
		this.context = context;
	}

	public GetActivationDetail(Context context, ResponseListener responseListener) {
		this.context = context;
		this.responseListener = responseListener;
	}

	@Override
	public void onErrorResponse(String message) {
		if (responseListener != null) {
			if (!(responseListener instanceof SplashActivity))
				responseListener.onError(message);

		}
	}

	@Override
	public void onTaskComplete(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray valuesArray = jsonObject.optJSONArray("values");
			if (valuesArray.length() > 0) {
				// Only the first entry of "values" is read; ActivationDate is parsed as epoch
				// milliseconds.
				String adate = valuesArray.optJSONObject(0).optString("ActivationDate").trim();
				String sku = valuesArray.optJSONObject(0).optString("SKU").trim();

				long time = Long.parseLong(adate);
				// A zero date is reported to the server and replaced by 1, so the expiry below is
				// counted from the epoch; for example a yearly SKU then expires early in 1971 and
				// is never applied.
				if (time == 0) {// server returned no activation date
					new UpdateServerFlags(context, null).prepareApiRequest("Exception server did not return Adate");
					time = 1;
				}
				// The date is stored only when BackendEntitlements does not block a legacy
				// activation under the current preferences.
				if (!BackendEntitlements.blocksLegacyActivation(DataHolder.getInstance().getPreferences(context), time)) {
					DataHolder.getInstance().getPreferences(context).edit().putLong("activationDate", time).apply();
				}

				// Only these SKUs, compared ignoring case, get an expiry check; any other SKU just
				// keeps the stored date and reschedules below.
				if (sku.equalsIgnoreCase("one_year") || sku.equalsIgnoreCase("one_year_sub")
						|| sku.equalsIgnoreCase("one_year_sub_aed") || sku.equalsIgnoreCase("one_year_sub_aed_v2")
						|| sku.equalsIgnoreCase("family_ae") || sku.equalsIgnoreCase("family_ae_v2")
						|| sku.equalsIgnoreCase("family_in") || sku.equalsIgnoreCase("business_ae")
						|| sku.equalsIgnoreCase("business_ae_v2") || sku.equalsIgnoreCase("business_india")
						|| sku.equalsIgnoreCase("lifetime_ae") || sku.equalsIgnoreCase("lifetime_in")
						|| sku.equalsIgnoreCase("lifetime_b") || sku.equalsIgnoreCase("lifetime_business_ae")
						|| sku.equalsIgnoreCase("lifetime_business_in")
						|| sku.equalsIgnoreCase("lifetime_business_in_b")
						|| sku.equalsIgnoreCase("aed_72_yr") || sku.equalsIgnoreCase("aed_36_yr")
						|| sku.equalsIgnoreCase("aed_30_yr") || sku.equalsIgnoreCase("inr_299_yr")
						|| sku.equalsIgnoreCase("inr_399_yr") || sku.equalsIgnoreCase("inr_468_yr")
						|| sku.equalsIgnoreCase("yearly_individual_b") || sku.equalsIgnoreCase("yearly_individual_b_v2")
						|| sku.equalsIgnoreCase("yearly_business_b") || sku.equalsIgnoreCase("yearly_business_b_v2")
						|| sku.equalsIgnoreCase("yearly_family_b") || sku.equalsIgnoreCase("yearly_family_b_v2")
						|| sku.equalsIgnoreCase("TEMP_FREE")) {

					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(time);
					if (sku.equalsIgnoreCase("one_month")) {
						c.add(Calendar.DAY_OF_YEAR, 30);
						c.add(Calendar.DAY_OF_YEAR, 2);
					}
					// Lifetime SKUs get 30 years from activation; every other listed SKU gets one
					// year plus one extra day, so an activation at time T stays valid through T +
					// 1 year + 1 day.
					if (!sku.equalsIgnoreCase("lifetime_in") && !sku.equalsIgnoreCase("lifetime_ae")
							&& !sku.equalsIgnoreCase("lifetime_b") && !sku.equalsIgnoreCase("lifetime_business_ae")
							&& !sku.equalsIgnoreCase("lifetime_business_in")
							&& !sku.equalsIgnoreCase("lifetime_business_in_b")) {
						c.add(Calendar.YEAR, 1);
						c.add(Calendar.DAY_OF_YEAR, 1);
					} else
						c.add(Calendar.YEAR, 30);

					// The legacy activation is applied only when that expiry has not passed and
					// the block check, read again from preferences, still allows it.
					if (c.getTimeInMillis() >= Calendar.getInstance().getTimeInMillis()
							&& !BackendEntitlements.blocksLegacyActivation(DataHolder.getInstance()
									.getPreferences(context), time)) {
						BackendEntitlements.applyLegacyActivation(context, time, sku);
						new UpdateServerFlags(context, null).prepareApiRequest("Legacy activation refresh");
						// eligibleSKU is written only when entitlements come from "backend" and
						// the stored sku matches exactly, case included, unlike the
						// case-insensitive list above.
						if ("backend".equals(DataHolder.getInstance().getPreferences(context)
								.getString("billing_entitlement_source", ""))
								&& sku.equals(DataHolder.getInstance().getPreferences(context).getString("sku", "")))
							DataHolder.getInstance().getPreferences(context).edit().putString("eligibleSKU", sku)
									.apply();
					}
				}
				// Rescheduling runs for every non-empty reply, whatever the SKU.
				new DailyMorningUtils().dailySchedulingTask(context, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The listener gets onSuccess(7) after any parse outcome, including a JSONException; the
		// splash subscription fetch is wrapped so its failures cannot stop that call.
		if (responseListener != null) {
			try {
				if (responseListener instanceof SplashActivity) {
					if (!Utils.isUserSubscribed(context)) {
						Utils.fetchSubsStatus(context);
					}

				}
			} catch (Exception e) {
			}

			responseListener.onSuccess(7);
		}

	}

	/**
	 * This API call used to load the activation detail only
	 */
	public void prepareApiRequest(String gcmId, boolean gcmRegisteration) {
		JSONObject jsonRootRequest = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonLogs_gcmId = new JSONObject();
		JSONObject jsonLogs_activationDate = new JSONObject();
		JSONObject jsonLogs_manufacturer = new JSONObject();
		JSONObject jsonLogs_model = new JSONObject();
		JSONObject jsonLogs_version = new JSONObject();
		JSONObject jsonLogs_versionRelease = new JSONObject();
		JSONObject jsonLogs_gcmRegisteration = new JSONObject();
		JSONObject jsonLogs_exception = new JSONObject();
		String exceptionMsg = "";

		try {
			jsonLogs_gcmId.put("gcm_id", gcmId);

			// The stored activation date is sent, or the current time when none is stored (0).
			long mtime = DataHolder.getInstance()
					.getPreferences(context)
					.getLong("activationDate",0);
			if(mtime==0){
				mtime = System.currentTimeMillis();
			}
			jsonLogs_activationDate.put("activationDate", mtime);

			jsonLogs_manufacturer.put("manufacturer", Build.MANUFACTURER);
		} catch (Exception e) {
			e.printStackTrace();
			exceptionMsg = e.toString();
		}

		// Each field sits in its own try so one failure does not drop the others; failure texts
		// are joined with newlines in exceptionMsg.
		try {
			jsonLogs_model.put("model", Build.MODEL);
		} catch (Exception e) {
			e.printStackTrace();
			exceptionMsg += "\n" + e.toString();
		}
		try {
			jsonLogs_version.put("version", Build.VERSION.SDK_INT);
		} catch (Exception e) {
			e.printStackTrace();
			exceptionMsg += "\n" + e.toString();
		}

		try {
			jsonLogs_versionRelease.put("versionRelease", android.os.Build.VERSION.RELEASE);
			// The registration flag is sent as 1 or 0.
			if (gcmRegisteration)
				jsonLogs_gcmRegisteration.put("gcmRegisteration", 1);
			else
				jsonLogs_gcmRegisteration.put("gcmRegisteration", 0);
		} catch (Exception e) {
			e.printStackTrace();
			exceptionMsg += "\n" + e.toString();
		}

		try {

			jsonArray.put(jsonLogs_gcmId);
			jsonArray.put(jsonLogs_activationDate);
			jsonArray.put(jsonLogs_manufacturer);
			jsonArray.put(jsonLogs_model);
			jsonArray.put(jsonLogs_version);
			jsonArray.put(jsonLogs_versionRelease);
			jsonArray.put(jsonLogs_gcmRegisteration);
			// The exception entry is appended only when at least one put above failed.
			if (!exceptionMsg.equalsIgnoreCase("")) {
				jsonLogs_exception.put("exception", exceptionMsg);
				jsonArray.put(jsonLogs_exception);
			}
			// The body is {"name": [one single-key object per field], "cTm": current time in
			// milliseconds}.
			jsonRootRequest.put("name", jsonArray);
			jsonRootRequest.put("cTm", System.currentTimeMillis());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Without a connection no request is made; only a listener other than SplashActivity is
		// told why.
		if (Utils.isInternetAvailable(context)) {
			String url = "https://www.backend.example/GetActivationDetails.php";
			new ApiRequest(GetActivationDetail.this, context).makeJsonRequest(url, jsonRootRequest);
		} else {
			if (responseListener != null) {
				if (!(responseListener instanceof SplashActivity))
					responseListener.onError("Check Internet Connection");

			}

		}
	}

}
