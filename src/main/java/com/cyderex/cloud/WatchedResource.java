/*
 * Matches a delta path against a folder prefix and a name mask.
 */
package com.cyderex.cloud;

import java.util.regex.Pattern;

class WatchedResource {
    private final String pathPrefix;
    private final Pattern namePattern;
    // a folder watched as a whole ("*") is watched with its subfolders, such as the packages under classes
    private final boolean withSubfolders;

    protected WatchedResource(String pathPrefix, String nameMask) {
        super();
        this.pathPrefix = pathPrefix;
        this.withSubfolders = nameMask.equals("*");
        // The mask "*" becomes "\w*$" and "*.*" becomes "\w*\.*\w*$", searched anywhere in the
        // path.
        this.namePattern = Pattern.compile(nameMask.replace("*", "\\w*").replace(
                ".", "\\.*")
                + '$');
    }

    /**
     * The path needs a '/': its folder is the text before the last one, e.g.
     * "/WEB-INF/classes/a/B.class" gives "/WEB-INF/classes/a".
     */
    public boolean matchPath(String path) {
        String folder = path.substring(0, path.lastIndexOf('/'));
        if (folder.equals(pathPrefix)
                || withSubfolders && folder.startsWith(pathPrefix + "/")) {
            return namePattern.matcher(path).find();
        }
        return false;
    }

}
