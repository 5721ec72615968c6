/*
 * Wraps a Context so openOrCreateDatabase treats the name as a file path and opens or creates the
 * database there, ignoring the mode argument.
 */
package dorrarix.android.cs.data;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class DBContext extends ContextWrapper{
    public DBContext(Context base) {
        super(base);
    }
    
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name ,int mode, SQLiteDatabase.CursorFactory factory){ 
        File file = new File(name);
        SQLiteDatabase result=SQLiteDatabase.openOrCreateDatabase(file, factory);
        return result;
    }
}
