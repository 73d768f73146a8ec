// Stand-in for sardine-android's DavResource: only what this app calls.
package com.thegrizzlylabs.sardineandroid;

import java.net.URI;

/**
 * One entry of a PROPFIND listing. The path is the decoded server path of its href; a collection's
 * path always ends in "/".
 */
public class DavResource {
    private final String mPath;

    public DavResource(String href, boolean directory) {
        String path;
        try {
            path = URI.create(href.trim()).getPath();
        } catch (IllegalArgumentException e) {
            path = href.trim(); // not a valid URI (unencoded characters): taken as a path
        }
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (directory && !path.endsWith("/")) {
            path = path + "/";
        }
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * The last path segment without a trailing slash: "/dav/a/" gives "a", "/" gives "".
     */
    public String getName() {
        String path = mPath.endsWith("/") ? mPath.substring(0, mPath.length() - 1) : mPath;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return mPath;
    }
}
