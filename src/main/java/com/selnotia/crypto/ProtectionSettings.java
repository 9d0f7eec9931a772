package com.selnotia.crypto;

/**
 * How the structure and windows of a book are protected when it is saved.
 */
public class ProtectionSettings {

    public ProtectionSettings()
    {
    }
}
