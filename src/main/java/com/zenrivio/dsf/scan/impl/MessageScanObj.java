/*
 * Base scan object for one message, with fields filled by subclasses. The body is the scanned
 * content, and the display name and id are derived from the other fields. Two objects are equal
 * when they have the same class and the same hash of msgId, subject, body, address, box and
 * altSubject.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.dsf.scan.core.ScanObj;

import java.io.UnsupportedEncodingException;

public abstract class MessageScanObj extends ScanObj {
  protected int msgId;
  protected String body;
  protected String address;
  protected int flags = 0;
  protected int box = -1;
  protected long date = 0;
  protected Context appContext;
  protected String subject;
  protected String source;
  protected String unused;
  protected String altSubject;

  public MessageScanObj(Context context, String type, String source) {
    super(type);

    if(context != null) {
      appContext = context.getApplicationContext();
    }
    this.source = source;
  }

  /**
   * Falls back from subject to body to altSubject to the empty string, treating the placeholder
   * text as empty. If every character survives a Latin-1 round trip, the bytes are decoded again
   * as UTF-8, so text such as "Ã©" becomes "é".
   */
  private String getDisplayText() {
    String displayTxt = subject;

    if(TextUtils.isEmpty(displayTxt) || "$(VSMEMTPYSTR)".equals(displayTxt)) {
      if(TextUtils.isEmpty(body)){
        displayTxt = "";
      } else {
        displayTxt = body;
      }
    }

    if(TextUtils.isEmpty(displayTxt) || "$(VSMEMTPYSTR)".equals(displayTxt)){
      displayTxt = TextUtils.isEmpty(altSubject)? "" : altSubject;
    }

    try {
      if(displayTxt.equals(new String(displayTxt.getBytes("ISO-8859-1"), "ISO-8859-1"))) {
        displayTxt = new String(displayTxt.getBytes("ISO-8859-1"), "UTF-8");
      }
    } catch(UnsupportedEncodingException ex) {
      //no-op
    }

    return displayTxt;
  }

  @Override
  public boolean equals(Object e) {
    boolean retval = false;

    if(this == e) {
      retval = true;
    } else if(e == null || e.getClass() != this.getClass()) {
      retval = false;
    } else {
      MessageScanObj other = (MessageScanObj) e;
      retval = other.hashCode() == hashCode();
    }

    return retval;
  }

  @Override
  public int hashCode() {
    // Null fields are joined in as the text "null".
    return (String.valueOf(msgId) + subject + body + address + box + altSubject).hashCode();
  }

  @Override
  public DataType getDataType() {
    return DataType.DATA;
  }

  @Override
  public String getLocation() {
    return null;
  }
  
  @Override
  public byte[] getContent() {
    // Encoded with the platform default charset; a null body gives null content.
    return (body != null)? body.getBytes() : null;
  }

  @Override
  public String getDisplayName() {
    return getDisplayText();
  }
  
  /**
   * Example: msgId 7, date 1000, flags 2 and box 1 give "7:1000:2:1", while box 3 gives "7:0:0:3".
   */
  @Override
  public String getId() {
    // box 3 uses fixed values for date and flags
    return (box == 3) ? String.valueOf(msgId)+ ":" + 0 + ":" + "0" + ":" + box :
        String.valueOf(msgId) + ":" + String.valueOf(date) + ":" + flags + ":" + box;
  }
  
  public int getMsgId() {
    return msgId;
  }
  
  public String getSubject() {
    return subject;
  }
  
  public String getBody() {
    return body;
  }
  
  public long getDate() {
    return date;
  }
  
  public String getAddress() {
    return address;
  }
  
  public int getBox() {
    return box;
  }
}
