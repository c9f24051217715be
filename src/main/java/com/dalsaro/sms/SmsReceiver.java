package com.dalsaro.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.TempSms;

/**
 * An incoming SMS (SMS_RECEIVED): its parts are joined into one message, which is staged as a TempSms row and
 * handed to ParseSMS, as AppNotificationListener does for bank-app notifications. Messages from a person's number
 * are not staged.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0) return;
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) {
            body.append(part.getMessageBody());
        }
        // Timed when received, as the phone's SMS inbox dates it.
        TempSms tempSms = ParseSMS.toStage(context, parts[0].getOriginatingAddress(), body.toString(), System.currentTimeMillis());
        if (tempSms == null) return;
        DatabaseManager.getDataBaseManager(context).insertDataIntoTempSmsTable(tempSms);
        new ParseSMS(context).processAppNotification(tempSms);
    }
}
