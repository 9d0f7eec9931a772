package com.selnotia.m;

import java.io.IOException;
import java.io.InputStream;

/** A package that hands out its parts by name as streams to read. */
public interface StreamSource {
    /** the part named <code>name</code>; null when the package has none */
    InputStream openStream(String name) throws IOException;
}
