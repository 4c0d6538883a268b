/*
 * Represents one chat message as a Firestore-mapped bean. The no-argument constructor and the
 * getter/setter pairs let the Firestore SDK build instances from documents and write them back.
 * @Keep stops code shrinking from removing or renaming those members. When date is null on write,
 * @ServerTimestamp has Firestore fill it with the server's time.
 */
package com.galridex.reader.entities;

import androidx.annotation.Keep;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

@Keep
public class ChatMessage {

    private String uname;
    private String txt;
    private String uid;
    private String id;
    @ServerTimestamp
    private Date date;
    private boolean isadmin;

    public ChatMessage() {
    }

    /**
     * Stores every argument as given. Passing a null date leaves the timestamp for the server to
     * set on write.
     */
    public ChatMessage(String uname, String txt, String uid, String id, Date date, boolean isadmin) {
        this.uname = uname;
        this.txt = txt;
        this.uid = uid;
        this.id = id;
        this.date = date;
        this.isadmin = isadmin;
    }

    public Date getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public String getTxt() {
        return txt;
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public boolean isIsadmin() {
        return isadmin;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsadmin(boolean isadmin) {
        this.isadmin = isadmin;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    @Override
    public String toString() {
        // Labels txt as message and date as timestamp in the output, so the printed keys differ
        // from the field names.
        return "ChatMessage{" + "uname=" + uname + ", message='" + txt + "', uid='" + uid + "', id='" + id + "', timestamp=" + date + "}";
    }
}
