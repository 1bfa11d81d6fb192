/*
 * Copies the Exif metadata of one image onto another file's Exif block by reaching into
 * ExifInterface's private fields through reflection, then optionally strips location or time tags
 * and writes the result back. Every saveExif overload ends in the four-argument String version,
 * which opens the destination file, calls copyExif, applies the removal steps and calls
 * saveAttributes. When the private attribute-map field cannot be read, copyExif and
 * removeLocationTags return without changing anything, so copying quietly does nothing on an
 * ExifInterface laid out differently.
 */
package com.soltavia.android.fishsize3;

import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.HashMap;

public class ExifUtils {
    /**
     * Tags cleared by removeTimeTags: the main, original and digitized date-times with their
     * sub-second parts, plus the GPS date and time stamps.
     */
    private static final String[] sTimeTags = {
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_SUBSEC_TIME,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_SUBSEC_TIME_DIGITIZED
    };

    /**
     * Looks the field up on the object's runtime class only, not its superclasses, and makes it
     * accessible; returns null when that class does not declare it.
     */
    private static Field getField(Object obj, String fieldName) {
        Field f = null;
        try {
            f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
        } catch (NoSuchFieldException ignored) {
        }
        return f;
    }

    /**
     * Returns null instead of throwing when access is refused, so callers must null-check.
     */
    private static Object getFieldObject(Object self, Field f) {
        Object obj = null;
        try {
            obj = f.get(self);
        } catch (IllegalAccessException ignored) {
        }
        return obj;
    }

    /**
     * Returns ExifInterface's internal array of per-group tag maps, or null if the field is
     * missing, unset or not an array; Field.get hands back the same array, so editing these maps
     * edits the ExifInterface directly.
     */
    private static HashMap[] getAttributeMapArray(ExifInterface exifInterface) {
        Field fieldAttributes = getField(exifInterface, "mAttributes");
        if (fieldAttributes == null) {
            return null;
        }
        Object objAttributes = getFieldObject(exifInterface, fieldAttributes);
        if (objAttributes == null) {
            return null;
        }
        if (!objAttributes.getClass().isArray()) {
            return null;
        }
        return (HashMap[])objAttributes;
    }

    /**
     * Reads the private byte-order field; null if it is missing, unset or of another type.
     */
    private static ByteOrder getByteOrder(ExifInterface exifInterface) {
        Field fieldExifByteOrder = getField(exifInterface, "mExifByteOrder");
        if (fieldExifByteOrder == null) {
            return null;
        }
        Object objExifByteOrder = getFieldObject(exifInterface, fieldExifByteOrder);
        if (objExifByteOrder == null || !(objExifByteOrder instanceof ByteOrder)) {
            return null;
        }
        return (ByteOrder)objExifByteOrder;
    }

    /**
     * Writes the given order into the private field; an access failure is printed and otherwise
     * ignored.
     */
    private static void setByteOrder(ExifInterface exifInterface, ByteOrder byteOrder) {
        Field fieldExifByteOrder = getField(exifInterface, "mExifByteOrder");
        if (fieldExifByteOrder == null) {
            return;
        }
        try {
            fieldExifByteOrder.set(exifInterface, byteOrder);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static void copyExif(ExifInterface exifSrc, ExifInterface exifDst) {
        if (exifSrc == null || exifDst == null)
            return;

        // The destination's own pixel size is read first because the map copy below overwrites it
        // with the source's values; 0 means the tag was absent.
        int orgImageWidth = exifDst.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
        int orgImageHeight = exifDst.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
        HashMap[] mapSrc = getAttributeMapArray(exifSrc);
        HashMap[] mapDst = getAttributeMapArray(exifDst);
        if (mapSrc == null || mapDst == null)
            return;

        // The source's byte order is carried over together with its tag maps.
        ByteOrder byteOrder = getByteOrder(exifSrc);
        setByteOrder(exifDst, byteOrder);
        // Groups are copied pairwise up to the shorter array, and each destination map is cleared
        // first, so tags found only in the destination are dropped. Example: a 4000x3000 source
        // copied onto a 1024x768 file still ends with width 1024 and length 768 after the restore
        // below.
        int len = Math.min(mapSrc.length, mapDst.length);
        for (int i = 0; i < len; i++) {
            mapDst[i].clear();
            mapDst[i].putAll(mapSrc[i]);
        }

        // Restores the destination's own dimensions, or removes the tag when it was 0, then clears
        // the thumbnail width, length and ThumbnailImage entries.
        exifDst.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, (orgImageWidth == 0) ? null : Integer.toString(orgImageWidth));
        exifDst.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, (orgImageHeight == 0) ? null : Integer.toString(orgImageHeight));
        exifDst.setAttribute(ExifInterface.TAG_THUMBNAIL_IMAGE_WIDTH, null);
        exifDst.setAttribute(ExifInterface.TAG_THUMBNAIL_IMAGE_LENGTH, null);
        exifDst.setAttribute("ThumbnailImage", null);
    }

    /**
     * A null value removes each named tag; a null exifInterface is ignored, but the tags array
     * itself must not be null.
     */
    public static void removeTags(ExifInterface exifInterface, String[] tags) {
        if (exifInterface == null)
            return;
        for( String tag : tags) {
            exifInterface.setAttribute(tag, null);
        }
    }

    /**
     * Clears the whole third tag group at once instead of naming tags; does nothing when fewer
     * than three groups exist or the maps cannot be read.
     */
    public static void removeLocationTags(ExifInterface exifInterface) {
        if (exifInterface == null)
            return;
        HashMap[] map = getAttributeMapArray(exifInterface);
        if (map == null || map.length < 3)
            return;
        map[2].clear();
    }

    public static void removeTimeTags(ExifInterface exifInterface) {
        removeTags(exifInterface, sTimeTags);
    }

    /**
     * The File overloads resolve the path with getAbsolutePath and forward; this one keeps every
     * tag.
     */
    public static boolean saveExif(File fullName, ExifInterface exifSrc) {
        return saveExif(fullName.getAbsolutePath(), exifSrc, false, false);
    }

    public static boolean saveExif(File fullName, ExifInterface exifSrc, boolean removeLocation, boolean removeTime) {
        return saveExif(fullName.getAbsolutePath(), exifSrc, removeLocation, removeTime);
    }

    /**
     * Parses Exif from the source path first; returns false if that file cannot be read.
     */
    public static boolean saveExif(String fullName, String fileNameSrc) {
        try {
            return saveExif(fullName, new ExifInterface(fileNameSrc), false, false);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns false for a null source or any IOException from opening or saving the destination,
     * true once saveAttributes has rewritten the file. Removal runs after copying so it acts on
     * the copied tags.
     */
    public static boolean saveExif(String fullName, ExifInterface exifSrc, boolean removeLocation, boolean removeTime) {
        if (exifSrc == null)
            return false;
        try {
            // Verbose logs of three date tags before the copy, after opening the destination and
            // after saving, for comparison.
            Log.v("ITJ", "ExifOld: DORG=" + exifSrc.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) + " DATE= " + exifSrc.getAttribute(ExifInterface.TAG_DATETIME) +" DGPS= " + exifSrc.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
            ExifInterface exifDst = new ExifInterface(fullName);
            Log.v("ITJ", "ExifNew: DORG=" + exifDst.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) + " DATE= " + exifDst.getAttribute(ExifInterface.TAG_DATETIME) +" DGPS= " + exifDst.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
            copyExif(exifSrc, exifDst);
            if (removeLocation) {
                removeLocationTags(exifDst);
            }
            if (removeTime) {
                removeTimeTags(exifDst);
            }
            exifDst.saveAttributes();
            Log.v("ITJ", "ExifNew2: DORG=" + exifDst.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) + " DATE= " + exifDst.getAttribute(ExifInterface.TAG_DATETIME) +" DGPS= " + exifDst.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
