package com.selnotia.crypto;

/**
 * How a book is encrypted when it is saved with a password.
 */
public class EncryptionSettings {

    public EncryptionSettings()
    {
    }
}
