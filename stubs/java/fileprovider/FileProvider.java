/*
 * Small working replacement for the AndroidX FileProvider (that library is not served here). The
 * roots come from the XML paths resource named by the provider's
 * android.support.FILE_PROVIDER_PATHS meta-data; files-path and cache-path entries are read. It
 * serves the files under those roots by content URI, read-only.
 */
package fileprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {
    private RootPathStrategy strategy;

    /**
     * Reads the roots of the provider registered under authority; resourceId 0 takes the paths
     * resource from the provider's meta-data.
     */
    public static RootPathStrategy create(Context context, String authority, int resourceId) {
        try {
            ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
            if (info == null) {
                throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
            }
            int paths = resourceId != 0 ? resourceId : info.metaData.getInt("android.support.FILE_PROVIDER_PATHS");
            RootPathStrategy strategy = new RootPathStrategy(authority);
            XmlResourceParser parser = context.getResources().getXml(paths);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                // Other path tags give no root in this stub, unlike AndroidX, which also maps
                // external-path, external-files-path, external-cache-path, external-media-path and
                // root-path.
                File base = "files-path".equals(parser.getName()) ? context.getFilesDir()
                        : "cache-path".equals(parser.getName()) ? context.getCacheDir() : null;
                if (base != null) {
                    String path = parser.getAttributeValue(null, "path");
                    File root = path != null ? new File(base, path) : base;
                    strategy.roots.put(parser.getAttributeValue(null, "name"), root.getCanonicalFile());
                }
            }
            return strategy;
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private RootPathStrategy strategy(Uri uri) {
        if (strategy == null) {
            strategy = create(getContext(), uri.getAuthority(), 0);
        }
        return strategy;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // The mode argument is ignored and the file always opens read-only, unlike AndroidX,
            // which opens it in the mode asked for.
            return ParcelFileDescriptor.open(strategy(uri).getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = strategy(uri).getFileForUri(uri);
            // Both columns are always returned whatever the projection, unlike AndroidX, which
            // keeps only the projected ones.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws in this stub, unlike AndroidX, which deletes the file and returns
        // 1 when it did.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
