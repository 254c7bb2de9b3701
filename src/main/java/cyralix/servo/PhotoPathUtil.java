/*
 * getPath tries, in order, a file: Uri's own path, then the three document providers it knows,
 * then a plain content: Uri. The last two are resolved through getDataColumn, which queries the
 * DATA column. When getPath gives null, the caller can use getFallbackPath, which copies the
 * stream into the cache instead of naming an existing file.
 */
package cyralix.servo;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri of a photo picked in the gallery into a file path the photo can be read from.
 */
public class PhotoPathUtil {

    /**
     * The file behind a file: Uri, a MediaStore content Uri or a document of the external
     * storage, downloads or media providers; null when the provider names no file.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Document Uris exist from KitKat on; on earlier versions a content Uri skips this block
        // and goes straight to the plain query below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            // The limit of 2 keeps any further colons in the id: "primary:DCIM/a:b.jpg" splits
            // into "primary" and "DCIM/a:b.jpg".
            String[] typeAndId = documentId.split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume maps to a known directory: "primary:Pictures/x.jpg"
                // becomes the external storage directory plus "/Pictures/x.jpg", and ids of other
                // volumes give null.
                if ("primary".equalsIgnoreCase(typeAndId[0]) && typeAndId.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + typeAndId[1];
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A "raw" id carries the file path itself after the colon. Any other id must be a
                // plain number for the downloads lookup, or Long.parseLong throws
                // NumberFormatException.
                if ("raw".equals(typeAndId[0]) && typeAndId.length > 1) {
                    return typeAndId[1];
                }
                return getDataColumn(context, ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId)), null, null);
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri contentUri;
                // The id's prefix picks the media table, and anything other than video or audio is
                // looked up among images. The row is matched by the part after the colon.
                if ("video".equals(typeAndId[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(typeAndId[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?",
                        new String[]{typeAndId[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * For a provider that names no file: the photo is copied into the app's cache and the path of
     * the copy is returned.
     */
    public static String getFallbackPath(Context context, Uri uri) throws IOException {
        // Every call writes the same file name, so a later pick overwrites the earlier copy.
        File copy = new File(context.getCacheDir(), "picked_photo.jpg");
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until end of stream. The nested finally blocks close the
                // output, then the input, even when a read or write throws.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return copy.getAbsolutePath();
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                // Only the first row is read; if the DATA column is missing from the result,
                // getColumnIndexOrThrow throws IllegalArgumentException.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
