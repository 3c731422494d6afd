/*
 * Extracts the zip at zipPath into destDir as an AsyncTask, counting entries so getProgress can
 * report a percentage. A per-archive "unzipped" flag in the default SharedPreferences, keyed by
 * zipPath's hashCode, makes later runs skip extraction; resetUnzipped and clearUnzipFlags clear
 * it. A ZipFile is opened only to count entries, and a ZipInputStream streams their contents.
 * Cancellation is checked after creating directories and after each chunk written, and the task
 * then returns false. complete is set whenever the task returns true, including when extraction
 * was skipped.
 */
package com.torrira.ucdroid.ucapp.ui.zipdownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Extracts web/ar/map zip files.<br/>
 */

public class ZipExtractTask extends AsyncTask<String, Void, Boolean> {

    private ZipInputStream zipStream;
    private Context context;
    private String zipPath;
    private String destDir;
    private final int BUFFER_SIZE = 1024;

    /**
     * Directories, metadata entries and rejected entries are counted too, so a finished extraction
     * reaches 100.
     */
    private int totalEntries = 0;
    private int extractedEntries = 0;
    private boolean complete = false;

    public ZipExtractTask(Context context, String zipPath, String destDir) {
        this.context = context;
        this.zipPath = zipPath;
        this.destDir = destDir;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if (!readUnzippedFlag()) {
            try {
                ZipFile file;
                file = new ZipFile(new File(zipPath));
                // The entry count from ZipFile becomes the progress denominator.
                totalEntries = file.size();
                extractedEntries = 0;

                zipStream = new ZipInputStream(new FileInputStream(zipPath));
                ZipEntry entry;

                while ((entry = zipStream.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        extractedEntries++;
                        continue;
                    }
                    String name = entry.getName();
                    // Entries in the "__MACOSX/" folder and ".DS_Store" files are skipped but
                    // still counted.
                    if (name.startsWith("__MACOSX/") || name.endsWith(".DS_Store")) {
                        extractedEntries++;
                        continue;
                    }

                    // skip entries that would be written outside the destination directory
                    File target = new File(destDir + "/" + name);
                    // For example, with destDir "/d/x", an entry "../y" resolves to "/d/y" and is
                    // skipped. The appended separator also rejects a sibling such as "/d/xy".
                    if (!target.getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator)) {
                        zipStream.closeEntry();
                        extractedEntries++;
                        continue;
                    }

                    // Builds each parent in order: the entry "a/b/c.html" creates destDir/a, then
                    // destDir/a/b, and is written as destDir/a/b/c.html. A failed mkdir cancels
                    // the task.
                    String[] dirs = name.split("/");

                    String prefix = destDir;
                    for (int i = 0; i < dirs.length - 1; i++) {
                        prefix += "/" + dirs[i];
                        File dir = new File(prefix);
                        if (!dir.exists()) {
                            if (!dir.mkdir()) {
                                cancel(true);
                                break;
                            }
                        }
                    }

                    // Stops before opening the output file, both after a failed mkdir and after an
                    // outside cancel.
                    if (isCancelled()) {
                        zipStream.closeEntry();
                        zipStream.close();
                        return false;
                    }

                    // An existing file at this path is overwritten.
                    BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(destDir + "/" + name));
                    byte[] buffer = new byte[BUFFER_SIZE];

                    int len;
                    while ((len = zipStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        // Cancellation is checked after each chunk of up to 1024 bytes.
                        if (isCancelled()) {
                            break;
                        }
                    }

                    zipStream.closeEntry();
                    fos.flush();
                    fos.close();

                    if (isCancelled()) {
                        zipStream.close();
                        return false;
                    }

                    // Counts the entry only after it is fully written, so progress lags behind any
                    // entry still being written.
                    extractedEntries++;
                }
                zipStream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // The flag is set only once the whole archive is extracted (an exception returns false
            // above, so the next run extracts again); later runs skip this archive until
            // resetUnzipped or clearUnzipFlags clears it.
            saveUnzipped(true);
        }
        complete = true;
        return true;
    }

    private boolean readUnzippedFlag() {
        // Shares saveUnzipped's key scheme; an archive with no stored flag reads as not yet
        // extracted.
        String key = "preference_key_unzipped_" + String.valueOf(zipPath.hashCode());
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    private void saveUnzipped(boolean unzipped) {
        String key = "preference_key_unzipped_" + String.valueOf(zipPath.hashCode());
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, unzipped);
        editor.apply();
    }

    public void resetUnzipped() {
        saveUnzipped(false);
    }

    public static void clearUnzipFlags(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Map<String, ?> keys = preferences.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            String key = entry.getKey();
            // The prefix matches every per-archive key built by readUnzippedFlag and saveUnzipped.
            if (key.startsWith("preference_key_unzipped")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public int getProgress() {
        // Uses double so the division does not truncate; 30 of 120 entries gives 25.
        return totalEntries <= 0 ? 0 : (int) ((double) extractedEntries / totalEntries * 100);
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Reports the stored flag, which stays true across runs, not this task's complete field.
     */
    public boolean isUnzipped() {
        return readUnzippedFlag();
    }
}
