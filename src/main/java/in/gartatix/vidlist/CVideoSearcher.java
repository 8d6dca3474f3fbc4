/*
 * Builds the list of video folders and the list of licenses in one scan of the directories from
 * StorageUtils, then caches both. Each readable subfolder of a directory named like the client
 * video folder becomes a folder of its parsed content files. Files lying directly in any scanned
 * directory are pooled into one extra folder, and license files among them are parsed separately.
 * GetVideos must run before GetLicenses returns anything, and the folders are sorted by name, each
 * with its own files sorted.
 */
package in.gartatix.vidlist;

import in.gartatix.play.MainActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CVideoSearcher {
	
	/**
	 * Stays null until the first GetVideos call builds it; after that the same list is returned
	 * without rescanning storage.
	 */
	private List<CFolder> mVideoList = null;
	/**
	 * Filled during the same scan as mVideoList, so GetLicenses returns null until GetVideos has
	 * run once.
	 */
	private List<LicenseData> mLicenses = null; 
	
	public List<CFolder> GetVideos() {
		
		if (mVideoList == null) {
			mVideoList = new ArrayList<>();
			mLicenses = new ArrayList<>(); 
			processDirectories();
			// Sorting runs after the scan, so the catch-all folder of loose files is placed in
			// name order with the rest; String.compareTo is case-sensitive, so uppercase initials
			// sort before lowercase ones.
			Collections.sort(mVideoList, new Comparator<CFolder>() {
				  public int compare(CFolder o1, CFolder o2) {
					  return o1.get_name().compareTo( o2.get_name() );
				  }
			});
			for (CFolder f : mVideoList) {
				f.sortFiles();
			}
		}
		return mVideoList;
	}
	
	public List<LicenseData> GetLicenses() {
		return mLicenses;
	}

	/**
	 * Collects the files found directly in any scanned directory, across all mounts; it becomes a
	 * single folder at the end of the scan.
	 */
	private List<CContentFile> looseFiles = new ArrayList<>();
	
	private void processDirectories() {
		
		looseFiles.clear();
		final List<File> allExternalMounts = new StorageUtils().getAllMPXDeeper();

		// Starts true and is cleared only when a subfolder inside the client video folder is
		// found, so a scan with no such subfolder leaves it set.
		MainActivity.showSubfoldersTip = true;
		
		for( File dir : allExternalMounts ) {
			File[] rootEntries = null;
			try {
					// Unreadable entries, and entries whose readability check throws, are dropped;
					// if listing throws, rootEntries stays null and this directory is skipped.
					rootEntries = dir.listFiles(new FileFilter() {
			            @Override
			            public boolean accept(File pathname) {
			                boolean res = false;
			                try {
			                    res =  pathname.canRead();
			                }
			                catch (Exception ex) { res = false; }
			                return res; 
			            }
		        }); 
			} 
			catch (Exception ex) {}
			
			if (rootEntries != null) {
				for (final File dirEntry : rootEntries ) {
							final String dirEntryName = dirEntry.getName();
							
							if ( dirEntry.isDirectory() ) {
								// The name of the scanned directory decides this, not the name of
								// the entry; Locale.ENGLISH keeps the upper-casing independent of
								// the device language.
								String dirNameUpper =  dir.getName().trim().toUpperCase(Locale.ENGLISH);
								// subfolders only count as collections inside the client video folder
								if (dirNameUpper.equals(MainActivity.CLIENTVIDEOFOLDER)) {
									MainActivity.showSubfoldersTip = false;
								    String title = dirEntryName;
								    List<CContentFile> folderFiles = new ArrayList<>();
								    
									File[] files = null;
									
									try { 
										files = dirEntry.listFiles(new FileFilter() {
								            @Override
								            public boolean accept(File pathname) {
								                boolean res = false;
								                try { res =  pathname.canRead(); }
								                catch (Exception ex) { res = false; }
								                return res && pathname.isFile(); 
								            }
										}); 
									} 
									catch (Exception ex) {}
									
									if (files != null) {
										for (final File dirEntryInside : files ) {
											String entryNameUpper = dirEntryInside.getName().toUpperCase(Locale.ENGLISH);
											// A file with the plain extension can yield two
											// entries: one for its video and a separate copy for
											// its embedded PDF.
											if (entryNameUpper.endsWith("."+ MainActivity.VIDEXTENSION)) {
												CContentFile lsCFile	= new CContentFile();
												
												if (lsCFile.ReadData(dirEntryInside)) {
												if ( lsCFile.containsVideo() ) {
													folderFiles.add( lsCFile );
												}
												if (lsCFile.containsPDF()) {
													final CContentFile lsCFilePDF = lsCFile.CreatePDFCopy();
													folderFiles.add( lsCFilePDF );
												}
												}
												
											}
											else if (entryNameUpper.endsWith("."+ MainActivity.VIDEXTENSION+"X")) {
												// Reached for names ending in the extension plus X;
												// such a file is listed only when it parses and
												// holds a PDF.
												CContentFile lsCFile	= new CContentFile();
												if (lsCFile.ReadData(dirEntryInside)) {
													if (lsCFile.containsPDF()) {
														folderFiles.add( lsCFile );
													}
												}
											}
											else if (entryNameUpper.endsWith("."+ MainActivity.VIDEXTENSION+"Q")) {
												// Names ending in the extension plus Q are listed
												// whenever they parse, without any check of their
												// contents.
												CContentFile lsCFile	= new CContentFile();
												if (lsCFile.ReadData(dirEntryInside)) {
													folderFiles.add( lsCFile);
												}
											}
										}
									}
									// A subfolder with no usable file produces no folder.
									if (folderFiles.size() > 0) {
										mVideoList.add(new CFolder(title, folderFiles));
									}
								}
							} else if (dirEntry.isFile()) {
								String entryNameUpper = dirEntry.getName().toUpperCase(Locale.ENGLISH);
								if (entryNameUpper.endsWith("."+ MainActivity.VIDEXTENSION)) {
									CContentFile lsCFile	= new CContentFile();
									
									if (lsCFile.ReadData(dirEntry)) {
									if ( lsCFile.containsVideo() ) {
										looseFiles.add( lsCFile );
									}
									if (lsCFile.containsPDF()) {
										final CContentFile lsCFilePDF = lsCFile.CreatePDFCopy();
										looseFiles.add( lsCFilePDF );
									}
									}
									
								}
								else if (entryNameUpper.endsWith("."+ MainActivity.VIDEXTENSION+"X")) {
									CContentFile lsCFile	= new CContentFile();
									if (lsCFile.ReadData(dirEntry)) {
										if (lsCFile.containsPDF()) {
											looseFiles.add( lsCFile );
										}
									}
								}
								else if (entryNameUpper.endsWith("."+ MainActivity.VIDEXTENSION+"Q")) {
									CContentFile lsCFile	= new CContentFile();
									if (lsCFile.ReadData(dirEntry)) {
										looseFiles.add( lsCFile);
									}
								}
								else if (entryNameUpper.endsWith(".SNKX")) {
									// License files are read only from the directly scanned
									// directories, never from collection subfolders; a null result
									// is skipped.
									LicenseData licenseData = CLicenseFile.readLicense( dirEntry );
									if (licenseData != null) {
										mLicenses.add( licenseData );
									}
								} //.snkx
								
								
							} //is file
					
				} 
			}
			
		}
		// All loose files share one folder named after the client video folder, and it is added
		// only if at least one file qualified.
		if (looseFiles.size() > 0) {
			mVideoList.add(new CFolder( MainActivity.CLIENTVIDEOFOLDER, looseFiles));
		} 
		
		

	}

}
