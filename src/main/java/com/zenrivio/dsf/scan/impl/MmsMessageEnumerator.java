/*
 * Enumerates MMS rows from a content URI, by default the MMS provider. open builds a selection and
 * argument list from whichever filters the constructor set, then queries all columns sorted by
 * date. findNextObj walks that cursor one position per call, wrapping each row in an
 * MmsBodyScanObj. open must run before iteration, since with no cursor findNextObj returns null.
 * reset closes the cursor, while restart only rewinds position and progress and keeps it.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.database.Cursor;

import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.util.ArrayList;
import java.util.List;

public class MmsMessageEnumerator extends MessageBaseEnumerator {
  private int count = 0;
  private Cursor bodyCursor = null;
  
  public MmsMessageEnumerator(Context ctx) {
    super(ctx, "content://mms/");
  }

  /**
   * Selects only rows whose _id is greater than id; open ignores an id of zero or less.
   */
  public MmsMessageEnumerator(Context ctx, int id) {
    super(ctx, "content://mms/");
    this.idFilterValue = id;
  }
 
  /**
   * The account string is used directly as the query URI, and when date is zero or more only rows
   * dated later are selected.
   */
  public MmsMessageEnumerator(Context ctx, String account, long date) {
    super(ctx, account);
    this.dateFilter = date;
  }
  
  public MmsMessageEnumerator(Context ctx, List<Integer> boxIds, List<String> ids) {
    super(ctx, "content://mms/");
    
    this.idFilter = ids;
    this.boxFilter = boxIds;
  }

  @Override
  public void open() {
    if(bodyCursor != null) {
      bodyCursor.close();
    }
    
    StringBuilder whereSb = new StringBuilder();
    List<String> filterMessageId = new ArrayList<String>();
    StringBuilder sortSb = new StringBuilder();
    
    // A positive id threshold takes precedence over the id list. Example: ids ["4","9"] and boxes
    // [1,2] give "(_id=? or _id=?) and (msg_box=? or msg_box=?)" with arguments 4, 9, 1, 2, in the
    // same order as the placeholders.
    if(idFilterValue > 0) {
      whereSb.append("_id").append(">? ");
      filterMessageId.add(String.valueOf(idFilterValue));
    } else if(idFilter != null && idFilter.size() > 0) {
      whereSb.append("(");
      
      for(int i=0; i<idFilter.size(); i++) {
        if(i != 0) {
          whereSb.append(" or ");
        }
        
        whereSb.append("_id").append("=?");
        filterMessageId.add(idFilter.get(i));
      }
      
      whereSb.append(")");
    }

    if(boxFilter != null && boxFilter.size() > 0) {
      if(whereSb.length() > 0) {
        whereSb.append(" and ");
      }
      
      whereSb.append("(");
      
      for(int i=0; i<boxFilter.size(); i++) {
        if(i != 0) {
          whereSb.append(" or ");
        }
        
        whereSb.append("msg_box").append("=?");
        filterMessageId.add(String.valueOf(boxFilter.get(i)));
      }
      
      whereSb.append(")");
    }
    
    // Negative dates add no clause; the value -1000 instead switches the sort to newest first.
    if(this.dateFilter >= 0) {
      if(whereSb.length() > 0) {
        whereSb.append(" and ");
      }
      
      whereSb.append("date" + ">?");
      filterMessageId.add(String.valueOf(this.dateFilter));
    }
     
    sortSb.append("date");    
    if(this.dateFilter == -1000L) {
      sortSb.append(" DESC");
    }
    
    try {
      bodyCursor = this.appContext.getContentResolver().query(this.messageUri,  
          null,
          whereSb.toString(),
          filterMessageId.toArray(new String[0]),
          sortSb.toString());
    } catch (SecurityException e) {
      // On a permission failure the exception is logged and not rethrown.
      LogFacade.info("MmsMessageEnumerator", "[open]Permission Denial: android.permission.READ_SMS", e);
    }
  }

  @Override
  public void reset() {
    position = 0;
    progress = 0.0f;
   
    if(bodyCursor != null) {
      bodyCursor.close();
      bodyCursor = null;
    }    
  }

  @Override
  public String getContentType() {
    return ContentType.MMS.getName();
  }
  
  @Override
  public void restart() {
    // Unlike reset, this keeps the cursor open, so enumeration starts again from its first row
    // without a new query.
    position = 0;
    progress = 0.0f;
  }

  @Override
  public String getName() {
    return getClass().getName();
  }

  private ScanObj findNextMessage() {
    ScanObj object =  null;  
    try {
      count = bodyCursor.getCount();
      if(position < count && bodyCursor.moveToPosition(position)) { //returns true if success otherwise false
        object = new MmsBodyScanObj(appContext, bodyCursor);
        // Progress counts the row being returned: the first of four rows gives 0.25, and the last
        // gives 1.0.
        progress = ((float)Float.valueOf(position+1) / (float)count); //Get the progress of message enumeration
        position = position + 1;
      }
    } catch(Exception ex) {
      // Any failure is logged and yields null, which ends the enumeration.
      LogFacade.verbose("MmsMessageEnumerator", "doFindNextMessageBodyScanObj", ex);
    }
    return object;
  }

  @Override
  protected ScanObj findNextObj() {
    if(LogFacade.isLoggable("MmsMessageEnumerator", 3)) {
      LogFacade.debug("MmsMessageEnumerator", "find next mBodyCursor = " + bodyCursor);
    }
    ScanObj object = null;
    
    if(appContext != null && messageUri != null && bodyCursor != null) {
      object = findNextMessage();
      if(object != null && LogFacade.isLoggable("MmsMessageEnumerator", 3)) {
        MessageScanObj msgScanObj = (MessageScanObj)object;
        LogFacade.debug("MmsMessageEnumerator", "Msg Id = " + msgScanObj.getMsgId() +
            "\nSubject = " + msgScanObj.getSubject() +
            "\nBody = " + msgScanObj.getBody() +
            "\nAddress = " + msgScanObj.getAddress() +
            "\nBox = " + msgScanObj.getBox() +
            "\nDate = " + msgScanObj.getDate()+ 
            "\nProgress = " + progress
            );
      } 
    } 
    return object;
  }
}
