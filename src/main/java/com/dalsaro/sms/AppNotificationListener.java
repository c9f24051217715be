package com.dalsaro.sms;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Notification listener strategy:
 * 1. Skip messaging apps when SMS can be read directly.
 * 2. Map the package to a sender tag via the static table, the dynamic mapping
 *    from preferences, or the expense regex.
 * 3. On a match, store a TempSms row and hand it to ParseSMS.
 */
@TargetApi(Build.VERSION_CODES.N)
public class AppNotificationListener extends NotificationListenerService
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private TempSms tempSms;
    private Map<String, String> dynamicMap = new HashMap<>();
    private Pattern expensePattern;
    private SharedPreferences prefs;
    private final Gson gson = new Gson();

    /**
     * The pattern is matched case-insensitively, and some words include the spaces around them to
     * narrow the match.
     */
    private static final String DEFAULT_REGEX =
            ".*(money| spent |debited |paid |charge |charged |used for | credited |deposited |received | balance|due on |due by |pay by |AED |INR |USD |SAR |GBP |EUR |BHD |EGP |LKR |QAR |OMR ).*";

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = DataHolder.getInstance().getPreferences(getApplicationContext());
        // The listener is registered before the first load, so a change written during startup
        // still triggers a reload.
        prefs.registerOnSharedPreferenceChangeListener(this);
        loadDynamicMapping();
        loadExpensePattern();
    }

    @Override
    public void onDestroy() {
        // Unregistering the listener, which was registered in onCreate, stops preference callbacks
        // once the service is destroyed.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only the mapping JSON is reloaded on change. The expense pattern is fixed and compiled
        // once in onCreate.
        if ("app_notif_list_json".equals(key)) {
            loadDynamicMapping();
        }
    }

    private void loadDynamicMapping() {
        // An absent key reads as "{}", giving an empty map. If parsing fails, the previous map
        // stays in place and the error is reported through UpdateServerFlags.
        String json = prefs.getString("app_notif_list_json", "{}");
        try {
            dynamicMap = gson.fromJson(json, new TypeToken<Map<String,String>>(){}.getType());
        } catch (Exception e) {
            new UpdateServerFlags(getApplicationContext(),null)
                    .prepareApiRequest("Failed to parse dynamic mapping JSON: "+e);
        }
    }

    private void loadExpensePattern() {
        try {
            expensePattern = Pattern.compile(DEFAULT_REGEX, Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            new UpdateServerFlags(getApplicationContext(),null).prepareApiRequest("Invalid regex, using default: "+e);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // no-op
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Any failure reading preferences leaves the id empty, which only turns off the debug
        // report below.
        String deviceId = "";
        try {
            SharedPreferences prefs = DataHolder.getInstance().getPreferences(getApplicationContext());
            deviceId = prefs.getString("device id", "");
        }catch (Exception e) {}
        Bundle extras = sbn.getNotification().extras;
        if (extras == null) return;

        // Combine title & text
        StringBuilder fullBuilder = new StringBuilder();
        String title = "";
        CharSequence tt = extras.getCharSequence(Notification.EXTRA_TITLE);
        if (tt != null) {
            title = sanitizeNotificationText(tt);
            fullBuilder.append(title);
        }

        CharSequence tb = extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
        if (tb != null) {
            fullBuilder.append(" title_big ").append(sanitizeNotificationText(tb));
        }

        String text = "";
        CharSequence t = extras.getCharSequence(Notification.EXTRA_TEXT);
        if (t != null) {
            text = sanitizeNotificationText(t);
            fullBuilder.append(" text ").append(text);
        }

        // When both are present, the big text replaces the plain text as the body; only fullText
        // keeps both. Example: text "Paid" and big text "Paid AED 10 at shop" gives the body "Paid
        // AED 10 at shop".
        CharSequence bt = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (bt != null) {
            text = sanitizeNotificationText(bt);
            fullBuilder.append(" bigtext ").append(text);
        }
        
        // The builder can start with a separator when there is no title, so sanitising again trims
        // that leading space. Example: title "Alert" and text "AED 5 spent" gives "Alert text AED
        // 5 spent"; with no title it gives "text AED 5 spent".
        String fullText = sanitizeNotificationText(fullBuilder);
        // For this one fixed device id, the current body text is reported to the server before the
        // empty check.
        if(deviceId.equalsIgnoreCase("0123456789abcdef")) {
            new UpdateServerFlags(getApplicationContext(),null).prepareApiRequest("DUBAI_FIRST_DEBUG: "+text);
        }
        // Notifications with no body text are dropped here, even when they have a title. The debug
        // report above still runs first and sends an empty string for them.
        if (text.isEmpty()) return;
        tempSms = new TempSms();
        tempSms.setBody(text);
        // The timestamp is the notification's post time, not the time it is processed.
        tempSms.setTimeInMillis(sbn.getPostTime());
        tempSms.setIsSentToServer(false);

        String pkg = sbn.getPackageName();
        // Packages are skipped only while READ_SMS is granted and the name contains "messag" or
        // "com.dalsaro", per the class strategy of skipping messaging apps when SMS can be read
        // directly. Without that permission, messaging-app notifications go through the mapping
        // below.
        boolean ignore =
                (Utils.hasPermission(getApplicationContext(), "android.permission.READ_SMS") &&
                        (pkg.contains("messag") || pkg.contains("com.dalsaro"))
                );

        if (ignore) return;

        // A static hit decides the sender, so an entry for the same package in the dynamic map is
        // never used.
        boolean hardcoded = tryStaticMapping(pkg, title, fullText);
        if (hardcoded) {
            // For some paths we also need to keep title
            prependTitleForStaticMapping(title, text);
        }

        // The checks short-circuit: the dynamic map is tried only after a static miss, and the
        // regex only after both miss. Each one that matches sets the sender and rewrites the body.
        if (!hardcoded && !tryDynamicMapping(pkg, title) &&
                          !tryRegexMapping(pkg, text, fullText)) {
            return;
        }

        // The row is stored before parsing, so it is kept even if ParseSMS does not produce a
        // transaction from it.
        DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getApplicationContext());
        dbManager.insertDataIntoTempSmsTable(tempSms);

        // Hand off to ParseSMS for processing
        new ParseSMS(this).processAppNotification(tempSms);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    private String sanitizeNotificationText(CharSequence cs) {
        // The helper removes single quotes and backticks, turns form feeds into newlines and
        // trims. A null input gives an empty string.
        if (cs == null) return "";
        return cs.toString()
                .replace("'", "")
                .replace("`", "")
                .replace("\f", "\n")
                .trim();
    }

    /**
     * A JSON value of "null" makes the map null, which is why it is checked here. The title is
     * always prepended with ":", so an empty title gives ":body".
     */
    private boolean tryDynamicMapping(String pkg, String title) {
        if (dynamicMap == null) return false;
        String sender = dynamicMap.get(pkg);
        if (sender == null) return false;

        tempSms.setSender(sender.concat("_NOTIF"));
        tempSms.setBody(title  + ":" + tempSms.getBody());
        return true;
        
    }

    private boolean tryRegexMapping(String pkg, String text, String fullText) {
        // Only the body text is matched, not the title. Keywords with spaces need those spaces in
        // the text: "AED10" misses "AED ", and " spent " needs a character before it. The
        // package-name checks match whatever the text says.
        Matcher m = expensePattern.matcher(text);
        if (m.find() || pkg.toLowerCase().contains("bank") || pkg.toLowerCase().contains("banc") || pkg.toLowerCase().contains("card")) {
            tempSms.setSender("DEF_NOTIF");
            // Example: text "INR 50 debited" from package p gives "INR 50 debited:<fullText>:p".
            tempSms.setBody(tempSms.getBody()+":" + fullText+ ":" + pkg);
            return true;
        }
        return false;
    }

    // Maps known app packages to sender tags
    private boolean tryStaticMapping(String pkg, String title, String fullText) {
        switch (pkg) {
            case "es.bancosantander.apps": tempSms.setSender("SANTANDER_ES_NOTIF"); return true;
            case "com.alaanpay.spender": tempSms.setSender("ALAAN_NOTIF"); return true;
            case "com.wf.wellsfargomobile": tempSms.setSender("WF_NOTIF"); return true;

            // This case puts the title before the body itself. Once that is done the body no
            // longer equals the text, so the generic prepend does not add the title twice.
            case "com.google.android.gm": tempSms.setSender("GMAIL_NOTIF"); if (!title.isEmpty()) tempSms.setBody(title + ":"+tempSms.getBody()); return true;
            case "com.phonepe.app": tempSms.setSender("PHONEPE_NOTIF"); return true;
            case "com.csam.icici.bank.imobile": tempSms.setSender("ICICI_NOTIF"); return true;
            case "com.Barwa": tempSms.setSender("DUKHANBANK_NOTIF"); return true;
            case "hr.asseco.android.jimba.mUCI.bg": tempSms.setSender("BULBANK_NOTIF"); return true;
            case "com.sadapay.app": tempSms.setSender("SADAPAY_NOTIF"); return true;
            case "com.appdeuna.wallet": tempSms.setSender("DEUNA_NOTIF"); return true;
            case "com.chase.sig.android": tempSms.setSender("JPCHASE_NOTIF"); return true;
            case "com.sovereign.santander": tempSms.setSender("SANTANDER_US_NOTIF"); return true;
            case "com.squareup.cash": tempSms.setSender("CASHAPP_NOTIF");  return true;
            case "com.nu.production": tempSms.setSender("NU_NOTIF"); return true;
            case "com.samsung.android.spay": tempSms.setSender("SAMSUNGPAY_NOTIF"); if (!title.isEmpty()) tempSms.setBody(title + ":"+tempSms.getBody()); return true;
            case "com.emiratesnbd.android": tempSms.setSender("EMIRATES_NBD_NOTIF"); return true;
            case "com.jio.myjio": tempSms.setSender("RELJIO_NOTIF"); return true;
            case "com.hbl.android.hblmobilebanking": tempSms.setSender("HBL_NOTIF"); return true;
            case "com.commbank.netbank": tempSms.setSender("COMMBANK_NOTIF"); return true;
            case "sa.com.stcbank": tempSms.setSender("STCBANK_NOTIF"); return true;
            case "capitec.acuity.mobile.prod": tempSms.setSender("CAPITEC_NOTIF"); return true;
            case "com.paywithspare.spareclient": tempSms.setSender("SPARE_NOTIF"); return true;
            case "com.rak": tempSms.setSender("RAK_NOTIF"); return true;
            case "com.ocbc.mobilemy": tempSms.setSender("OCBC_NOTIF"); return true;
            case "com.td.myspend": tempSms.setSender("TD_NOTIF"); return true;
            case "hr.asseco.android.intesa.isbd.cib": tempSms.setSender("CIBBANK_NOTIF"); return true;
            case "com.kiya.mahaplus": tempSms.setSender("MAHABANK_NOTIF"); return true;
            case "com.firstdirect.bankingonthego": tempSms.setSender("FIRSTDIRECTUK_NOTIF"); return true;
            case "com.maybank2u.life": tempSms.setSender("MAYBANK_NOTIF"); return true;
            case "com.snb.alahlimobile": tempSms.setSender("SNBALAHLI_NOTIF"); return true;
            case "com.snapwork.hdfc": tempSms.setSender("HDFC_NOTIF"); return true;
            case "in.amazon.mShop.android.shopping": tempSms.setSender("AMAZON_I_NOTIF"); return true;
            case "in.org.npci.upiapp": tempSms.setSender("BHIM_NOTIF"); if (!title.isEmpty())tempSms.setBody(title + ":"+tempSms.getBody()); return true;
            case "ae.hsbc.hsbcuae": tempSms.setSender("HSBCUAE_NOTIF"); return true;
            case "uk.co.hsbc.hsbcukmobilebanking": tempSms.setSender("HSBCUK_NOTIF"); return true;
            // Unlike most title cases, this one appends the title after the body.
            case "net.one97.paytm": tempSms.setSender("PAYTM_NOTIF"); if (!title.isEmpty()) tempSms.setBody(tempSms.getBody() + ":"+title); return true;
            case "com.olacabs.customer": tempSms.setSender("OLA_NOTIF"); return true;
            case "uk.co.santander.santanderUK": tempSms.setSender("SANTANDER_UK_NOTIF"); return true;
            case "com.paypal.android.p2pmobile": tempSms.setSender("PAYPAL_NOTIF");  if (!title.isEmpty()) tempSms.setBody(title + ":"+tempSms.getBody()); return true;
            case "com.google.android.apps.nbu.paisa.user": tempSms.setSender("GPAY_I_NOTIF"); return true;
            case "com.bankalbilad.NewRMB": tempSms.setSender("BANKALBILAD_NOTIF"); return true;
            case "com.citibank.mobile.citiuaePAT": tempSms.setSender("CITIUAE_NOTIF"); return true;
            case "com.ubercab": tempSms.setSender("UBER_NOTIF"); return true;

            case "com.halcom.mobile.hybrid.ext2.kspksi22": tempSms.setSender("SPARKASSE_NOTIF"); return true;
            case "com.alsalambahrain.digitalbanking": tempSms.setSender("ALSALAM_NOTIF"); return true;
            case "ae.gov.adnoc":tempSms.setSender("ADNOC_NOTIF"); return true;
            case "ar.com.santander.rio.mbanking":tempSms.setSender("SANTANDER_AR_NOTIF"); return true;
            case "com.alrajhiretailapp":tempSms.setSender("ALRAJHI_NOTIF"); return true;
            case "com.adcbmobile.pfm": tempSms.setSender("ADCB_BUDDY_NOTIF"); return true;

            case "com.globe.gcash.android": tempSms.setSender("GCASH_NOTIF"); return true;
            case "com.filo.client": tempSms.setSender("FILO_NOTIF"); return true;
            
            case "com.vaibhavkalpe.android.khatabook" : tempSms.setSender("KHATA_NOTIF"); return true;

            case "com.emiratesislamic.android": tempSms.setSender("EI_BANK_NOTIF"); return true;

            case "money.jupiter": tempSms.setSender("JUPITER_NOTIF"); return true;
            case "com.revolut.revolut": tempSms.setSender("REVOLUT_NOTIF"); return true;

            case "com.mbankuae.amcb": tempSms.setSender("MBANK_NOTIF"); return true;
            case "com.varomoney.bank": tempSms.setSender("VAROBANK_NOTIF"); return true;

            case "com.samsung.android.samsungpay.gear": tempSms.setSender("SAMSUNGWATCH_NOTIF"); if (!title.isEmpty()) tempSms.setBody(title + ":"+tempSms.getBody()); return true;

            case "com.app.ecobank":tempSms.setSender("ECOBANK_NOTIF"); return true;
            case "io.wio.retail": tempSms.setSender("WIO_RT_NOTIF"); return true;
            case "io.wio.sme": tempSms.setSender("WIO_BS_NOTIF"); return true;
            case "me.livx.android": tempSms.setSender("LIV_NOTIF"); return true;

            case "com.cbd.mobile": tempSms.setSender("CBD_NOTIF"); return true;
            case "com.sib.retail": tempSms.setSender("SIB_NOTIF"); return true;
            case "com.axis.mobile": tempSms.setSender("AXIS_NOTIF"); return true;
            case "com.fab.personalbanking": tempSms.setSender("FAB_NOTIF"); return true;
            case "com.bankfab.pbg.ae.dubaifirst": tempSms.setSender("DUBAI_FIRST_NOTIF"); return true;
            case "ae.ahb.digital.test": tempSms.setSender("ALHILAL_NOTIF"); return true;
            case "ae.ahb.digital": tempSms.setSender("ALHILALD_NOTIF"); return true;
            case "co.you.youapp": tempSms.setSender("YOUTRIP_NOTIF"); return true;
            case "com.scb.ae.bmw": tempSms.setSender("STANCHARTUAE_NOTIF"); return true;
            case "com.gustavoas.sumup": tempSms.setSender("SUMUP_NOTIF"); return true;
            case "com.idfcfirstbank.optimus": tempSms.setSender("IDFC_NOTIF"); return true;
            case "in.jfs.jiofinance": tempSms.setSender("JPBL_NOTIF"); return true;
            // Fall-through cases: both packages get the same tag.
            case "co.mona.android":
            case "com.defi.wallet": tempSms.setSender("CRYPTO_NOTIF"); return true;
            
            case "com.truecaller": tempSms.setSender("TRUECALLER_NOTIF"); return true;
            case "com.cimb.cimbocto": tempSms.setSender("CIMB_NOTIF"); return true;
            case "com.bpi.ng.app": tempSms.setSender("BPI_NOTIF"); return true;
            case "za.co.nedbank": tempSms.setSender("NEDBANK_NOTIF"); return true;
            case "za.co.fnb.connect.itt": tempSms.setSender("FNB_NOTIF"); return true;
            case "ph.seabank.seabank": tempSms.setSender("SEABANK_NOTIF"); return true;
            case "mv.com.bml.mib": tempSms.setSender("BML_NOTIF"); return true;
            case "fi.spankki": tempSms.setSender("SMOBILLI_NOTIF"); return true;
            case "pl.bzwbk.bzwbk24": tempSms.setSender("SANTANDER_PL_NOTIF");  return true;
            case "eu.eleader.mobilebanking.nbk": tempSms.setSender("NBK_NOTIF"); return true;
            case "com.rhbgroup.rhbmobilebanking": tempSms.setSender("RHB_NOTIF"); return true;
            case "com.scb.pk.bmw": tempSms.setSender("STANCHART_PK_NOTIF"); return true;
            case "com.revolut.business": tempSms.setSender("REVOLUT_B_NOTIF"); return true;
            case "com.cbt.ajmandigital": tempSms.setSender("AJMAN_NOTIF"); return true;

            case "com.naviapp": tempSms.setSender("NAVI_NOTIF");return true;
           
            case "com.grabtaxi.passenger": tempSms.setSender("GRAB_NOTIF"); return true;
            case "com.nationstrust.frimi": tempSms.setSender("FRIMI_NOTIF"); return true;
            case "com.cbq.CBMobile": tempSms.setSender("CBQ_NOTIF");
                                        return true;
            case "com.mobikwik_new":tempSms.setSender("MOBIKWIK_NOTIF");return true;
            case "app.tabby.client":
                tempSms.setSender("TABBY_NOTIF");
                if (!title.isEmpty()) tempSms.setBody(tempSms.getBody() + ":"+title);

                return true;
            
            case "pk.com.telenor.phoenix": tempSms.setSender("EASYPAISA_NOTIF");return true;
            case "my.rytbank.app": tempSms.setSender("RYT_NOTIF");return true;

            case "com.askari": tempSms.setSender("ASKARI_NOTIF");return true;
            
            case "com.easilydo.mail":tempSms.setSender("EASILYDO_NOTIF");return true;
            case "in.irisbyyes.app": tempSms.setSender("YESBANK_NOTIF");return true;
            case "eu.faircode.email": tempSms.setSender("FAIRCODE_NOTIF");return true;

            case "com.yellowpepper.pichincha": tempSms.setSender("PICHINCHA_NOTIF");return true;
            case "com.ofss.tx.meezan": tempSms.setSender("MEEZAN_NOTIF");  return true;
            case "com.sofi.mobile": tempSms.setSender("SOFI_NOTIF");return true;
            case "com.yahoo.mobile.client.android.mail": tempSms.setSender("YAHOO_NOTIF");
                                                            if (!title.isEmpty()) tempSms.setBody(title + ":"+tempSms.getBody());
                                                            return true;
            case "com.yahoo.mobile.client.android.mail.lite": tempSms.setSender("YAHOO_L_NOTIF");
                                                            if (!title.isEmpty()) tempSms.setBody(title + ":"+tempSms.getBody());
                                                            return true;
            
            case "com.adcb.bank": tempSms.setSender("ADCB_NOTIF");return true;
            case "com.adcb.nexgen": tempSms.setSender("ADCB_NOTIF");return true;
            case "com.barclays.android.barclaysmobilebanking": tempSms.setSender("BARCLAYS_NOTIF");return true;
            case "com.dbs.sg.posbmbanking": tempSms.setSender("POSB_NOTIF");return true;
            case "com.dib.app": tempSms.setSender("DIB_NOTIF");return true;
            case "com.bankislam.bimbmobile": tempSms.setSender("BIMB_NOTIF");return true;
            // The body is replaced with fullText, which carries the labelled title and text parts.
            case "com.transferwise.android": tempSms.setSender("WISE_NOTIF"); tempSms.setBody(fullText);return true;

            case "br.com.neon": tempSms.setSender("NEON_NOTIF");return true;
            case "com.ge.capital.konysbiapp": tempSms.setSender("SBICARD_NOTIF");return true;
            case "com.c6bank.app": tempSms.setSender("C6_NOTIF");return true;
            case "de.santander.presentation": tempSms.setSender("SANTANDER_DE_NOTIF");return true;
            case "com.epifi.paisa": tempSms.setSender("EPIFI_NOTIF");return true;
            case "com.iexceed.unoConsumerBanking": tempSms.setSender("UNOBANK_NOTIF");return true;
            case "com.urpay.consumer": tempSms.setSender("URPAY_NOTIF");return true;
            case "com.google.android.apps.walletnfcrel": tempSms.setSender("GOOGLEW_NOTIF");
                                                        // This one appends fullText to the body rather than
                                                        // replacing it.
                                                        tempSms.setBody(tempSms.getBody() + ":"+fullText);
                                                        return true;
            case "com.wealthsimple.trade": tempSms.setSender("WEALTHSIMPLE_NOTIF");return true;
            case "indwin.c3.shareapp": tempSms.setSender("SLICE_NOTIF");return true;

            case "com.ofss.gbkprodret": tempSms.setSender("GULFBANK_NOTIF");return true;
            case "com.spotware.ct": 
            case "com.pepperstone.ct": tempSms.setSender("CTRADER_NOTIF");return true;
            case "com.fineco.it": tempSms.setSender("FINECO_NOTIF");return true;
            case "com.infonow.bofa": tempSms.setSender("BOFA_NOTIF");return true;
            case "com.rbs.mobile.android.natwest": tempSms.setSender("NATWEST_NOTIF"); 
                                                // the NatWest tag is overwritten with the Santander ES tag
                                                tempSms.setSender("SANTANDER_ES_NOTIF"); return true;

            case "com.msf.kbank.mobile": tempSms.setSender("KOTAK_NOTIF");return true;
            case "com.db.businessline.cardapp": 
            case "com.db.pwcc.dbmobile": tempSms.setSender("DEUTSCHE_NOTIF");return true;

            case "com.kotak811mobilebankingapp.instantsavingsupiscanandpayrecharge": tempSms.setSender("KOTAK811_NOTIF");return true;
            case "com.moniepoint.personal": tempSms.setSender("MONIEPOINT_NOTIF");return true;
            case "br.com.rico.mobile": tempSms.setSender("RICO_NOTIF");return true; 
            case "com.payoneer.android": tempSms.setSender("PAYONEER_NOTIF");return true;
            case "io.telda.app": tempSms.setSender("TELDA_NOTIF");return true;
            case "com.avanza.ambitwizfbl": tempSms.setSender("FAYSAL_NOTIF");return true;
            case "com.riyadbank.digitalmobile": tempSms.setSender("RIYADBANK_NOTIF");return true;

            case "com.latuabancaperandroid": tempSms.setSender("INTESA_NOTIF");return true;
            case "com.aspireapp.sg": tempSms.setSender("ASPIRE_NOTIF");return true;
            case "com.truist.mobile": tempSms.setSender("TRUIST_NOTIF");return true;
            case "com.sbi.lotusintouch":
            case "com.sbi.SBIFreedomPlus": tempSms.setSender("SBI_NOTIF");return true;
            case "com.navyfederal.android": tempSms.setSender("NFCU_NOTIF");return true;
            case "com.techlogix.mobilinkcustomer": tempSms.setSender("JAZZCASH_NOTIF");return true;
            case "com.hdfcbank.payzapp": tempSms.setSender("PAYZAPP_NOTIF");return true;
            case "com.samsung.android.email.provider": tempSms.setSender("SAMSUNGEMAIL_NOTIF");
                                                            if (!title.isEmpty()) tempSms.setBody(title + ":"+tempSms.getBody());
                                                            return true;
            case "com.Version1": tempSms.setSender("PNB_NOTIF");return true;
            case "com.nexta.nexta": tempSms.setSender("NEXTA_NOTIF");return true;
            case "com.dreamplug.androidapp": tempSms.setSender("CRED_NOTIF");return true;
            case "team.opay.pay": tempSms.setSender("OPAY_NOTIF");return true;
            case "my.com.tngdigital.ewallet": tempSms.setSender("TNG_NOTIF");return true;
            case "com.vivacash.sadad": tempSms.setSender("STCPAY_NOTIF");return true;
            case "com.adib.mobile": tempSms.setSender("ADIB_NOTIF");return true;
            case "mx.bancosantander.supermovil": tempSms.setSender("SANTANDER_MX_NOTIF");return true;
            case "com.uab.personal": tempSms.setSender("UAB_NOTIF");return true;
            case "com.simpl.android": tempSms.setSender("SIMPL_NOTIF");return true;
            case "com.vipera.ts.starter.MashreqAE": tempSms.setSender("MASHREQ_NOTIF");return true;

            // Exact package names are tried before these substring rules, so a listed package such
            // as one starting "com.scb." keeps its own tag. Of the rules below, the first that
            // matches wins.
            default:
                String lc = pkg.toLowerCase();

                if (lc.startsWith("com.bbva.")) {
                    tempSms.setSender("BBVA_NOTIF");
                    // The body here begins with the lowercased package and the title. An empty
                    // title still leaves both separators, e.g. "com.bbva.x::body". Because the
                    // body no longer equals the text, the later title prepend does not apply.
                    tempSms.setBody(lc + ":" + title + ":" + tempSms.getBody());
                    return true;
                }
                if (lc.contains("app.scb.breeze.") || lc.contains(".stanch") || lc.contains("com.scb.")) {
                    tempSms.setSender("STANCHART_NOTIF");
                    tempSms.setBody(lc + ":" + title + ":" + tempSms.getBody());
                    return true;
                }
                if (lc.contains(".citi")) {
                    tempSms.setSender("CITI_NOTIF");
                    tempSms.setBody(lc + ":" + title + ":" + tempSms.getBody());
                    return true;
                }
                if ( lc.contains(".amex") || lc.contains(".american")) {
                    tempSms.setSender("AM_NOTIF");
                    tempSms.setBody(lc + ":" + title + ":" + tempSms.getBody());
                    return true;
                }
                if (lc.contains(".amazon")) {
                    tempSms.setSender("AMAZON_NOTIF");
                    tempSms.setBody(lc + ":" + title + ":" + tempSms.getBody());
                    return true;
                }
                // On a miss the sender and body are left untouched for the dynamic and regex
                // checks.
                return false;
        }
    }

    /**
     * The title is prepended only when the mapping case left the body equal to the text. Cases
     * that already added the title, prefixed the package, or replaced the body are not changed
     * again. Example: title "Card used" and body "AED 20" gives "Card used : AED 20".
     */
    private void prependTitleForStaticMapping(String title, String text) {
        if (!title.isEmpty() && text.equals(tempSms.getBody())) {
            tempSms.setBody(title + " : " + tempSms.getBody());
        }
    }
}
