/*
 * Holds the blip types in a table indexed by their code: VALUES[code] is the type with that code,
 * since each entry sits at the index of its own code, 0 to 7.
 */
package com.selnotia.render;

import com.selnotia.image.BlipType;

/**
 * The blip types by their code in a blip store entry (btWin32).
 */
final class BlipTypes {

    static final BlipType ERROR = new BlipType(0, "", false);
    static final BlipType UNKNOWN = new BlipType(1, "", false);

    static final BlipType[] VALUES = {
        ERROR,
        UNKNOWN,
        new BlipType(2, "emf", true),
        new BlipType(3, "wmf", true),
        new BlipType(4, "pict", true),
        new BlipType(5, "jpeg", false),
        new BlipType(6, "png", false),
        new BlipType(7, "dib", false),
    };

    private BlipTypes() {
    }
}
