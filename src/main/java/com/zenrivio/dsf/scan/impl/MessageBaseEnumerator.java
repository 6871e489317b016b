/*
 * Supplies one-object lookahead iteration for message enumerators; subclasses provide findNextObj
 * and read the protected filter fields when they build queries. Each object handed out gets the
 * current progress and the limit set through setLimit.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.net.Uri;

import com.intel.android.logging.LeakTracer;
import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.util.List;

public abstract class MessageBaseEnumerator implements ContentEnumerator {
  protected Context appContext = null;
  protected Uri messageUri = null;
  
  protected ScanObj nextObj = null;
  protected float progress = 0.0f;
  protected int position = 0;
  /**
   * Zero until setLimit is called; next copies it onto every object it returns.
   */
  private int limit;
  protected List<String> idFilter = null;
  protected List<Integer> boxFilter = null;
  
  /**
   * The value -1 marks the date and id filters as unset.
   */
  protected long dateFilter = -1;
  protected int idFilterValue = -1;
  
  private float weight = 0.5f;
  
  public MessageBaseEnumerator(Context ctx, String uri) {
    if(ctx != null) {
      appContext = ctx.getApplicationContext();
    }

    messageUri = Uri.parse(uri);
    LeakTracer.track(this, "MessageBaseEnumerator");
  }

  public final void setLimit(int limit) {
    this.limit = limit;
  }

  @Override
  public float getWeight() {
    return weight;
  }
  
  @Override
  public boolean hasNext() {
    if(nextObj == null) {
      nextObj = findNextObj();
    }
    
    return (nextObj != null);
  }

  @Override
  public ScanObj next() {
    ScanObj obj = nextObj;
    // When next is called without hasNext, it fetches directly instead of using the lookahead.
    if(nextObj == null) {
      obj = findNextObj();
    }
    
    if(obj != null) {
      obj.setAttribute("DeviceContentEnumerator.Progress", progress);
      obj.setLimit(limit);
    }
    
    if(LogFacade.isLoggable("MessageBaseEnumerator", 3)){
      LogFacade.debug("MessageBaseEnumerator", "progress : " + progress);
    }
    // Cleared so the following hasNext fetches a new object.
    nextObj = null;
    return obj;
  }
    
  protected abstract ScanObj findNextObj();
}
