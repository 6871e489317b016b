/*
 * Adapts the shared MCS engine instance to the Scanner interface for local scans of any content
 * type. scan records the object in activeScans, attaches per-object engine settings and the shared
 * engineCallback as attributes, and submits the object. Without an engine, scan reports an error
 * and a failed completion at once. When the engine answers, engineCallback drops the object from
 * activeScans, strips those attributes, turns infections into Threats, and notifies the listener
 * of completion and then of detections. cancelAll cancels every object still tracked.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManagerDelegate;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.dsf.scan.core.Scanner;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.Infection;
import com.zenrivio.engine.Profile;
import com.zenrivio.engine.ScanResult;
import com.zenrivio.mcs.engine.McsScanEngine;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Scanner implementation using MCS engine
 *
 */
public class McsScanEngineScanner implements Scanner {
  /**
   * Single registered callback, replaced by setListener; every notification below is skipped while
   * it is null.
   */
  protected Scanner.ScannerCallback listener = null;
  private final McsScanEngine engine;
  /**
   * Holds objects that were submitted and not yet answered; each access locks on the set itself,
   * since scan, cancelAll and the engine callback all change it.
   */
  private final Set<ScanObj> activeScans = new HashSet<ScanObj>();
  private final int weight, priority;
  /**
   * Filled with every ContentType name in both constructors, and getContentTypes hands out this
   * same list.
   */
  private final List<String> contentTypes = new LinkedList<String>();
  private boolean alignEnabled = true;
  /**
   * When true, objects of the app content type get bit 2 added to their scan flags in
   * configureScan.
   */
  private boolean appPriority = true;
  private boolean extraFlags = false;
  
  public McsScanEngineScanner(int weight, int priority) {
    this.weight = weight;
    this.priority = priority;
    contentTypes.addAll(ContentType.getNames());
    engine = McsScanEngine.getInstance();
  }

  /**
   * Weight and priority come from the "com.zenrivio.vsm" attributes and fall back to 0 when absent.
   */
  public McsScanEngineScanner(Context ctx) {
    Attributes attrs = new AttributesManagerDelegate(ctx).getAttributes("com.zenrivio.vsm");
    this.weight = attrs.getInt("mcs_weight", 0);
    this.priority = attrs.getInt("mcs_priority", 0);
    contentTypes.addAll(ContentType.getNames());
    engine = McsScanEngine.getInstance();
  }
  
  /**
   * Reads the same attribute and default as the Context constructor, so callers can learn the
   * weight without building a scanner.
   */
  public static final int getWeight(Context ctx) {
    Attributes attrs = new AttributesManagerDelegate(ctx).getAttributes("com.zenrivio.vsm");
    return attrs.getInt("mcs_weight", 0);
  }
  
  /**
   * Hook for subclasses, called with the purpose-filtered result (null when nothing is reportable)
   * just before the listener's onScanCompleted.
   */
  protected void onScanResult(ScanObj obj, ScanResult2 result) {}
  
  /**
   * Maps the engine's numeric infection type onto Threat.Type; any code not listed, such as 9,
   * falls back to Malware.
   */
  private Threat toThreat(ScanObj obj, Infection infection) {
    Threat.Type type;
    
    switch(infection.getType()) {
      case 1: type = Threat.Type.Malware; break;
      case 2: type = Threat.Type.Spam; break;
      case 3: type = Threat.Type.PUP; break;
      case 4: type = Threat.Type.Phishing; break;
      case 5: type = Threat.Type.Virus; break;
      case 6: type = Threat.Type.Trojan; break;
      case 7: type = Threat.Type.Exploit; break;
      case 8: type = Threat.Type.Suspicious; break;
      case 10: type = Threat.Type.Ransomware; break;
      case 11: type = Threat.Type.PUP_ADWARE; break;
      case 12: type = Threat.Type.PUP_SPYWARE; break;
      default: type = Threat.Type.Malware; break;
    }
    
    return Threat.create(obj.getContentType(),
        obj.getId(), type, infection.getName(),
        infection.getVariant(), infection.getPath(),
        getWeight(), obj.getDisplayName());
  }
  
  /**
   * Builds the engine settings for one object. The atoms and the callback travel with the object
   * as attributes, and engineCallback.onScanResult removes both once the engine answers.
   */
  private void configureScan(ScanObj obj) {
    final ConfigAtom[] configAtoms;
    long pathFlag = 0xFFFFFFFFFFFFFFFFL;
    
    obj.setAttribute("McsScanEngine.ScanCB", engineCallback);
    // Clear the low three path mask bits for non-app content
    if(!alignEnabled && !obj.getContentType().equals(ContentType.APP.getName())) {
      pathFlag &= ~(0x07);
    }
    
    // Example: an app object with appPriority and extraFlags both set gets 32 | 2 | 1 = 35, while
    // a non-app object with only appPriority set keeps 32.
    int scanFlags = 32;
    if(appPriority && obj.getContentType().equals(ContentType.APP.getName())) {
      scanFlags |= 2;
    }

    if(extraFlags) {
      scanFlags |= 1;
    }

    configAtoms = new ConfigAtom[] {
        new ConfigAtom(35, scanFlags),
        new ConfigAtom(3, 1),
        new ConfigAtom(4, 0),
        new ConfigAtom(10, pathFlag),
        new ConfigAtom(11, 10)};

    obj.setAttribute("McsScanEngine.ConfigAtoms", configAtoms); 
  }
  
  /**
   * One listener instance serves every submission and tells scans apart only by the ScanObj the
   * engine passes back.
   */
  private final McsScanEngine.ScanListener engineCallback = new McsScanEngine.ScanListener() {
      // Rebuilds Threats from all infections, without the purpose-bit filter that onScanResult
      // applies, and gathers each profile's signature record ids into a SignatureSet. The outcome
      // is stored on the object, and onDetected fires, only when the outcome holds at least one
      // threat. Nothing happens when there is no listener.
      private void reportDetections(ScanObj obj, ScanResult result) {
        ScanResult2 sr;
        
        Infection[] infections = (result != null)? result.getInfections() : null;
        if(infections != null && infections.length > 0) {
          Threat[] threats = new Threat[infections.length];
          
          for(int i=0; i<infections.length; i++) {
            threats[i] = toThreat(obj, infections[i]);
          }
          
          sr = ScanResult2.create(obj, threats, getWeight());
        } else {
          sr = null;
        }
        
        if(listener != null) {
          Profile[] profiles = (result != null)? result.getProfiles() : null;
          SignatureSet[] sset = null;
          
          if(profiles != null && profiles.length > 0) {
            sset = new SignatureSet[profiles.length];
            for(int i=0; i<profiles.length; i++) {
              Profile.SignatureProfile[] sprofiles = profiles[i].getSignatureProfiles();
              SignatureSet.SignatureRecord[] srecords = new SignatureSet.SignatureRecord[sprofiles.length];
              
              for(int j=0; j<sprofiles.length; j++) {
                srecords[j] = SignatureSet.SignatureRecord.create(sprofiles[j].getRecordId());
              }

              sset[i] = SignatureSet.create(srecords);
            }
          }
          
          ScanOutcome so = ScanOutcome.create(sr, sset);
          if(so != null
              && so.getScanResult() != null
              && so.getScanResult().getThreats() != null
              && so.getScanResult().getThreats().length > 0) {
            obj.setAttribute("McsObjectScanner.Detected.Obj", so);
            listener.onDetected(McsScanEngineScanner.this, obj);
          }
        }
      }
    
      /**
       * @see com.zenrivio.mcs.engine.McsScanEngine.ScanListener#onScanResult(com.zenrivio.dsf.scan.core.ScanObj, com.zenrivio.engine.ScanResult)
       */
      @Override
      public void onScanResult(ScanObj obj, ScanResult result) {
        ScanResult2 sr;
        
        synchronized(activeScans) {
          // Removed first so that a later cancelAll does not cancel an object that has already
          // been answered.
          activeScans.remove(obj);
        }
        
        obj.removeAttribute("McsScanEngine.ConfigAtoms");
        obj.removeAttribute("McsScanEngine.ScanCB");
        
        Infection[] infections = (result != null)? result.getInfections() : null;

        if(infections != null && infections.length > 0) {
          // Counted in a first pass so the array is sized exactly. Example: purposes 0, 1 and 2
          // have bit 1 clear, set and clear, so two Threats are built and the second infection is
          // skipped.
          int count = 0;
          
          // Infections with purpose bit 1 set are not reported as threats here
          for(Infection infection : infections) {
            if((infection.getPurpose() & 1) == 0) {
              count++;
            }
          }
            
          if(count != 0) {
            Threat[] threats = new Threat[count];
            int index = 0;
            
            for(int i=0; i<infections.length; i++) {
              if((infections[i].getPurpose() & 1) == 0) {
                threats[index++] = toThreat(obj, infections[i]);
              }
            }
            
            sr = ScanResult2.create(obj, threats, getWeight());
          } else {
            // Every infection had purpose bit 1 set, so completion is reported with a null result,
            // the same as a clean scan.
            sr = null;
          }
        } else {
          sr = null;
        }

        // Notifications come in this order: the subclass hook, then onScanCompleted with success
        // true, then reportDetections, so onDetected always arrives after completion.
        McsScanEngineScanner.this.onScanResult(obj, sr);
        if(listener != null) {
          listener.onScanCompleted(McsScanEngineScanner.this, obj, sr, true);
        }
        
        reportDetections(obj, result);
      }
  
      /**
       * @see com.zenrivio.mcs.engine.McsScanEngine.ScanListener#onScanProgress(com.zenrivio.dsf.scan.core.ScanObj, java.lang.String, long)
       */
      @Override
      public void onScanProgress(ScanObj obj, String entry, long bytesRead) {
        if(listener != null) {
          listener.onProgress(McsScanEngineScanner.this, obj, entry, bytesRead);
        }
      }
  };
  
  @Override
  public void start() {}

  @Override
  public void stop() {}

  @Override
  public void setListener(ScannerCallback callback) {
    this.listener = callback;
  }

  /**
   * To enable/disable the priority flag for app scans
   * @param enable
   */
  public void setAppPriority(boolean enable) {
    appPriority = enable;
  }

  /**
   * To enable extra flags
   *
   * @param flag
     */
  public void setExtraFlags(boolean flag) {
    this.extraFlags = flag;
  }

  @Override
  public int getWeight() {
    return weight;
  }

  @Override
  public int getPriority() {
    return priority;
  }

  @Override
  public List<String> getContentTypes() {
    return contentTypes;
  }

  @Override
  public void release() {
  }

  @Override
  public void cancelAll() {
    if(engine != null) {
      synchronized (activeScans) {
        for(ScanObj d : activeScans) {
          // If the engine still answers a cancelled object, removing it from the cleared set does
          // nothing.
          d.cancel();
        }
        
        activeScans.clear();
      }
    }
  }
  
  @Override
  public boolean isRemote() {
    return false;
  }

  @Override
  public boolean isLocal() {
    return true;
  }

  @Override
  public int getTimeout() {
    return 60;
  }

  @Override
  public void scan(ScanObj obj) {
    if(engine != null) {
      synchronized (activeScans) {
        // Added before submit so that an answer arriving during submit still finds and removes the
        // entry instead of leaving a stale one.
        activeScans.add(obj);
      }
      
      configureScan(obj);
      engine.submit(obj);
    } else {
      // Without an engine the object is never tracked; the listener, if any, gets onError followed
      // by onScanCompleted with a null result and success false.
      if(listener != null) {
        listener.onError(this, obj, getName() + " : MCS Engine not ready.");
        listener.onScanCompleted(this, obj, null, false);
      }
    }
  }

  @Override
  public String getName() {
    return "MCS-based Scanner";
  }
}
