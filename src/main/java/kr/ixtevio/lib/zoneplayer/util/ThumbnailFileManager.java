/*
 * Creates and deletes thumbnail files under the app's internal files directory, with one folder
 * per site id. Each file is named after the last path segment of a source path, with the extension
 * removed.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.File;
import java.io.IOException;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;

public class ThumbnailFileManager implements BaseInterface{
     
    public static File createThumbnailFile(Context context, String siteId, String path) {
        
        String fileName = parseFileName(path, true);
        
        File filesDir = context.getFilesDir();
        File folder = new File(filesDir + "/thumbnails/" + siteId);
        if(!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, fileName);
        
        try {
            // createNewFile returns false for an existing file, so a repeated call reuses it; an
            // IOException is only printed and the File is still returned.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return file;
    }
    
    private static String parseFileName(String filepath, boolean slash) {
        if (StringUtil.isBlank(filepath))
            return null;

        int start = filepath.lastIndexOf("/");
        int end = filepath.length();

        // When slash is true, the text from the last dot onward is cut off. Without a dot the
        // whole tail is kept, as it is when the last dot is in a folder name.
        if (slash == true)
            end = filepath.lastIndexOf('.');

        // Also covers lastIndexOf('.') returning -1 when there is no dot at all.
        if (end <= start)
            end = filepath.length();

        // Example: "/videos/clip.mp4" gives start 7 and end 12, so the name is "clip".
        return filepath.substring(start + 1, end);
    }
    
    private Point getThumbnailSize(String filePath){
        Point size = new Point();
        
        // If the file cannot be decoded, the Point stays at 0 by 0.
        Bitmap bm = BitmapFactory.decodeFile(filePath);
        if(bm!=null){
            size.x = bm.getWidth();
            size.y = bm.getHeight();
        }
        
        return size;
    }
    
    public static void deleteThumbnailFile(File thumbnailImage) {
        // A null or already missing file is ignored.
        if(thumbnailImage != null && thumbnailImage.exists()) {
            thumbnailImage.delete();
        }
    }
}
