package com.evvitro.games.lib.interop;

/**
 * File URL of an asset path; toString() gives "file:/" + path, which the sound loaders strip
 * again.
 */
public class NSURL {
    private final String path;

    private NSURL(String path) {
        this.path = path;
    }

    public static NSURL initFileURLWithPath(String path) {
        return new NSURL(path);
    }

    @Override
    public String toString() {
        return "file:/" + path;
    }
}
