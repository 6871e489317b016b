/*
 * Describes one media file for backup: its path, names, size, timestamp and data type, plus a
 * small status machine and a lazily built thumbnail. The constructor derives the media id from the
 * type code, formats the date and reads the file size. getThumbnail uses that id to find a
 * thumbnail through MediaStore, scales it and caches it until recycleThumbnail frees it. The set
 * methods move the state, the is methods read it, and getStatusText turns it into user text that
 * in most states includes the size in kilobytes.
 */
package com.ixsarix.backup;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.intel.android.logging.LogFacade;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.StringUtils;

import java.io.File;

public class FileInfo
{
    private static final String TAG = "FileInfo";
    
    /**
     * WAITING_FOR_RESOURCE and SUCCESS get their own text in getStatusText; IDLE, GOT_RESOURCE and
     * FILE_NOT_FOUND share the default size text.
     */
    enum State
    {
        IDLE, WAITING_FOR_RESOURCE, GOT_RESOURCE, SUCCESS, FILE_NOT_FOUND
    };
    
    public String path;
    public String name;
    public String title;
    public long fileSize;
    public int typeCode; //The ID of this entry
    /**
     * Derived from typeCode in the constructor and used as the image_id when looking up a
     * thumbnail.
     */
    public int mediaId;
    public long timestamp;
    public String dateText;
    public DataTypes dataType;
    /**
     * Cached scaled thumbnail; null until getThumbnail succeeds and null again after
     * recycleThumbnail.
     */
    Bitmap thumbnail = null;

    /**
     * Pixel length of the longer side of a scaled thumbnail.
     */
    private static float thumbnailSize = 80.0f;
    
    /**
     * Starts IDLE and changes only through the set methods below.
     */
    private State state = State.IDLE;
    
    public FileInfo(int typeCode, DataTypes dataType, String name, String path, String title, long timestamp)
    {
        this.path = path;
        this.typeCode = typeCode;
        
        // the media id is the type code without its first digit
        StringBuilder idString = new StringBuilder();
        // For example 2345 becomes 345. A one-digit code leaves nothing to parse, so the
        // constructor throws NumberFormatException. For a negative code the minus sign is the
        // character dropped, so -345 gives 345.
        idString.append(typeCode);
        idString = new StringBuilder(idString.toString().substring(1));
        this.mediaId = Integer.parseInt(idString.toString());
        
        this.title = title;
        this.name = name;
        this.dataType = dataType;
        this.timestamp = timestamp;
        // The timestamp is read as milliseconds since the epoch; hh is the 12-hour field.
        this.dateText = (String) android.text.format.DateFormat.format("MM/dd/yyyy hh:mm:ss", this.timestamp);
        
        // Reads the size from disk at construction, so a file missing at that moment gives size 0
        // rather than an error.
        updateFileSize();
        
        LogFacade.debug (TAG, "Creating a new FileInfo Object");
        
        if (LogFacade.isLoggable (TAG, 3))
        {
            LogFacade.debug (TAG, "Path = " + this.path);
            LogFacade.debug (TAG, "Name = " + this.name);
        }
    }
    
    private Uri getThumbnailUri()
    {
        Uri uri = null;
        // Only photos on internal and external storage have a thumbnail source. Every other type,
        // videos included, gets a null URI and therefore no thumbnail.
        switch(dataType)
        {            
            case PHOTOS:
                uri = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
                break;
            case PHOTOS_MC:
                uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
                break;
            default:
                uri = null;
                break;
        }        
        return uri;
    }

    /**
     * Loads and scales down the thumbnail once; later calls return the
     * cached bitmap.
     */
    public Bitmap getThumbnail(Context context)
    {        
        // A null cache means loading is attempted on every call, so after a failure, or for a type
        // without thumbnails, each call tries again.
        if(thumbnail == null)
        {
            Uri uri = getThumbnailUri();
            
            //If uri is null, then no thumbnail can be loaded
            if(null ==uri)
            {
                return null;
            }
            
            Cursor cursor = null;
            try
            {                   
                // Asks MediaStore for the stored thumbnail file of this image, selecting by the
                // numeric media id.
                cursor = context.getContentResolver().query(uri,
                        new String[] { MediaStore.Images.Thumbnails.DATA },
                        "image_id=" + this.mediaId, null, null);
                
                // When MediaStore has no thumbnail row, or the query gives no cursor, the original
                // file is decoded instead.
                String thumbnailPath = this.path;
                if(cursor != null && cursor.moveToFirst())
                {
                    thumbnailPath = cursor.getString(0);
                }
                
                // Closed as soon as the path is read; setting it to null keeps the finally block
                // from closing it a second time.
                if (cursor != null)
                {
                    cursor.close();
                    cursor = null;
                }
                
                if(thumbnailPath != null && thumbnailPath.length() != 0)
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a reduced sample size, so a large photo isn't loaded at full
                    // resolution before scaling.
                    options.inSampleSize = 10;
                    
                    this.thumbnail = BitmapFactory.decodeFile(thumbnailPath, options);
            
                    if (this.thumbnail != null)
                    {
                        // downscale the thumbnail
                        float whratio = (float)this.thumbnail.getHeight() / (float)this.thumbnail.getWidth();
                        
                        int thumbnailWidth;
                        int thumbnailHeight;
                        
                        if (whratio >  1.0f)
                        {
                            thumbnailHeight = (int)thumbnailSize;
                            thumbnailWidth = (int)(1.0f*thumbnailSize / whratio);
                        }
                        else
                        {
                            thumbnailWidth = (int)thumbnailSize;
                            thumbnailHeight = (int)(thumbnailSize*whratio);
                        }
                    
                        // A very flat or very tall image can round one side down to zero. For
                        // example, 1000 wide by 10 high gives a height of 0.8, truncated to 0, so
                        // no thumbnail is kept, since createScaledBitmap rejects sizes below 1.
                        if (thumbnailHeight < 1 || thumbnailWidth < 1)
                            this.thumbnail = null;
                        else
                            this.thumbnail = Bitmap.createScaledBitmap(this.thumbnail, thumbnailWidth, thumbnailHeight, true);
                    }
                }
            }
            catch (Exception e)
            {
                // Failures are logged and not rethrown to the caller.
                LogFacade.warn(TAG, "Error in thumbnail creation", e);
            }
            catch (OutOfMemoryError outofmem)
            {
                //just skip the thumbnail.
            	this.thumbnail = null;
            	LogFacade.error(TAG, "OutOfMemoryError ");
            }
            finally
            {
            	// Closes the cursor when an exception skipped the earlier close.
            	if (cursor != null)
                {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return this.thumbnail;
    }       
    
    
    /**
     * Updates the size of the underlying file
     */
    public void updateFileSize()
    {
        // File.length gives 0 for a missing file, and a null path makes the File constructor throw
        // NullPointerException.
        File f = new File(this.path);
        this.fileSize = f.length();
    }
    
    /**
     * Sets if the FileInfo is waiting for resources
     * to be available to complete the operation
     * @param waitingForResource If the object is waiting for
     * resource
     */
    public void setWaitingForResource(boolean waitingForResource)
    {
        // False means the resource arrived, so the state becomes GOT_RESOURCE rather than
        // returning to IDLE.
        if(waitingForResource)
        {                
            this.state = State.WAITING_FOR_RESOURCE;
        }
        else
        {
            this.state = State.GOT_RESOURCE;
        }
    }    
    
    public String getStatusText(Context context)
    {      
        String text = "";
        
        switch(this.state)
        {   
            case WAITING_FOR_RESOURCE:
            {
                text = context.getString(ResourceIds.string.ws_fileinfo_waiting_for_resource);
            }
            break;
            
            case SUCCESS:
            {
                // The data type's label fills the success template.
                text = StringUtils.formatTemplate(context.getString(ResourceIds.string.ws_fileinfo_success), new String[] { this.dataType.getLabel(context) });
            }
            break;
            
            default:
            {                
                // The size is in whole kilobytes by integer division, so 1536 bytes shows as 1 and
                // anything under 1024 bytes shows as 0.
                text = StringUtils.formatTemplate(context.getString(ResourceIds.string.ws_uploadmedia_file_info), new String[] { this.dataType.getLabel(context),  String.valueOf((this.fileSize/1024))});
            }
            break;
        }
        
        return text;
    }
            

    /**
     * Frees the pixel memory at once, and the next getThumbnail loads the thumbnail again. Any
     * bitmap returned earlier by getThumbnail is this same object and can no longer be drawn.
     */
    public void recycleThumbnail()
    {
        if (this.thumbnail != null)
        {
            LogFacade.debug(TAG,  "recycle() ");
            
            this.thumbnail.recycle();
            this.thumbnail = null;
        }
    }

    public String getName()
    {
        return this.name;
    }

    public int getType()
    {
        return this.dataType.mnType;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }
        
    public long getFileSize()
    {
        return this.fileSize;
    }
    
    public void setIdle()
    {
    	this.state = State.IDLE;
    }
    
    public void setSuccess()
    {
       this.state = State.SUCCESS;     
    }
    
    public boolean isSuccess()
    {
       return (this.state == State.SUCCESS);
    }
    
    public boolean isWaitingForResource()
    {
        return this.state == State.WAITING_FOR_RESOURCE;
    }
    
    public boolean isIdle()
    {
    	return this.state == State.IDLE;
    }
    
    public void setFileNotFound()
    {
    	this.state = State.FILE_NOT_FOUND;
    }
    
    /**
     * True for every state except FILE_NOT_FOUND, including a file still waiting for a resource.
     */
    public boolean isAvailable()
    {
    	return this.state != State.FILE_NOT_FOUND;
    }    
    
    public boolean isVideo()
    {        
        // Internal and external videos both count; photos never do.
        if(this.dataType == DataTypes.VIDEOS || this.dataType == DataTypes.VIDEOS_MC)
        {
            return true;
        }        
        
        return false;
    }
}
