/*
 * Small working replacement for the AndroidX FileProvider's path strategy (that library is not
 * served here): the provider's authority and its named roots, each a canonical directory, and the
 * mapping from a content URI back to the file under its root.
 */
package fileprovider;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RootPathStrategy {
    public final String authority;
    public final Map<String, File> roots = new LinkedHashMap<>();

    public RootPathStrategy(String authority) {
        this.authority = authority;
    }

    public static boolean isPathWithin(String path, String rootPath) {
        return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }

    /**
     * The first path segment names the root and the rest is the path below it; a path that
     * leaves its root through ".." or a link is refused.
     */
    public File getFileForUri(Uri uri) throws IOException {
        String path = uri.getEncodedPath();
        int split = path.indexOf('/', 1);
        File root = roots.get(Uri.decode(path.substring(1, split)));
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();
        if (!isPathWithin(file.getPath(), root.getPath())) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }
}
