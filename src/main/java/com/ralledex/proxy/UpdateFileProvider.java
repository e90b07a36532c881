/*
 * The app's file provider for downloaded updates, registered in the manifest under
 * <package>.updates; its roots come from res/xml/update_paths.xml.
 */
package com.ralledex.proxy;

import fileprovider.FileProvider;

public final class UpdateFileProvider extends FileProvider {
}
