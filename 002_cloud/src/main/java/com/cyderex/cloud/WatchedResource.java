package com.cyderex.cloud;

import java.util.regex.Pattern;

class WatchedResource {
    private final String pathPrefix;
    private final Pattern namePattern;

    protected WatchedResource(String pathPrefix, String nameMask) {
        super();
        this.pathPrefix = pathPrefix;
        this.namePattern = Pattern.compile(nameMask.replace("*", "\\w*").replace(
                ".", "\\.*")
                + '$');
    }

    public boolean matchPath(String path) {
        String folder = path.substring(0, path.lastIndexOf('/'));
        if (folder.equals(pathPrefix)) {
            return namePattern.matcher(path).find();
        }
        return false;
    }

}
