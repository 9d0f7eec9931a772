/*
 * Value object for a package relationship: the id, type and external flag are fixed at
 * construction, while the target can be changed in place. Every constructor funnels into the
 * four-argument one.
 */
package com.selnotia.xml;

/** One relationship of a package part: its id, type URI and target, which may lie outside the package. */
public class Relationship implements com.selnotia.meta.ExtraInfo {
    private String target;
    private final String type;
    private final String id;
    private final boolean external;

    public Relationship(String target, String type, String id, boolean external) {
        this.target = target;
        this.type = type;
        this.id = id;
        this.external = external;
    }

    public Relationship(String target, String type) {
        this(target, type, null, false);
    }

    public Relationship(String target, String type, boolean external) {
        this(target, type, null, external);
    }

    /** A relationship whose target mode is "External" or null (inside the package). */
    public Relationship(String target, String type, String id, String targetMode) {
        // The mode match ignores case and a null mode gives false, so only "External" in any case
        // marks an outside target.
        this(target, type, id, "External".equalsIgnoreCase(targetMode));
    }

    /** A copy, for adding to another set under a new id. */
    public Relationship(Relationship other) {
        // The copy keeps the source's id as well as its target, type and mode.
        this(other.target, other.type, other.id, other.external);
    }

    public String getId() {
        return id;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getType() {
        return type;
    }

    public boolean isExternal() {
        return external;
    }

    /** "External" for targets outside the package, otherwise null. */
    public String getTargetMode() {
        // Returns null rather than "Internal" for targets inside the package.
        return external ? "External" : null;
    }
}
