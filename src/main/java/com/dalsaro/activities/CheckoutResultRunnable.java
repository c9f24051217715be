/*
 * Carries an owner, four untyped values and a type code, and completes either a Drive restore or a
 * billing product query on whatever thread runs it. Type 0 treats owner as the settings fragment
 * and passes a ProgressDialog, a restore result, a Context and an ExecutorService. Any other type
 * treats owner as a SubscriptionDataActivity.
 */
package com.dalsaro.activities;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.concurrent.ExecutorService;

public final class CheckoutResultRunnable implements Runnable{
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int type;

    public CheckoutResultRunnable(Object owner,Object first,Object second,Object third,Object fourth, int type) {
        this.type = type;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }


    @Override
    public final void run() {
        switch (type) {
            case 0:
                UserSettingsActivity.SettingsFragment.finishDriveRestore((UserSettingsActivity.SettingsFragment)owner,((ProgressDialog)first), ((UserSettingsActivity.SettingsFragment.RestoreResult)second),((Context) third),((ExecutorService)fourth));
                break;
            // The argument order differs from the field order here. fourth becomes the
            // BillingClient and is passed first, first and second are the billing result and query
            // result, and third is the String.
            default: SubscriptionDataActivity.handleQueryResult(((BillingClient)fourth),(BillingResult)first,(QueryProductDetailsResult)second,((SubscriptionDataActivity)owner),((String)third));
                break;
        }
    }

}
