/*
 * Loads cover art embedded in audio files and returns it as a Bitmap, optionally rescaled. A track
 * ID is first resolved to a file path through MediaStore. The file's tag is then read with
 * jaudiotagger, and the first artwork that has image data is decoded. Finally the image is scaled
 * either to a requested width and height or to fit the default display. Null stands for no art;
 * the track-ID entry points also turn any exception or OutOfMemoryError into null, while the
 * path-based methods let file-reading exceptions reach the caller.
 */
package dorrarix.android.cs.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

public class AlbumArtUtil {
    public static Bitmap getAlbumArt(Context context, long trackId) {
    	Bitmap art = null;
    	
    	// The path lookup and the decode can both fail (no such row, an unreadable file, no memory
    	// for the bitmap), and in each case the caller just gets null.
    	try {
    		String path = getSongPath(context, trackId);
    		art = getAlbumArt(context, path);
    	} catch (Exception ex) {
    	} catch (OutOfMemoryError ex) {
    		ex.printStackTrace();
    	}
    	
    	return art;
    }
    
    public static Bitmap getAlbumArt(Context context, long trackId,
    		int width, int height) {
    	Bitmap art = null;
    	
    	try {
    		String path = getSongPath(context, trackId);
    		art = getAlbumArt(context, path, width, height);
    	} catch (Exception ex) {
    	} catch (OutOfMemoryError ex) {
    		ex.printStackTrace();
    	}
    	
    	return art;
    }

    /**
     * Looks up the file path of the MediaStore audio row with this _ID. With no row, moveToFirst
     * returns false and getString throws, which the public callers catch; the cursor is closed
     * either way.
     */
    private static String getSongPath(final Context context, long trackId) {
        final Cursor songCursor = MusicUtils.query(context,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                new String[] { MediaStore.Audio.Media.DATA },
                MediaStore.Audio.Media._ID + "=" + trackId, null, null);
        
        try {
            songCursor.moveToFirst();
        
            final String absolutePath = songCursor.getString(
            		songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        
            return absolutePath;
        } finally {
            songCursor.close();
        }
    }
    
    /**
     * Loads art from one fixed file in the Music folder of external storage and scales it to the
     * display like the path-based getAlbumArt; exceptions reach the caller.
     */
    public static Bitmap getTestAlbumArt(Context context) throws Exception {
    	String testPathSegment = "Music" + File.separator + "11 The Saint.m4a";
    	
    	return getAlbumArt(context, Environment.getExternalStorageDirectory() +
    			File.separator + testPathSegment);
    }

    public static Bitmap getAlbumArt(Context context, String path, 
    		int width, int height) throws Exception {
    	Bitmap art = getFileAlbumArt(context, path);
    	Bitmap resizedArt = null;
    	Matrix m = new Matrix();
    	
    	if (art == null) {
    		resizedArt = art;
    	} else {
    		// Each axis gets its own scale factor. For example, 600x400 art with width 300 and
    		// height 300 gives scaleX 0.5 and scaleY 0.75, so the result is stretched to 300x300.
    		float scaleX = (float)width/art.getWidth();
    		float scaleY = (float)height/art.getHeight();
    		
    		// The original bitmap is returned unscaled only when both factors are equal and are 1
    		// or 0. For example, 500x500 art asked for at 500x500 gives 1 and 1 and is returned as
    		// is.
    		if (scaleX != scaleY || (scaleX != 1 && scaleX != 0)) {
    			m.setScale(scaleX, scaleY);
        		resizedArt = Bitmap.createBitmap(art, 0, 0,
        				art.getWidth(), art.getHeight(), m, true);
    		} else {
    			resizedArt = art;
    		}
    	}
		
    	return resizedArt;
    }
    
    public static Bitmap getFileAlbumArt(Context context, String path) 
    		throws Exception {
        Bitmap albumArt = null;
        byte[] artBytes = null;
        
        File originalFile = new File(path);
        AudioFile audiofile = AudioFileIO.read(originalFile);
        Tag tag = audiofile.getTag(); 
        
        if (tag == null) {
        	Log.w("cs", "No tag");
        } else {
            // The first artwork is preferred; when it carries no bytes, the whole artwork list is
            // scanned in order and the first entry with bytes is used.
            Artwork artwork = tag.getFirstArtwork();
            
            if (artwork == null) {
            	Log.w("cs", "No albumn art");
            } else {//First image
            	artBytes = artwork.getBinaryData();
            	
            	if(artBytes == null) { 
            		List<Artwork> artworkList = tag.getArtworkList();
                
            		for (Iterator<Artwork> iterator = artworkList.iterator(); 
            				iterator.hasNext() && (artBytes == null);) {
            			artwork = iterator.next();
            			artBytes = artwork.getBinaryData();
            		}
            	}
        		
            	if (artBytes == null) {
            		Log.w("cs", "Art data is null");
                } else {
                    // decodeByteArray returns null for bytes it cannot decode, so this method can
                    // still return null after finding art.
                    albumArt = BitmapFactory.decodeByteArray(artBytes, 0, 
                    		artBytes.length);
                }
            }
        }
        
        return albumArt;
    }
    
    public static Bitmap getAlbumArt(Context context, String path)
			throws Exception {
		Bitmap art = getFileAlbumArt(context, path);
		Bitmap bitmap = null;

		if (art == null) {
			bitmap = art;
		} else {
			Matrix m = new Matrix();
			float scale = 1.0f;

			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			// On a portrait or square display, art wider than the screen is shrunk to the screen
			// width, e.g. 1000-pixel art on a 720-wide display gives scale 0.72; narrower art
			// keeps scale 1.
			if (display.getWidth() <= display.getHeight()) {
				if (art.getWidth() > display.getWidth()) {
					scale = display.getWidth()
							/ (float) art.getWidth();
				}
			} else {
				// On a landscape display, art shorter than the screen is enlarged to the screen
				// height, e.g. 500-pixel-high art on a 720-high display gives scale 1.44; taller
				// art is left as is.
				if (art.getHeight() < display.getHeight()) {
					scale = display.getHeight()
							/ (float) art.getHeight();
				}
			}

			// A uniform scale keeps the aspect ratio, and with scale 1 the original bitmap object
			// is returned rather than a copy.
			if (scale != 1 && scale != 0) {
				m.setScale(scale, scale);

				Log.d("cd", "Scaled bitmap to "
						+ (art.getWidth() * scale) + "  "
						+ (art.getHeight() * scale));

				bitmap = Bitmap.createBitmap(art, 0, 0,
						art.getWidth(), art.getHeight(), m,
						true);
			} else {
				bitmap = art;
			}
		}

		return bitmap;
	}
}
