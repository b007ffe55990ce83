/*
 * Static file helpers that compress to and decompress from gzip, bzip2 and zip, copy, move and
 * download files, sum folder sizes and split off name extensions. Each method works on its own
 * paths and shares only the Android log tag and the log4j logger. The compressors write their
 * output beside the input by appending a suffix, while compresszip and decompressbz2 derive the
 * output path by cutting the last four characters off the input path. Some methods report failure
 * by returning false or printing the stack trace, and others throw IOException to the caller.
 */
package com.valtarel.util;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class mFileUtils {
	public static Logger logger = Logger.getLogger(mFileUtils.class);
	public static final String logTag = mFileUtils.class.getSimpleName();

	public static String getLogTag() {
		return logTag;
	}
	
	/**
	 * Writes the gzip of file to file + ".gz" and returns true, or returns false after printing
	 * any IOException, so the caller never sees the exception.
	 */
	public static boolean compressGzipFile(String file) {
	    try (FileInputStream fin = new FileInputStream(file);
	        FileOutputStream fos = new FileOutputStream(file + ".gz");
	        GZIPOutputStream gzos = new GZIPOutputStream(fos)) {
	        byte [] buffer = new byte[1024];
	        int len;
	        while((len = fin.read(buffer)) != -1){
	            gzos.write(buffer, 0, len);
	        }
	        gzos.close();
	        fos.close();
	        fin.close();
	        return true;
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	    }
	    return false;
	}
	/**
	 * Compresses path into path + ".bz2" and deletes the input only when deleteInput is set and
	 * the compression block finished without throwing; the size logging is informational only.
	 */
	public static void compressbz2(String path, boolean deleteInput) throws IOException
	{

		
		File file = new File(path);
		// file.length()/1024 is long division before widening, so a 1500-byte file logs 1.0kb.
		double before = file.length()/1024;
		Log.d(logTag, "compressbz2 - Compressing "+path+" : "+before+"kb");
	    String outPath = path + ".bz2";
	    try (FileInputStream fin = new FileInputStream(path);
	    FileOutputStream  fos = new FileOutputStream(outPath);
	    BZip2CompressorOutputStream bzzipper= new BZip2CompressorOutputStream(fos)) {
	    
	   // 1024/16 gives a 64-byte copy buffer.
	   final byte[] buffer = new byte[1024/16];
	   int n = 0;
	   while (-1 != (n = fin.read(buffer))) {
	    bzzipper.write(buffer, 0, n);
	   }
	   bzzipper.close();
	   
	   fin.close();
	    }
		
		double after = (new File(outPath)).length()/1024;
		Log.d(logTag, "compressbz2 - Compressed "+path+" : "+after+"kb");
		// When the compressed file is under 1024 bytes, after is 0.0, so the logged ratio is
		// Infinity, or NaN if before is 0 too.
		Log.d(logTag, "compressbz2 - Compression ratio: "+(before/after));
		if(deleteInput)
			file.delete();
		Log.d(logTag, "compressbz 2-  "+file.getName());
	}
	
	public static void compresszip(String path, boolean deleteInput) throws IOException
	{

		 File file = new File(path);
		  
		  // The archive goes to path minus its last four characters, so "a/log.tmp" becomes
		  // "a/log" with one entry named "log.tmp"; a path shorter than four characters throws
		  // StringIndexOutOfBoundsException.
		  String outPath = path.substring(0, path.length()-4);
		  try (FileOutputStream outputStream = new FileOutputStream(outPath);
		  ZipOutputStream zos = new ZipOutputStream(outputStream);
		  FileInputStream inputStream = new FileInputStream(path)) {
		  ZipEntry entry = new ZipEntry(file.getName());
		  zos.putNextEntry(entry);
		  byte buffer[] = new byte[1024];
		  int bytesRead;
		  while ((bytesRead = inputStream.read(buffer)) >= 0) {
		   zos.write(buffer, 0, bytesRead);
		  }
		  zos.close();
		  inputStream.close();
		  outputStream.close();
		  }
		  
		  // Delete old file
		  if(deleteInput)
			  file.delete();
		  Log.d(logTag, "compresszip -  "+file.getName());
		  
	}

	/**
	 * Returns true after a full copy; a return in finally overrides a pending exception.
	 */
	public static boolean copyFileUsingStream(File source, File dest) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(source);
			os = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
		}   catch (Throwable t) {
			throw t;
		} finally {
			// If opening source threw, is is null and false is returned; if opening dest threw, is
			// is closed and false is returned.
			if (is != null) {
				is.close();
				if (os != null) {
					os.close();
				} else {
					Log.e(logTag, "FileOutputStream is null");
					logger.error("FileOutputStream is null");
					return false;
				}
			}
			else {
				Log.e(logTag, "FileInputStream is null");
				logger.error("FileInputStream is null");
				return false;
			}
		}
		
		return true;
	}


	/** 
	 * asyn version of apache.commons copyURLToFile File method
	 * */
	public static void copyURLToFileAsync(final String url, final String filePath, boolean overwrite) {
		File f = new File(filePath);

		if(!(overwrite) && f.exists())
			Log.d(logTag, "Not downloading, file  "+filePath+" already exists");
		else {
			AsyncTask<Void, Void, Void> setFilter = new AsyncTask<Void, Void, Void>() {
	
				protected Void doInBackground(Void... params) {
					 Log.d(logTag, "Downloading file from "+url+" to "+filePath);
					try {
						FileUtils.copyURLToFile(new URL(url), new File(filePath));
					} catch (IOException e) {
						Log.e(logTag, " "+e.getMessage());
						// Removes a partly written file after a failed download, so its presence
						// later does not wrongly skip a retry.
						new File(filePath).delete();
					}
					return null;
				}
	
			};
			setFilter.execute((Void)null);
		}
	}
	
	/**
	 * Errors are only printed, so a missing or corrupt gzipFile leaves the caller unaware and may
	 * leave a partial newFile.
	 */
	public static void decompressGzipFile(String gzipFile, String newFile) {
	    try (FileInputStream fis = new FileInputStream(gzipFile);
	        GZIPInputStream gis = new GZIPInputStream(fis);
	        FileOutputStream fos = new FileOutputStream(newFile)) {
	        byte[] buffer = new byte[1024];
	        int len;
	        while((len = gis.read(buffer)) != -1){
	            fos.write(buffer, 0, len);
	        }
	        //close resources
	        fos.close();
	        gis.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	public static void decompressbz2(String path, boolean deleteInput) throws IOException
	{
		File file = new File(path);
		
		try (FileInputStream fin = new FileInputStream(path);
		    BufferedInputStream bis = new BufferedInputStream(fin)) {
		    // Strips the four characters of ".bz2", so "map.osm.bz2" decompresses to "map.osm".
		    String outPath = path.substring(0, path.length()-4);
			try (FileOutputStream  fos = new FileOutputStream(outPath);
			
			BZip2CompressorInputStream bzIn= new BZip2CompressorInputStream(bis)) {
			final byte[] buffer = new byte[1024/16];
			int n = 0;
			while (-1 != (n = bzIn.read(buffer))) {
			fos.write(buffer, 0, n);
			}
			fos.close();
			bzIn.close();
			}
			
			// Delete old file
			if(deleteInput)
				file.delete();
				
		}catch (ArrayIndexOutOfBoundsException e) {
			Log.e(logTag, " "+e.getMessage());
			throw new IOException(e);
		}
		catch (IOException e) {
			Log.e(logTag, " "+e.getMessage());
			throw e;
		}

	}

	/**
	 * Sums file lengths recursively, so for a root holding a 10-byte file and a subfolder with a
	 * 5-byte file it returns 15.
	 */
	public static long folderSize(File directory) {
	    long length = 0;
	    try {
	        for (File file : directory.listFiles()) {
	            if (file.isFile())
	                length += file.length();
	            else
	                length += folderSize(file);
	        }
	    }
	    catch (NullPointerException e)
        {
            Log.e(logTag, " "+e.getMessage());
        }
	    return length;
	}
	
	/**
     * Gets the extension of a file name, like ".png" or ".jpg".
     *
     * @param uri
     * @return Extension including the dot("."); "" if there is no extension;
     *         null if uri was null.
     */
    public static String getExtension(String uri) {
        if (uri == null) {
            return null;
        }

        // Uses the last dot in the whole string, so "a.b.png" gives ".png" but "dir.v2/file" gives
        // ".v2/file".
        int dot = uri.lastIndexOf(".");
        if (dot >= 0) {
            return uri.substring(dot,uri.length());
        } else {
            // No extension.
            return "";
        }
    }
    
    public static boolean isFileWritable(File fil)
    {
      boolean ret = false;  
      try {
        // Mode "rw" creates the file when it does not exist, so this check can leave an empty file
        // behind.
        RandomAccessFile raf = new RandomAccessFile(fil, "rw");
        FileChannel channel = raf.getChannel();
        // lock() blocks until an exclusive lock is granted; any failure on the way returns false.
        java.nio.channels.FileLock lock = channel.lock();
        lock.release();
        channel.close();
        raf.close();
        Log.i(logTag, "File is writable: "+fil.getAbsolutePath());
        logger.info("File is writable: "+fil.getAbsolutePath());
        ret = true;
      }
      catch (Exception e) {
          Log.e(logTag, "File is not writable: "+fil.getAbsolutePath());
          logger.error("File is not writable: "+fil.getAbsolutePath());
      }
      return ret;
    }
    
    public static void moveFile(File file, File dir) throws IOException {
        File newFile = new File(dir, file.getName());
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
        try {
            outputChannel = new FileOutputStream(newFile).getChannel();
            inputChannel = new FileInputStream(file).getChannel();
            long size = inputChannel.size();
            long position = 0;
            while (position < size) {
                // transferTo may move fewer bytes than asked, so the loop advances position until
                // all size bytes are written.
                position += inputChannel.transferTo(position, size - position, outputChannel);
            }
            // The input channel is closed before the source is deleted; the delete result is not
            // checked, and closing again in finally has no effect on an already closed channel.
            inputChannel.close();
            file.delete();
        } finally {
            if (inputChannel != null) inputChannel.close();
            if (outputChannel != null) outputChannel.close();
        }

    }
    
    /**
     * Moves source into destDir, replacing an existing file of the same name.
     * Does nothing below API 26.
     * @param source
     * @param destDir
     * @throws IOException
     */
    public static void moveFile2(Path source, Path destDir) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	Log.i(logTag, "source exists: "+source.toFile().exists());
	    	Files.move(source, destDir.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns text before the last dot, so "a.tar.gz" gives "a.tar".
     */
    public static String stripExtension(String str) {
        // Handle null case specially.
        if (str == null) return null;

        // Get position of last '.'.
        int pos = str.lastIndexOf(".");

        // If there wasn't any '.' just return the string as is.
        if (pos == -1) return str;

        // Otherwise return the string, up to the dot.
        return str.substring(0, pos);
    }
}
