/*
 * Finds the storage roots to scan for videos. getStorageList gathers the primary external storage
 * and every other mount point listed in /proc/mounts. getAllMPXDeeper turns that list into
 * directories: each usable root, any client video folder directly inside it, and finally the
 * public Downloads folder. Errors are swallowed, so a failing mount or listing simply drops out.
 */
package in.gartatix.vidlist;

import android.os.Environment;

import in.gartatix.play.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

class StorageUtils {

	private static class StorageInfo {

		final String path;
		final boolean readonly;
		final boolean removable;
		/**
		 * The 1-based order among removable entries, or -1 for a primary storage that is not
		 * removable.
		 */
		final int number;

		StorageInfo(String path, boolean readonly, boolean removable, int number) {
			this.path = path;
			this.readonly = readonly;
			this.removable = removable;
			this.number = number;
		}
	}

	private List<StorageInfo> getStorageList() {

		List<StorageInfo> list = new ArrayList<>();

		String def_path = Environment.getExternalStorageDirectory().getPath();
		boolean def_path_removable = Environment.isExternalStorageRemovable();

		String def_path_state = Environment.getExternalStorageState();
		boolean def_path_available = def_path_state.equals(Environment.MEDIA_MOUNTED)
				|| def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		boolean def_path_readonly = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED_READ_ONLY);

		HashSet<String> paths = new HashSet<>();
		int cur_removable_number = 1;

		// The primary storage goes first, and its path is recorded so the same mount point in
		// /proc/mounts is not added twice.
		if (def_path_available) {
			paths.add(def_path);
			list.add(0, new StorageInfo(def_path, def_path_readonly, def_path_removable,
					def_path_removable ? cur_removable_number++ : -1));
		}

		BufferedReader buf_reader = null;
		try {
			// Any exception, such as a line with fewer than four fields, ends the reading but
			// keeps the entries already gathered.
			buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = buf_reader.readLine()) != null) {
				// Each /proc/mounts line is space-separated as device, mount point, file system
				// type and comma-separated options; an ro option marks the mount read-only.
				StringTokenizer tokens = new StringTokenizer(line, " ");
				tokens.nextToken(); //device
				String mount_point = tokens.nextToken(); //mount point
				if (mount_point == null) {
					continue;
				}
				if (paths.contains(mount_point)) {
					continue;
				}
				tokens.nextToken(); //file system
				List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
				boolean readonly = flags.contains("ro");

					paths.add(mount_point);
					// Every mount point not seen before is taken, including system ones, and
					// marked removable with the next number; the later directory checks decide
					// what is usable.
					list.add(new StorageInfo(mount_point, readonly, true, cur_removable_number++));
				
			}
			
		} catch (Exception ex) {
		} finally {
			if (buf_reader != null) {
				try {
					buf_reader.close();
				} catch (IOException ex) {
				}
			}
		}
		return list;
	}
	
	
	List<File> getAllMPXDeeper() {
		
		final List<File> lsFile = new java.util.ArrayList<>();
		
		final List<StorageInfo> storages = getStorageList();
		for (StorageInfo info : storages) {
			
			final File root = new File( info.path );
			
			boolean lsValidfile = false;
			try {  
				lsValidfile = root.exists() && root.isDirectory(); 
			} catch ( Exception ex ) {  }
			
			if (lsValidfile) {
				boolean lsCanonical = true;
				// Paths containing legacy are skipped entirely, both the root and its children.
				if ( root.getAbsolutePath().contains("legacy")  ) {
					lsCanonical = false;
				}
				
				if ( lsCanonical ) {
					lsFile.add( root );
					
					
					// Matches only direct subdirectories whose trimmed, upper-cased name equals
					// the client video folder name; a name or type check that throws rejects the
					// entry.
					final File[] l2dir = root.listFiles(new FileFilter() {
			            @Override
			            public boolean accept(File f1) {
			                String nameLC = "";
			                try { nameLC =  f1.getName().trim().toUpperCase(Locale.ENGLISH); }
			                catch (Exception ex) { }
			                boolean lsRes = false;
			                if ( nameLC.equals(MainActivity.CLIENTVIDEOFOLDER) ) {
			                	try { lsRes = f1.isDirectory(); }
			                    catch (Exception ex) { }
			                }
			                return lsRes; 
			            }
			        }); 
					
					if ( l2dir != null  ) {
						lsFile.addAll( Arrays.asList(l2dir) );						
					}

					
				}				
			}
		}
		
		// Downloads is appended last, after all roots, when it exists and can be read; files
		// directly inside it are then scanned as loose files.
		final File downDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
		boolean lsValidDownload = false;
		try { 
			lsValidDownload = downDir.canRead() && downDir.exists(); 
		} catch ( Exception ex ) { }
		if (lsValidDownload) {
			lsFile.add( downDir );
		}
		return lsFile;
	}

}
