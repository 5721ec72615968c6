/*
 * Reads text files through android.os.FileUtils and copies an InputStream into a file. Writing
 * first checks the target and can create its parent directories. It then replaces any existing
 * content, and once copying starts it closes both the given input stream and the file stream, so
 * callers give up the stream they pass in.
 */
package dorrarix.android.cs.util;

import android.os.FileUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("restriction")
public class FileUtil {
    public static String readTextFile(File file, int max) throws IOException {
        return FileUtils.readTextFile(file, max, null);
    }
    
    public static String readTextFile(File file) throws IOException {
        return FileUtils.readTextFile(file, 0, null);
    }
	
    public static void writeTextToFile(File f, String s, Boolean forceDirectoryCreate) throws Exception {
	     InputStream stream = new ByteArrayInputStream(s.getBytes("UTF-8"));
	    
	     // Encodes the text as UTF-8 and writes it with parent-directory creation switched on.
	     FileUtil.writeToFile(f, stream, true);
    } 
    
    public static void writeToFile(File file, InputStream iStream)
			throws IOException {
	    writeToFile(file, iStream, false);
    }
    
    public static void writeToFile(File file, InputStream iStream,
			boolean createDirIfNessessary) throws IOException {
		String methodName = "FileUtils.WriteToFile";
		
		if (file == null) {
			throw new IOException(methodName + ": filename is null");
		}
		
		if (iStream == null) {
			throw new IOException(methodName + ": InputStream is null");
		}
		
		// First check that the file can be created
		String problem = null;
		
		// An existing directory or read-only file is rejected before anything is opened; a missing
		// file passes and is created when opened.
		if (file.exists()) {
			if (file.isDirectory()) {
				problem = "directory";
			} else if (!file.canWrite()) {
				problem = "not writable";
			}

			if (problem != null) {
				throw new IOException(methodName + ": file '" + file.getName()
						+ "' is " + problem);
			}
		}
		
		if (createDirIfNessessary && file.getParentFile() != null) {
			// If the directories cannot be made, opening the stream below fails and that failure
			// is reported as an IOException.
			file.getParentFile().mkdirs();
		}
		
		// Now write the file
		OutputStream oStream = null;
		
		try {
			// FileOutputStream truncates an existing file, so old content is replaced rather than
			// appended to.
			oStream = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buffer = new byte[1024 * 32];
			int l;
			
			while ((l = iStream.read(buffer)) != -1) {
			    oStream.write(buffer, 0, l);
			}
		} catch (Exception ex) {
			// Any failure is rethrown as an IOException that carries the original exception's
			// text.
			throw new IOException(methodName + " failed, got: " + ex.toString());
		} finally {
			// Close the streams
			close(iStream, oStream);
		}
	}

	protected static void close(InputStream iStream, OutputStream oStream)
			throws IOException {
		try {
			if (iStream != null) {
				iStream.close();
			}
		} finally {
			// This runs in finally so the output stream is closed even if closing the input
			// throws. Closing the buffered stream flushes its last bytes, so a late write error
			// can surface here.
			if (oStream != null) {
				oStream.close();
			}
		}
	}
}
