package com.selnotia.spreadsheet;

/**
 * An opaque reference that leads back to the view info that handed it out.
 */
public interface ViewOwner {
}
