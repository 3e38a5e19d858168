/*
 * Static helpers for the app's file storage, text and key-value files, zip extraction, bitmaps and
 * a grayscale view filter, plus shared audio, screen and server settings. Most storage paths are
 * relative and get resolved against getStorageDir, the app's external files folder, through
 * getStoragePath or a File built on that folder. saveDictionary and readDictionary share a format
 * of alternating key and value lines. unzip writes only files whose canonical paths stay inside
 * the destination. Failures are mostly logged and turned into null, false or a partial result
 * rather than thrown.
 */
package com.beltato.moooplus;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppUtils {

    /**
     * Compares two fixed strings, so it returns false in this build.
     */
    public static boolean isPartnerBuild()
    {
        return "main".equals("partner_b");
    }

    public static boolean isPlaytimeBuild()
    {
        // Like isPartnerBuild, a flavour flag that is always false in this build.
        return "main".equals("playtime");
    }


    /**
     * Appends "\n" after every line readLine returns, so "\r\n" endings come back as "\n", a last
     * line without a terminator gains one, and an empty file gives "". Returns null when the file
     * is missing or reading fails.
     */
    public static String readTextFile(File file) {
        if (!file.exists()) return null;
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns names relative to folder, each folder listed before its contents; with recurse, a
     * folder "a" holding "b.txt" yields "a" and then "a/b.txt". folder must be an existing,
     * listable directory, because File.list returns null otherwise.
     */
    public static ArrayList<String> listFilesRecursive(String folder, boolean recurse)
    {
        ArrayList<String> entries = new ArrayList<String>();
        File dir = new File(folder);
        for (String f : dir.list())
        {
            entries.add(f);
            File thisFile = new File(folder, f);

            if (thisFile.isDirectory() && recurse)
            {
                // Nested names are prefixed with this level's name through resolvePath, building
                // the relative path one level at a time.
                ArrayList<String> subcontent = listFilesRecursive(thisFile.getAbsolutePath(), true);
                for (String s : subcontent)
                    entries.add(PathUtils.resolvePath(f, s));
            }
        }

        Log.d("ASS", "Content of " + folder + ":");
        for (String s : entries)
            Log.d("ASS", s);

        return entries;
    }

    public static void setGrayscale(View view, boolean flag)
    {
        // layerType is a hardware layer for grayscale, painted
        // with saturation 0, and false resets to no layer and no paint.
        int layerType = flag ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
        ColorMatrix matrix = null;
        Paint paint = null;

        if (flag) {
            matrix = new ColorMatrix();
            matrix.setSaturation(0.0f);
            paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        view.setLayerType(layerType, paint);
    }

    /**
     * mkdirs creates the missing parent folders and the target itself as an empty folder. The
     * delete then removes that folder, or an older file, so FileWriter can create the file in its
     * place. Write errors are only printed.
     */
    public static void writeTextFile(String text, File file) {
        file.mkdirs();
        if (file.exists())
            file.delete();
        try {
            Log.d("ASS", "Write "+text);
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(text);
            fileWriter.flush();
            fileWriter.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Streams the asset in 1024-byte chunks, replacing any existing file; parent folders are made
     * the same way as in writeTextFile. Failures are logged and can leave a missing or partial
     * file.
     */
    static public void copyAsset(String assetPath, File dstFile, AssetManager assets)
    {
        try {
            dstFile.mkdirs();
            if (dstFile.exists()) dstFile.delete();

            InputStream in = assets.open(assetPath);
            FileOutputStream fout = new FileOutputStream(dstFile);
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                fout.write(buffer, 0, read);
            }
            in.close();
            fout.flush();
            fout.close();
        }
        catch (Exception e)
        {
            Log.d("CacheFile", "ERRUR: " + e.getMessage());
        }
    }

    static public void writeTextToPath(String text, String dst)
    {
        writeTextFile(text, new File(dst));
    }


    public static int maxBytes = 2000000;
    public static int bitsPerSample = 16;
    public static int sampleRate = 44100;
    public static int channelCount = 2;
    public static int screenWidth = 640;
    public static int screenHeight = 480;
    public static int previewWidth = 640;
    public static int previewHeight = 480;
    /**
     * Computed once when the class loads, so with the defaults 16 and 2 these become 2 and 3.
     * Later changes to bitsPerSample or channelCount do not update them.
     */
    public static int bitDepthCode = bitsPerSample==16 ? 2 : 3;
    public static int channelCode = channelCount==1 ? 2 : 3;


    public static int clamp(int x, int l, int h)
    {
        return x < l ? l : (x > h ? h : x);
    }

    /**
     * Writes each key and then its value on their own lines, in Hashtable iteration order, which
     * readDictionary parses back. Keys and values must not contain "\n", or the pairing shifts.
     */
    public static void saveDictionary(Hashtable<String, String> table, String filename)
    {
        File dstFile = new File(getStorageDir(), filename);
        dstFile.mkdirs();
        if (dstFile.exists()) dstFile.delete();

        try {
            FileWriter writer = new FileWriter(dstFile);
            Iterator it = table.entrySet().iterator();

            while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            writer.write((String)pair.getKey());
            writer.write("\n");
            writer.write((String)pair.getValue());
            writer.write("\n");
            }

            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flavour test compares two fixed strings and is false, so the second address is used.
     */
    public static String serverUrl = "main".equals("partner_a") ? "http://cn.storyapp.example" : "https://www.storyapp.example";


    /**
     * Encodes the UTF-8 bytes with no line breaks; if encoding throws, the input is returned
     * unchanged.
     */
    public static String base64Encode(String s)
    {
        try {
            s = Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {};
        return s;
    }

    public static boolean storageFileExists(String relPath)
    {
        if (relPath==null) return false;
        File file = new File (getStorageDir(), relPath);
        return file.exists() && file.canRead();
    }

    /**
     * Context.getExternalFilesDir returns null when shared storage is unavailable, and File(null,
     * child) then uses the child path on its own.
     */
    public static File getStorageDir()
    {
        return App.getContext().getExternalFilesDir(null);
    }

    /**
     * Children are deleted before their folder, because File.delete fails on a non-empty folder.
     * listFiles may return null on an I/O error, which skips the children and leaves that folder
     * in place.
     */
    public static void deleteRecursive(File f)
    {
        if (!f.exists()) return;

        if (f.isDirectory() && f.listFiles() != null)
        {
            for (File j : f.listFiles())
                AppUtils.deleteRecursive(j);
        }

        f.delete();
    }



    static public void deleteStorageFile(String p) {
        File f = new File(getStorageDir(), p);
        if (f.exists())
            f.delete();
    }

    /**
     * absSource is an absolute path, while pathDest is relative to the storage folder. Existing
     * files are replaced. Returns false on the first exception, and entries already written stay
     * on disk.
     */
    public static boolean unzip(String absSource, String pathDest) {
        createStorageDir(pathDest);

        Log.d("Installer", "AbsSource = " + absSource);
        try {
            // The trailing separator keeps a sibling such as dest2 from passing the prefix test
            // meant for dest.
            String destRoot = new File(getStoragePath(pathDest)).getCanonicalPath() + File.separator;
            ZipInputStream zin = new ZipInputStream(new FileInputStream(absSource));
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {

                if (ze.isDirectory()) {
                    Log.d("Installer", "is directory");
                    Log.d("Installer", ze.getName() + " is directory");
                    AppUtils.ensureDirectoryEntry(pathDest, ze.getName());
                } else {
                    Log.d("Installer", ze.getName() + " is file");
                    // The entry name is appended as given, so a name with ".." segments is caught
                    // only by the canonical-path test below.
                    String path = getStoragePath(pathDest + "/" + ze.getName());

                    /* Delete previous file! */
                    File dstFile = new File(path);
                    // skip entries that would be written outside the destination folder
                    if (!dstFile.getCanonicalPath().startsWith(destRoot)) {
                        zin.closeEntry();
                        continue;
                    }
                    if (dstFile.exists()) dstFile.delete();

                    String abspath = dstFile.getAbsolutePath();
                    // Cuts at the last "/" to get the parent folder and creates it, since a zip
                    // need not list its folders as separate entries.
                    abspath = abspath.substring(0, dstFile.getAbsolutePath().lastIndexOf("/"));
                    File f = new File(abspath);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    // unzip the File

                    FileOutputStream fout = new FileOutputStream(path, false);
                    // zin.read returns -1 at the end of the current entry, not of the whole
                    // archive.
                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }

                    zin.closeEntry();
                    fout.flush();
                    fout.close();
                }
            }
            Log.d("Installer", "Zin done");

            zin.close();
            Log.d("Installer", "Zin close");
        } catch (Exception e) {
            Log.d("Installer", "Error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }



    public static String getStoragePath(String f) {
        return new File(getStorageDir(), f).getPath();
    }

    public static String getMoviesPath(String filename)
    {
        File rootPath = App.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        return new File(rootPath, filename).getPath();
    }


    /**
     * URI.relativize returns the given URI unchanged when s is not under the storage folder, so
     * the result is then the full path of s.
     */
    public static String getRelativePath(String s) {
        return getStorageDir().toURI().relativize(new File(s).toURI()).getPath();
    }

    /**
     * Tries templatePath under the storage folder first and falls back to templatePath as given,
     * such as an absolute path. decodeFile returns null when neither is a decodable image.
     */
    public static Bitmap loadBitmap(String templatePath)
    {
        String abs = getStoragePath(templatePath);
        if (new File (abs).exists() == false) abs = templatePath;
        return BitmapFactory.decodeFile(abs);
    }

    public static void deleteStoragePath(String s)
    {
        deleteRecursive(new File(getStoragePath(s)));
    }

    /**
     * path is used as given, not joined to the storage folder.
     */
    public static String readStorageText(String path)
    {
        return readTextFile(new File(path));
    }


    /**
     * s must not be null. trim removes every char up to a space, so " \t " counts as blank.
     */
    public static boolean isBlank(String s) {
        return s.trim().equalsIgnoreCase("");
    }

    /**
     * Parses saveDictionary's format one char at a time: "a\n1\nb\n2\n" gives {a=1, b=2}. Returns
     * null when the file is missing, and the pairs read so far if reading fails.
     */
    public static Hashtable<String, String> readDictionary(String path)
    {
        Hashtable table = new Hashtable<String, String>();
        File file = new File(getStorageDir(), path);
        if ( !file.exists() ) return null;
        try {
            FileReader fr = new FileReader(file);
            while (true) {
                int c = fr.read();
                String key = "";
                if (c == -1) break;

                while (c != -1 && (char) c != '\n') {
                    key = key + ((char) c);
                    c = fr.read();
                }


                // Reaching end of file here drops the key just read, so a trailing key with no
                // value line is lost. An empty line gives an empty value.
                c = fr.read();
                String val = "";
                if (c == -1) break;

                while (c != -1 && (char) c != '\n') {
                    val = val + ((char) c);
                    c = fr.read();
                }

                table.put(key, val);
            }

            fr.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return table;
    }

    public static void createPublishedVideoDir() {
        createStorageDir("Published Video");
    }

    private static void ensureDirectoryEntry(String parentDir, String name) {
        File file = new File(AppUtils.getStoragePath(parentDir + "/" + name));
        if (!file.isDirectory()) {
            file.mkdirs();
        }
    }

    public static void createStorageDir(String dirStr)
    {
        File dirPath = new File(getStorageDir(), dirStr);
        if (dirPath.exists()==false)
            dirPath.mkdirs();
        try {
            File nomedia = new File(AppUtils.getStoragePath(".nomedia"));
            nomedia.exists();
        } catch (Exception e) {
        }
    }
}
