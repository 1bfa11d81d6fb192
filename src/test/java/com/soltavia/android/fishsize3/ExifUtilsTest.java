/*
 * Robolectric tests of ExifUtils.saveExif, which writes the EXIF tags of a source photo into a
 * target JPEG. photo builds a 64x48 source that carries make, model, orientation, GPS position and
 * time stamps. Each test saves onto a smaller target, so the size tags show which file they came
 * from. The four-argument form with both flags set drops location and time, the two-path form
 * keeps them, and the failure cases expect false.
 */
package com.soltavia.android.fishsize3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExifUtilsTest {
    /**
     * Compresses a blank bitmap of the given size into a JPEG temp file, so each file has its own
     * size tags to tell it apart.
     */
    private static File jpeg(int width, int height) throws Exception {
        File file = File.createTempFile("exif", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** 撮影した写真の代わり: カメラ、向き、位置、日時を持つ */
    private static File photo() throws Exception {
        File file = jpeg(64, 48);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Soltavia");
        exif.setAttribute(ExifInterface.TAG_MODEL, "FS-3");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        // GPS values are degree, minute and second rationals: 35/1,30/1,0/1 is 35 + 30/60 = 35.5,
        // and 139/1,15/1,0/1 is 139 + 15/60 = 139.25, the values the copy test reads back.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "35/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "139/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:17 10:30:00");
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2026:12:17 10:30:00");
        // saveAttributes writes the tags into the file, so any ExifInterface opened on this path
        // later reads them from disk.
        exif.saveAttributes();
        return file;
    }

    @Test
    public void savesTheSourceExifWithoutLocationAndTime() throws Exception {
        File target = jpeg(32, 24);
        assertTrue(ExifUtils.saveExif(target, new ExifInterface(photo().getPath()), true, true));

        ExifInterface saved = new ExifInterface(target.getPath());
        assertEquals("Soltavia", saved.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("FS-3", saved.getAttribute(ExifInterface.TAG_MODEL));
        assertEquals(6, saved.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The width and length tags are the target's own 32x24, not the source's 64x48.
        assertEquals(32, saved.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        assertEquals(24, saved.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
        // With both flags true, the latitude and both time tags are absent from the copy.
        assertNull(saved.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertNull(saved.getAttribute(ExifInterface.TAG_DATETIME));
        assertNull(saved.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
    }

    @Test
    public void plainCopyKeepsLocationAndTime() throws Exception {
        File target = jpeg(32, 24);
        assertTrue(ExifUtils.saveExif(target.getPath(), photo().getPath()));

        ExifInterface saved = new ExifInterface(target.getPath());
        assertEquals("Soltavia", saved.getAttribute(ExifInterface.TAG_MAKE));
        float[] latLong = new float[2];
        assertTrue(saved.getLatLong(latLong));
        assertEquals(35.5, latLong[0], 1e-4);
        assertEquals(139.25, latLong[1], 1e-4);
        assertEquals("2026:12:17 10:30:00", saved.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals(32, saved.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
    }

    @Test
    public void failuresGiveFalse() throws Exception {
        // A file name beside a temp file that the test never creates, used once as a missing
        // target and once as a missing source.
        File missing = new File(jpeg(8, 8).getParentFile(), "missing.jpg");
        assertFalse(ExifUtils.saveExif(missing, new ExifInterface(photo().getPath()), false, false));
        // A null source also fails.
        assertFalse(ExifUtils.saveExif(jpeg(8, 8), null));
        assertFalse(ExifUtils.saveExif(jpeg(8, 8).getPath(), missing.getPath()));
    }
}
