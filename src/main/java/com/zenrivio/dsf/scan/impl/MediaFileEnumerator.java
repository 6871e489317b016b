/*
 * Yields a FileScanObj for the "_data" path of each row in six MediaStore tables: audio, video and
 * images, each external then internal. uriIndex and rowIndex act as one position across the
 * tables. Every findNextObj call runs a fresh query, skips tables with no row at rowIndex, reads
 * that row and advances, moving to the next table after its last row. hasNext prefetches into
 * nextObj, and next hands it out tagged with progress. A null from findNextObj, including after a
 * logged exception, ends the enumeration.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.intel.android.logging.LeakTracer;
import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;

public class MediaFileEnumerator implements ContentEnumerator {
  private Context appContext = null;
  private ScanObj nextObj = null;
  private float weight = 1.0f, progress = 0.0f; 
  private final Uri mediaUris[] = {
                  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                  MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                  MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.INTERNAL_CONTENT_URI
                  };
  private int uriIndex = 0, rowIndex = 0;
  
  public MediaFileEnumerator(Context ctx) {
    if(ctx != null) {
      appContext = ctx.getApplicationContext();
    }
    
    LeakTracer.track(this, "MediaFileEnumerator");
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
    ScanObj obj;
    
    obj = nextObj;
    if(nextObj == null) {
      obj = findNextObj();
    }
    
    if(obj != null) {
      obj.setAttribute("DeviceContentEnumerator.Progress", progress);
    }
    
    nextObj = null;
    return obj;
  }
 
  //returns the next media file obj, or null if there is none left
  private ScanObj findNextObj() {
    Uri uri;
    int count;
    ScanObj nextFileObj = null;
    
    Cursor cursor = null;
    ContentResolver cr = appContext.getContentResolver();
    try {
      // Once all six tables are used up, every call returns null until reset.
      if(uriIndex >= mediaUris.length) {
        return null;
      }

      do {
        uri = mediaUris[uriIndex];
        cursor = cr.query(uri,
            new String[] { "_data" }, null, null, null);
        count = cursor.getCount();
        if(count != 0 && count > rowIndex) {
          break;
        }

        //Move on to the next Uri
        cursor.close();
        cursor = null;
        uriIndex++;
        rowIndex = 0;
      } while(uriIndex < mediaUris.length);
  
      // A null cursor here means the loop ran past the last table. rowIndex is advanced at once,
      // so the row just read already counts toward the progress figure below.
      if(cursor == null || !cursor.moveToPosition(rowIndex++)) {
        return null;
      }
      
      int index = cursor.getColumnIndexOrThrow("_data");
      String path = cursor.getString(index);
      
      if(TextUtils.isEmpty(path)) {
        return null;
      }
      
      //Get the progress of the Media Enumeration
      progress = ((float)rowIndex / (float)count) / mediaUris.length +
            ((float)(uriIndex-1) / (float)mediaUris.length);
      
      //Reset for next Uri
      if(count <= rowIndex) {
        uriIndex++;
        rowIndex = 0;
      }
  
      nextFileObj = new FileScanObj(path);
    } catch(Exception ex) {
      LogFacade.verbose("MediaFileEnumerator", "getMediaDirectories", ex);
    } finally {
      // The cursor is closed on every path, so the next call always queries again.
      if(cursor != null) {
        cursor.close();
      }
    }
    
    return nextFileObj;
  }
  
  @Override
  public void open() {
  }
  
  @Override
  public void reset() {
    progress = 0.0f;
    // Rewinds to the first row of the first table; open does nothing, so restart behaves like
    // reset.
    uriIndex = rowIndex = 0;
  }

  @Override
  public String getContentType() {
    return ContentType.FILE.getName();
  }

  @Override
  public float getWeight() {
    return weight;
  }
  
  @Override
  public void restart() {
    reset();
    open();
  }
  
  @Override
  public String getName() {
    return getClass().getName();
  }
}
