package com.selnotia.image;

/**
 * The kind of picture file a blip holds (MSOBLIPTYPE): its code, the file extension and whether it
 * is a metafile, whose blip has a metafile header where a bitmap's has a tag byte.
 */
public final class BlipType {

    public final int code;
    public final String extension;
    private final boolean metafile;

    public BlipType(int code, String extension, boolean metafile) {
        this.code = code;
        this.extension = extension;
        this.metafile = metafile;
    }

    public boolean isMetafile() {
        return metafile;
    }

    @Override
    public String toString() {
        return extension;
    }
}
