/*
 * Holds one staged message in TEMP_SMS_TB: body, sender, time, message id, status, error code and
 * city, with counters and flags beside them. Some fields have only a setter, some only a getter
 * and some neither. ORMLite reads and writes every annotated field directly, so all of them
 * persist regardless of their accessors.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A staged inbox message waiting to be parsed. */
@DatabaseTable(tableName = "TEMP_SMS_TB")
public class TempSms {
    @DatabaseField(generatedId = true, columnName = "id") private int id;
    /**
     * Stored in column au. getActed_upon is its only accessor, so within the app its value comes
     * only from ORMLite loading a row.
     */
    @DatabaseField(columnName = "au") private int acted_upon;
    @DatabaseField private String body = "";
    @DatabaseField private String city = "";
    @DatabaseField private String errorCode = "";
    @DatabaseField private String hops = "";
    @DatabaseField private int messageId;
    @DatabaseField private int parsingCount;
    @DatabaseField private String sender = "";
    @DatabaseField(columnName = "is_sent_to_server") private boolean sentToServer;
    @DatabaseField private String status = "";
    @DatabaseField private long timeInMillis;
    /**
     * isSmsParsed and tid have no accessors at all, so their values come only from ORMLite loading
     * a row.
     */
    @DatabaseField private boolean isSmsParsed;
    @DatabaseField private int tid;

    public TempSms() {
    }

    public int getActed_upon() { return acted_upon; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public void setCity(String city) { this.city = city; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public String getHops() { return hops; }
    public int getId() { return id; }
    public void setMessageId(int messageId) { this.messageId = messageId; }
    public int getParsingCount() { return parsingCount; }
    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender; }
    public void setIsSentToServer(boolean sentToServer) { this.sentToServer = sentToServer; }
    public void setStatus(String status) { this.status = status; }
    public void setTimeInMillis(long timeInMillis) { this.timeInMillis = timeInMillis; }
}
