/*
 * Builds entries for browsing audio by folder. Each subdirectory becomes an entry with counts of
 * its audio files and subfolders, and each audio file becomes an entry filled from the MediaStore
 * row that matches its path. getEntries lists one folder, turns each child into an entry through
 * getDirFolderEntry or getMediaFolderEntry, then sorts directories ahead of files. Its overload
 * does the same work on a new thread and passes the list to a listener. getEntryIDs collects the
 * MediaStore ids of the file entries in such a list, and getDuration reads a duration from the
 * file's own metadata instead.
 */
package dorrarix.android.cs.model;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import dorrarix.util.L;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderEntry implements Serializable {
        
    public static final String TAG = "FolderEntry";
    
    /**
     * Set from the File in the constructor; the two counts below are set only by
     * getDirFolderEntry.
     */
    protected String mName;
    protected String mAbsolutePath;
    protected boolean mDir;
    protected int  mNoOfFiles;
    protected int  mNoOfDirs;
    
    // For Projections
    public static final String[] cols = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.DURATION,
    };
    /**
     * Set only from a MediaStore row by getMediaFolderEntry; it stays 0 for directory entries.
     */
    protected long mID;
    protected String mTitle;
    protected String mArtist;
    /**
     * Held as minutes:seconds text, not as milliseconds.
     */
    protected String mDuration;
    
    
    /**
     * isHiddenFolder matches these names ignoring case, and matching folders are left out of
     * listings and counts.
     */
    public static final String[] HIDDEN_FOLDERS = new String[] {"n7p_art"};
    /**
     * isAudioFile compares these as name suffixes, in all-lowercase or all-uppercase form only.
     */
    public static final String[] AUDIO_FORMAT = new String[] {"mp3","aac","wma","wav","mp4","m4p","m4a","ogg","flac"};
    
    public  FolderEntry (final File file){
        mName  = file.getName();
        mDir  = file.isDirectory();
        mAbsolutePath = file.getAbsolutePath();
        mNoOfFiles = 0;
        mNoOfDirs  = 0;
        mID = 0;
        // "NA" remains unless getMediaFolderEntry finds a MediaStore row (the duration also when
        // the row's is not a number).
        mTitle = "NA";
        mArtist = "NA";
        mDuration = "NA";
    }
    
    public String getName() {
        return mName;
    }
    public void setName(final String mName) {
        this.mName = mName;
    }
    public boolean isDir() {
        return mDir;
    }
    public void setIsDir(final boolean mDir) {
        this.mDir = mDir;
    }
    public String getAbsolutePath() {
        return mAbsolutePath;
    }
    public void setAbsolutePath(final String mAbsolutePath) {
        this.mAbsolutePath = mAbsolutePath;
    }

    public int getNoOfDirs() {
        return mNoOfDirs;
    }
    public void setNoOfDirs(final int mNoOfDirs) {
        this.mNoOfDirs = mNoOfDirs;
    }
    public int getNoOfFiles() {
        return mNoOfFiles;
    }
    public void setNoOfFiles(final int mNoOfFiles) {
        this.mNoOfFiles = mNoOfFiles;
    }
    
    public long getID() {
        return mID;
    }
    public void setID(final long id) {
        this.mID = id;
    }
    public String getTitle() {
        return mTitle;
    }
    public void setTitle(final String title) {
        this.mTitle = title;
    }
    public String getArtist() {
        return mArtist;
    }
    public void setArtist(final String artist) {
        this.mArtist = artist;
    }
    public String getDuration() {
        return mDuration;
    }
    public void setDuration(final String duration) {
        this.mDuration = duration;
    }
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Name :").append(getName());
        buffer.append("AbsolutePath :").append(getAbsolutePath());
        return buffer.toString();
        
    }
    protected static boolean isHiddenFolder(String fileName){
        for(int i = 0; i < HIDDEN_FOLDERS.length; i++){
            // This is an exact name match ignoring case, so "N7P_ART" counts as hidden.
            if(HIDDEN_FOLDERS[i].equalsIgnoreCase(fileName))return true;
        }
        return false;
    }
    
    protected static boolean isAudioFile(String fileName){
        for(int i=0; i < AUDIO_FORMAT.length; i++){
            // There is no dot check: "a.mp3" and "a.MP3" match, but "a.Mp3" does not.
            if(fileName.endsWith(AUDIO_FORMAT[i].toUpperCase()) ||
                fileName.endsWith(AUDIO_FORMAT[i].toLowerCase())){
                return true;
            }
        }
        return false;
    }
        
    /**
     * Counts direct children only, leaving out dot-names. A directory that can't be listed counts
     * none of either.
     */
    public static FolderEntry getDirFolderEntry(File file){
        // Counts audio file names, leaving out names that start with a dot.
        FilenameFilter audioFileNameFilter = new FilenameFilter(){
            @Override
            public boolean accept(File dir, String fileName) {
                if(fileName.startsWith("."))return false;
                if(!isAudioFile(fileName))return false;
                return true;
            }};
        // Counts subdirectories, leaving out dot-names and hidden folders.
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if(file.getName().startsWith("."))return false;
                if(isHiddenFolder(file.getName()))return false;
                if(!file.isDirectory())return false;
                return true;
            };
        };
            
        FolderEntry entry    = new FolderEntry(file);
        // list and listFiles return null on an I/O error or when the path is not a directory,
        // hence the null checks.
        String[] audioFiles  = file.list(audioFileNameFilter);
        File[] dirs          = file.listFiles(fileFilter);
        entry.setNoOfFiles   (audioFiles == null ? 0 : audioFiles.length);
        entry.setNoOfDirs    (dirs == null ? 0 : dirs.length);
        return entry;
        
    }
    
    protected static List<FolderEntry> getEntries(Context context, FolderEntry parentFolderEntry){
        List<FolderEntry> entries = new ArrayList<FolderEntry>();
        FilenameFilter fileNameFilter = new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String fileName) {
                if(fileName.startsWith("."))return false;
                if(!isHiddenFolder(fileName)) {
                     if(dir.isDirectory()) return true;
                     if(isAudioFile(fileName))return true;
                }
                return false;
               
            }
        };

        FolderEntry entryToAdd = null;
        // If listFiles returns null, the whole method returns null rather than an empty list.
        final File[] files = new File(parentFolderEntry.mAbsolutePath).listFiles(fileNameFilter);
        if(files != null){
            for (File file:files ){
                entryToAdd = null;
                // Each child is tested again here; a child that is neither a directory nor an
                // audio file leaves entryToAdd null.
                if(file.isDirectory())
                    entryToAdd = getDirFolderEntry(file);
                else if(isAudioFile(file.getName()))
                    entryToAdd = getMediaFolderEntry(context, file);
                
                // getMediaFolderEntry returns null for an audio file with no MediaStore row, so
                // such files are dropped with a log line.
                if (entryToAdd != null){
                    entries.add(entryToAdd);
                }else {
                    L.d(TAG, "getEntries - entryToAdd is null");
                }
            }
        } else return null;
        
        // Directories come first, then files, each group ordered by String.compareTo; that
        // comparison is case-sensitive, so "Zed" sorts before "abc".
        Collections.sort(entries, new Comparator<FolderEntry>() {
            @Override
            public int compare(final FolderEntry lhs, final FolderEntry rhs) {
               if (lhs.isDir() && rhs.isDir()) {
                   return lhs.getName().compareTo(rhs.getName());
               } else if (lhs.isDir()) {
                   return -1;
               } else if (rhs.isDir()) {
                   return 1;
               } else {
                   return lhs.getName().compareTo(rhs.getName());
               }
            }
         });
        return entries;
    }
    
    /**
     * Matches on the file's absolute path. Returns null on a null cursor or no match.
     */
    public static FolderEntry getMediaFolderEntry(Context context, File file){
        Cursor cursor = null;
        FolderEntry entry = null;
        
        // The path is bound to the ? placeholder, so a row matches only when its stored data path
        // equals this absolute path exactly.
        cursor = context.getApplicationContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, // Which columns to return
                MediaStore.Audio.Media.DATA + "=?",                // SQL 'WHERE' clause 
                new String [] {file.getAbsolutePath()},            // What to match within columns
                null);                                             // SQL sort order
        if(cursor == null){
            L.d(TAG, "getMediaFolderEntry - cursor is null");
            return null;
        } else if(cursor.moveToFirst()){
            entry = new FolderEntry(file);
            // Column indexes follow the order of cols: id, title, artist, duration.
            entry.setID(cursor.getLong(0));
            entry.setTitle(cursor.getString(1));
            entry.setArtist(cursor.getString(2));
            // Parse duration to minutes:seconds - mDuration
            String mediaDuration = cursor.getString(3);
            try {
                Long milliseconds = Long.parseLong(mediaDuration);
                
                // Worked example: 125000 ms gives seconds (int)125.0 % 60 = 5 and minutes
                // (int)(2.083 % 60) = 2, so "2:05"; seconds under 10 get a leading zero.
                int seconds = ((int) (milliseconds / 1000.0)) % 60;
                int minutes = (int) ((milliseconds / (1000 * 60.0)) % 60);

                String min = String.valueOf(minutes);
                String sec = seconds < 10 ? "0" + seconds : "" + seconds;
                String strDuration = min + ":" + sec;
                entry.setDuration(strDuration);
            } catch (NumberFormatException e) {
                // A null or non-numeric duration leaves "NA".
            }
        } else {
            // With no matching row, entry stays null and null is returned.
            L.d(TAG, "getMediaFolderEntry - cursor.getCount: " + cursor.getCount());
        }
        // This closes the cursor on both the match and no-match paths; the null-cursor case has
        // already returned.
        if (cursor != null && cursor.isClosed() == false)
            cursor.close();
        
        return entry;
    }
    
    /**
     * Uses the same minutes:seconds format as getMediaFolderEntry; when the duration metadata is
     * missing, Long.parseLong throws a NumberFormatException that is not caught here, and the
     * finally block releases the retriever on every path.
     */
    public static String getDuration(File mediaFile) throws java.io.IOException {
        // Retrieving track duration with MediaMetaData Entry
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(mediaFile.getAbsolutePath());
            
            String mediaDuration = metaRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            Long milliseconds = Long.parseLong(mediaDuration);

            int seconds = ((int) (milliseconds / 1000.0)) % 60;
            int minutes = (int) ((milliseconds / (1000 * 60.0)) % 60);

            String min = String.valueOf(minutes);
            String sec = seconds < 10 ? "0" + seconds : "" + seconds;
            String strDuration = min + ":" + sec;
            
            return strDuration;
        } finally {
            metaRetriever.release();
        }
    }

    /**
     * Starts a new thread on each call and invokes onComplete on that worker thread, passing null
     * when the folder cannot be listed, so any UI update in the listener has to be posted to the
     * main thread.
     */
    public static void getEntries(final Context context, final FolderEntry entry,
            final OnGetEntriesListener listener) {
        
        Thread thread = new Thread() {
            public void run() {
                List<FolderEntry> entries = getEntries(context, entry);
                listener.onComplete(entries);
            }
        };
        thread.start();
    }
    
    /**
     * Keeps the ids of non-directory entries in list order; an empty or all-directory list gives a
     * zero-length array.
     */
    public static long[] getEntryIDs(List<FolderEntry> entries){
        List<Long> listIDs = new ArrayList<Long>();
        for(FolderEntry entry : entries){
            if(!entry.isDir()){
                listIDs.add(entry.getID());
            }
        }
        long[] ids = new long[listIDs.size()];
        for (int i=0; i < listIDs.size(); i++)
        {
            ids[i] = listIDs.get(i).longValue();
        }
        return ids;
    }

    /**
     * Receives the result of the threaded getEntries.
     */
    public interface OnGetEntriesListener {
        public abstract void onComplete(List<FolderEntry> entries);
    }
}
