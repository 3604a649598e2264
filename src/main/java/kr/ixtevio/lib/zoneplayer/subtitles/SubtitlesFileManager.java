/*
 * Manages subtitle files in the app cache directory. It creates cache or temp files named after a
 * URL's last path segment, deletes the recorded cache file or all cached files, and fills a
 * caller-supplied file from an http URL or a local path.
 */
package kr.ixtevio.lib.zoneplayer.subtitles;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class SubtitlesFileManager implements BaseInterface {	
	private Context context;
	private final int TIME_OUT_CONNECTION = 5000;
	private final int SIZE_BUFFER_TEMP = 1024;
	
	public SubtitlesFileManager(Context context) {
		this.context = context;
	}
	
	public File getTempFile(Context context, String url) {
        File file = null;
        String fileName = Uri.parse(url).getLastPathSegment();
        File cacheDir = context.getCacheDir();
        try {
            // The segment's name becomes the temp prefix, to which createTempFile adds a random
            // part and .tmp, so each call gives a distinct file; null on IOException.
            file = File.createTempFile(new File(fileName).getName(), null, cacheDir);
        } catch (IOException e){
            Lib.log(e.getMessage());
        }
        
        return file;
    }
	
	public File createCacheFile(Context context, String url) {
		String fileName = Uri.parse(url).getLastPathSegment();
        File cacheDir = context.getCacheDir();
        
		File file = new File(cacheDir, new File(fileName).getName());

		try {
			// A segment such as .. resolves outside the cache directory, so null is returned.
			if (!cacheDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
				Lib.log("Invalid subtitles file name: " + fileName);
				return null;
			}
			// An existing file is kept as is. On IOException, the File is still returned
			// unverified.
			file.createNewFile();
		} catch (IOException e) {
			Lib.log(e.getMessage());
		}
		
		return file;
	}
	
	public void deleteCacheFile() {
		// Deletes the file at the recorded path, then clears the record.
		String cacheFilePath = ConfigurationManager.getSubtitlesFile(context);
		
		File cacheFile = new File(cacheFilePath);
		
		if(cacheFile.exists()) {
			cacheFile.delete();
		}
		
		ConfigurationManager.setSubTitlesFile(context, null);
	}
	
	public void deleteAllCacheFile(Context context) {
		File cacheDir = context.getCacheDir();
		File lists[] = cacheDir.listFiles();
		 
		// File.delete leaves non-empty subdirectories in place.
		for(File list : lists) {
			if(list != null && list.exists())
				list.delete();
		}
	}
	
	/**
	 * -9999 means a blank URL, a connection that could not be opened, or a failed download. A
	 * missing or failed local copy still returns 0.
	 */
	public int getSubtitlesFile(String subtitlesUrl,  File subtitlesFile){
		int ret = 0;
		
		if(StringUtil.isBlank(subtitlesUrl)) {
			return -9999;
		}

		// https also matches; anything else is treated as a local path.
		if(StringUtil.startsWith(subtitlesUrl, "http")){
			HttpURLConnection connection = null;
			
			try {
				URL url = new URL(subtitlesUrl);
				connection = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(connection == null) {
				return -9999;
			}
			
			try {
				connection.setConnectTimeout(TIME_OUT_CONNECTION);
				connection.setRequestMethod("GET");
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
				
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			
			int index;
			byte[] tmp = new byte[SIZE_BUFFER_TEMP];
			
			try {
				// Overwrites the target in 1024-byte chunks; the finally block flushes and closes
				// even after a failed read.
				fos = new FileOutputStream(subtitlesFile, false);
				BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
				bos = new BufferedOutputStream(fos, SIZE_BUFFER_TEMP);
				
				while (true) {
					index = bis.read(tmp, 0, SIZE_BUFFER_TEMP);
					if (index == -1)
						break;
					
					bos.write(tmp, 0, index);
				}
				
			} catch (IOException e) {
				ret = -9999;
				e.printStackTrace();
			}
			finally {
				try {
					if (bos != null) {
						bos.flush();
						bos.close();
					}
					
					if (fos != null) {
						fos.close();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			connection.disconnect();
		}
		else {
			File file = new File(subtitlesUrl);
			
			if(file.exists()) {
				FileInputStream fis = null;
				FileOutputStream fos = null;
				try {
					fis = new FileInputStream(file);
					fos = new FileOutputStream(subtitlesFile);
					
					byte[] buffer = new byte[SIZE_BUFFER_TEMP];
					
					int length;

					while ((length = fis.read(buffer, 0, SIZE_BUFFER_TEMP)) != -1) {
						fos.write(buffer, 0, length);
					}
					
					fos.close();
					fis.close();
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (fis != null) {
							fis.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return ret;
	}
}
