/*
 * String helpers for "/"-separated paths. Each returns null for null input, except getExtension,
 * which returns "".
 */
package com.beltato.moooplus;

public class PathUtils {

    public static String getParentPath(String mPath)
    {
        if (mPath == null)
            return null;
        if (mPath.contains("/"))
            return mPath.substring(0, mPath.lastIndexOf("/"));
        return mPath;
    }

    /**
     * Each leading "../" drops one trailing segment of basePath before the join, so
     * resolvePath("a/b", "../c.png") gives "a/c.png". A base with no "/" stays as it is, because
     * getParentPath returns it unchanged.
     */
    public static String resolvePath(String basePath, String relPath)
    {
        if (basePath==null || relPath==null)
            return null;

        if (relPath.length()==0)
            return basePath;

        while (relPath.startsWith("../")) {
            relPath = relPath.substring(3);
            basePath = PathUtils.getParentPath(basePath);
        }

        String fullPath = basePath + (basePath.endsWith("/") ? "" : "/" ) + relPath;

        return fullPath;
    }

    public static String getFileName(String path)
    {
        if (path == null)
            return null;
        if (path.contains("/"))
            return path.substring(path.lastIndexOf("/") + 1);
        return path;
    }

    /**
     * Cuts at the last ".", even one in a folder name: "dir.v2/file" gives "dir".
     */
    public static String stripExtension(String path)
    {
        if (path == null) return path;
        if (path.contains("."))
            return path.substring(0, path.lastIndexOf("."));
        return path;
    }

    public static String getExtension(String path)
    {
        if (path == null)
            return "";
        if (path.contains("."))
            return path.substring(path.lastIndexOf(".") + 1);
        return "";
    }
}
