/*
 * Converts every file under a directory tree from one character encoding to another in place. main
 * reads the -path, -orig_encoding, -new_encoding and -ignore_ext flags into static fields. process
 * then walks the tree recursively and hands each file to change. change keeps the original under
 * its name plus the ignore extension and writes the converted text under the original name, so
 * those kept copies are the files process leaves out.
 */
package tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import tools.sql.Archive;

public class ChangFileEncoding {
    private static String path = null;
    private static String orig_encoding = null;
    private static String new_encoding = null;
    private static String ignore_ext = null;

    /**
     *
     *      <p>解析引數並開始轉換編碼
     * @param args
     */
    public static void main(String[] args) {
        // Flags match case-insensitively, and each one takes the next argument as its value. A
        // flag given twice keeps its last value.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-path")) {
                path = args[++i];
            }
            else if (args[i].equalsIgnoreCase("-orig_encoding")) {
                orig_encoding = args[++i];
            }
            else if (args[i].equalsIgnoreCase("-new_encoding")) {
                new_encoding = args[++i];
            }
            else if (args[i].equalsIgnoreCase("-ignore_ext")) {
                // The extension is lowercased and given a leading dot, so "BAK" becomes ".bak".
                ignore_ext = args[++i].toLowerCase();
                if (ignore_ext.charAt(0) != '.') {
                    ignore_ext = "." + ignore_ext;
                }
            }
        }
        System.out.println("path="+path);
        // 檢查指定的路徑是否存在
        File dir = new File(path);
        if (!dir.exists()) {
            System.out.println("指定的路徑不存在! (" + path + ")");
            return;
        }
        // 開始執行
        process(dir);
    }

    /**
     *      <p>遍歷指定的目錄並對其中的檔案的編碼進行變更處理
     * @param dir
     *      <br>需要遍歷的目錄
     */
    private static void process(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                // Files already ending with the extension are skipped, since they are copies kept
                // by change. The array is listed before change renames anything, so copies made
                // during this pass are not in it either.
                if (!files[i].getName().endsWith(ignore_ext)) {
                    change(files[i]);
                }
            }
            else if (files[i].isDirectory())
                process(files[i]);
        }
    }

    /**
     * The original is first renamed to name+ignore_ext and read from there, so a new file can be
     * created under the original name for the converted text. If the conversion fails, the
     * original goes back under its own name.
     */
    private static void change(File file) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        // 檔名新增字尾，以便作為輸入來源檔案進行操作
        File ignorefile = new File(file.getParent() + "/" + file.getName() + ignore_ext);
        boolean renamed = false;
        try {
            // 檔名新增字尾
            renamed = file.renameTo(ignorefile);
            // 開啟原檔案進行讀
            fis = new FileInputStream(ignorefile);
            // 建立一個新的同名檔案對新檔案進行寫入
            fos = new FileOutputStream(file);
            String tempstr = null;
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, orig_encoding));
            // readLine drops each line terminator, so every output line, including the last, ends
            // with a single "\n" whatever the input used.
            while ((tempstr = br.readLine()) != null)
                fos.write((tempstr + "\n").getBytes(new_encoding));
            fos.flush();
            br.close();
        }
        catch (Exception ex) {
            ex.printStackTrace(System.err);
            // The output is closed before the partly written file under the original name is
            // deleted and replaced by the moved original.
            Archive.closeFileObject(fos);
            if (renamed) {
                file.delete();
                ignorefile.renameTo(file);
            }
        }
        finally {
            Archive.closeFileObject(fis);
            Archive.closeFileObject(fos);
        }
    }
}
