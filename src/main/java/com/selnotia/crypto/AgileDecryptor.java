/*
 * Narrows StandardDecryptor to agile-mode files: init rejects any other mode with an IOException,
 * while the base class takes every mode except agile.
 */
package com.selnotia.crypto;

import org.apache.poi.poifs.crypt.EncryptionMode;

/**
 * Opens a package encrypted with the agile ECMA-376 encryption, whose EncryptionInfo (version 4.4)
 * describes the cipher and key derivation in XML.
 */
public class AgileDecryptor extends StandardDecryptor {

    public AgileDecryptor()
    {
    }

    @Override
    protected boolean accepts(EncryptionMode mode)
    {
        return mode == EncryptionMode.agile;
    }
}
