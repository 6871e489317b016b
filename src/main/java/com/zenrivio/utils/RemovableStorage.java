/*
 * Lists mount points by reading /proc/mounts, where each line holds the device, mount point and
 * file system type separated by spaces. Mount points under the secure prefixes are dropped, and
 * when byExtFsType is set only those whose type is one of the removable file systems are kept. The
 * result is null, not an empty array, when no mount qualifies or the file cannot be read.
 */
package com.zenrivio.utils;

import com.intel.android.logging.LogFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

public class RemovableStorage {
	
	static boolean isSecureMount(String mount) {
		boolean rc = false;
		String[] EXCLUDE_SUBSTRINGS = new String[]{
				"/mnt/secure",
				"/mnt/asec",
				};
		int i = 0;
		// Prefix test: "/mnt/asec/app" stops at index 1, so i stays below the length and the mount
		// counts as secure.
		while(i < EXCLUDE_SUBSTRINGS.length && !mount.startsWith(EXCLUDE_SUBSTRINGS[i])){
			i++;
		}
		if(i < EXCLUDE_SUBSTRINGS.length){
			rc = true;
		}
		return rc;
	}
	public static String[] getRemovableMounts(boolean byExtFsType) {
		File mounts = new File("/proc/mounts");
		int buflen = 1024;
		byte[] bufptr = new byte[buflen];
		List<String> mountdevs = new LinkedList<String>();
		try {
			FileInputStream fstr = new FileInputStream(mounts);
			int iBytes = 0;
			int iCount = 0;
			byte[] rc = null;
			// Reads in 1024-byte chunks, growing the result array by each chunk; a read shorter
			// than the buffer is taken as the end of the file.
			while((iBytes = fstr.read(bufptr)) > 0){
				if(rc == null){
					rc = new byte[iBytes];
				}
				else{
					byte[] newGreater = new byte[iCount + iBytes];
					System.arraycopy(rc, 0, newGreater, 0, rc.length);
					rc = newGreater;
				}
				System.arraycopy(bufptr, 0, rc, iCount, iBytes);
				iCount += iBytes;
				if(iBytes != buflen){
					break;
				}
			}
			fstr.close();

			// When the first read returns nothing, the result array is still null, so this line
			// throws; the generic catch below logs it and the method returns null.
			String mountsInfo = new String(rc);
			String[] lines = mountsInfo.split("\\r?\\n");
			String[] parts;
			for (String line : lines) {
				parts = line.split(" ");
				if(parts != null && parts.length >= 3){
					if(!isSecureMount(parts[1])){
						// With byExtFsType false, every non-secure mount point is kept regardless
						// of its type.
						if(byExtFsType && isNonRemovableFs(parts[2])){
							continue;
						}
						mountdevs.add(parts[1]);
					}
				}
			}
		} catch (FileNotFoundException e) {
			LogFacade.debug("MountsHelper", "File not found");
		} catch (Exception e){
			LogFacade.verbose("MountsHelper", "IO Exception", e);
		}
		String[] rc;
		// An empty list, including after any read failure, yields null instead of a zero-length
		// array.
		if (mountdevs != null && mountdevs.size() > 0) {
			rc = new String[mountdevs.size()];
			for(int i = 0; i < rc.length; i++){
				rc[i] = mountdevs.get(i);
				if(LogFacade.isLoggable("MountsHelper", 3)){
					LogFacade.debug("MountsHelper", "got removable device:" + rc[i]);
				}
			}
		} else {
			LogFacade.debug("MountsHelper", "no mounted removable device found");
			rc = null;
		}

		return rc;
	}

	/**
	 * Returns true if the file system type is not one of the removable ones.
	 */
	static boolean isNonRemovableFs(String fs) {
		boolean rc = false;
		String[] REMOVABLE_FS = new String[]{
				"vfat",
				"fuse",
				"msdos",
				"ntfs",
				"sdcardfs",
		};
		int i = 0;
		// Exact match only: "ext4" runs past the list and is reported as non-removable, while
		// "vfat" stops at index 0 and is removable.
		while(i < REMOVABLE_FS.length && !fs.equals(REMOVABLE_FS[i])){
			i++;
		}
		if(i >= REMOVABLE_FS.length){
			rc = true;
		}
		return rc;
	}
}
