package com.selnotia.media;

/**
 * A binary part of a package, such as an image, kept with its content type and part name.
 */
public class MediaPart {
    public String name;
    public String contentType;
    public byte[] data;

    public MediaPart(String name, String contentType, byte[] data) {
        this.name = name;
        this.contentType = contentType;
        this.data = data;
    }

    public int getSize() {
        return data == null ? 0 : data.length;
    }
}
