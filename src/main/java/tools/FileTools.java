/*
 * Provides a recursive search for files modified on or after a given day, and a byte-for-byte file
 * copy. The search turns a yyyyMMdd string into a millisecond timestamp, then walks the directory
 * tree and appends matches to a list the caller supplies. main runs the search when its first
 * argument is "list_recent_modified", taking the directory and the date from the next two
 * arguments.
 */
package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import tools.sql.Archive;

public class FileTools {
    public FileTools() {
    }

    /**
     * @param args String[]
     */
    public static void main(String[] args) {
        for (String arg : args) {
            System.out.println("==>[" + arg + "]");
        }
        try {
            // 搜尋最近變更的檔案
            if (args[0].equalsIgnoreCase("list_recent_modified")) {
                ArrayList<File> matchfiles = new ArrayList<File>();
                list_recent_modified(args[1], args[2], matchfiles);
                if (matchfiles.size() > 0) {
                    for (File file : matchfiles) {
                        System.out.println("File (" + file.getAbsolutePath() + ") matches!");
                    }
                }
                else {
                    System.out.println("No file matches!");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void list_recent_modified(String dirstr, String datestr, ArrayList<File> matchfiles) throws Exception {
        File dir = new File(dirstr);
        if (!dir.exists())
            throw new FileNotFoundException("指定的目錄不存在! (" + dirstr + ")");
        // SimpleDateFormat reads the date as midnight in the default time zone, so a file changed
        // at any time that day or later matches. Unparseable input propagates as ParseException.
        long lastmodified = (new SimpleDateFormat("yyyyMMdd")).parse(datestr).getTime();
        list_recent_modified(dir, lastmodified, matchfiles); 
    }

    /**
     * 
     *      <p>搜尋最近變更的檔案
     * @param dir
     * @param lastmodified
     * @param matchfiles 
     */
    public static void list_recent_modified(File dir, long lastmodified, ArrayList<File> matchfiles) {
        // Entries are appended to the caller's list, which is never cleared. Any entry that is not
        // a regular file is recursed into as a directory; one that cannot be listed is skipped.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isFile()) {
                // The comparison is inclusive, so a file stamped exactly at the cutoff matches.
                if (file.lastModified() >= lastmodified)
                    matchfiles.add(file);
            }
            else 
                list_recent_modified(file, lastmodified, matchfiles);
        }
    }

    /**
     *      <br/>檔案複製
     * @param srcfile
     * @param destfile
     * @throws java.lang.Exception
     */
    public static void file_copy(String srcfile, String destfile) throws Exception {
        // Both shorter overloads pass forcecopy false, so an existing destination makes them
        // throw.
        file_copy(new File(srcfile), new File(destfile), false);
    }
    
    /**
     *
     *      <br>檔案複製
     * @param srcfile
     * @param destfile
     * @throws Exception
     */
    public static void file_copy(File srcfile, File destfile) throws Exception {
        file_copy(srcfile, destfile, false);
    }

    /**
     * 
     *      <br/>檔案複製功能
     * @param srcfile
     * @param destfile
     * @param forcecopy
     * @throws java.lang.Exception 
     */
    public static void file_copy(File srcfile, File destfile, boolean forcecopy) throws Exception {
        if (!srcfile.exists())
            throw new FileNotFoundException("Source file not exists! (" + srcfile.getAbsolutePath() + ")");
        // With forcecopy true an existing destination is overwritten, because FileOutputStream
        // truncates it on open.
        if (destfile.exists() && !forcecopy)
            throw new FileAlreadyExistsException("Destination file exists! (" + destfile.getAbsolutePath() + ")");
        int buffersize = 1024;
        // The buffer grows with the source size. Under 51200 bytes it is 1 KiB, under 52428800
        // bytes it is 1 MiB, and larger files use 10 MiB, so a 100 KB file copies with a 1 MiB
        // buffer.
        if (srcfile.length() < 51200)    // 50K
            buffersize = 1024;
        else if (srcfile.length() < 52428800)    // 50M
            buffersize = 1024 * 1024;
        else
            buffersize = 10 * 1024 * 1024;    // 10M
        FileInputStream fis = null;
        FileOutputStream fos = null;
        byte[] buffer = new byte[buffersize];
        int actread = -1;
        try {
            fis = new FileInputStream(srcfile);
            fos = new FileOutputStream(destfile);
            // read may return fewer bytes than the buffer holds, so only actread bytes are written
            // each time.
            while ((actread = fis.read(buffer)) != -1)
                fos.write(buffer, 0, actread);
        }
        catch (Exception e) {
            // Failures are rethrown unchanged, and the finally block still closes whichever
            // streams were opened.
            throw e;
        }
        finally {
            Archive.closeFileObject(fis);
            Archive.closeFileObject(fos);
        }
    }
}
