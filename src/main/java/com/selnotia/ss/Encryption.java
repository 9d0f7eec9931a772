package com.selnotia.ss;

import com.selnotia.crypto.DefaultStreamCipher;
import com.selnotia.crypto.HashDigest;
import com.selnotia.crypto.StreamCipher;
import com.selnotia.util.BuildInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.Workbook;
import com.selnotia.util.InvalidArgumentException;

import java.util.Date;

/**
 * Key stream over 1024-byte blocks for type 2. Each block has its own 16-byte key: the digest of
 * five key-table bytes followed by the block number. Every byte position must therefore pass
 * exactly once through advanceBytes, encryptData, decryptData or skipRecordHeader.
 */
public class Encryption extends MutableConst implements StreamCipher, Cloneable {
    static byte emptyKeyA[] = new byte[16];
    static byte emptyKeyB[] = new byte[16];

    byte keyTable[] = new byte[16]; //cached key table for decryption/encryption
    protected byte blockBuffer[] = new byte[HashDigest.paddedSize(9)]; //5 key bytes followed by the block number
    protected byte blockOutput[] = new byte[16]; //key of the current block
    int blockIndex; //index of "current" block;
    int bytesInBlock; //used by encrypt/decrypt/skip
    boolean headerRead = false;
    boolean keyDerived = false;
    boolean keyValid = false;
    public String password; //set to whatever password we are using
    public short encryptionType; //1 for Excel 95, 2 otherwise

    byte header[]; //encryption header

    HashDigest cipher = new HashDigest();
    StreamCipher stream;

    public Encryption() {

    }

    @Override
    public void copy(Const src, CopyContext copyinfo) {
        Encryption from = (Encryption) src;

        System.arraycopy(from.keyTable, 0, keyTable, 0, keyTable.length);
        System.arraycopy(from.blockBuffer, 0, blockBuffer, 0, blockBuffer.length);
        System.arraycopy(from.blockOutput, 0, blockOutput, 0, blockOutput.length);
        blockIndex = from.blockIndex;
        bytesInBlock = from.bytesInBlock;
        headerRead = from.headerRead;
        keyDerived = from.keyDerived;
        keyValid = from.keyValid;
        password = from.password;
        encryptionType = from.encryptionType;
        // A null source header leaves this object's header as it was.
        if (from.header != null) {
            header = new byte[from.header.length];
            System.arraycopy(from.header, 0, header, 0, header.length);
        }
        stream = from.stream == null ? null : (StreamCipher) from.stream.clone();
    }

    /**
     * Used internally to verify a user password against the salt and hashes
     * kept in the encryption header, preparing the key stream on the way.
     * Returns true if the password was valid for this document
     */
    boolean verifyPassword(byte[] tmpBuf, int index, int pos, int size, String password) throws InvalidArgumentException {
        int i;
        byte[] pwdBuf, saltBuf, verifier, verifierHash;
        byte[] workBuf;

        // A null or empty password fails before any key state is touched, so the constructor moves
        // on to the default password.
        if (password == null || password.length() == 0) {
            return false;
        }
        verifier = new byte[16]; // 16 bytes
        verifierHash = new byte[HashDigest.paddedSize(16)]; // 16 bytes
        saltBuf = new byte[16]; // 16 bytes


        // Header layout from index: six leading bytes, a 16-byte salt at +6, then two 16-byte
        // encrypted values at +22 and +38, 54 bytes in all.
        System.arraycopy(tmpBuf, index + 6, saltBuf, 0, 16);
        System.arraycopy(tmpBuf, index + 22, verifierHash, 0, 16);
        System.arraycopy(tmpBuf, index + 38, verifier, 0, 16);

        //Convert password
        pwdBuf = new byte[HashDigest.paddedSize(password.length() * 2)]; // 2 bytes per char
        // Low byte first, as UTF-16LE; 'A' (0x41) gives 41 00.
        for (i = 0; i < password.length(); i++) {
            pwdBuf[i * 2] = (byte) password.charAt(i);
            pwdBuf[i * 2 + 1] = (byte) (password.charAt(i) >> 8);
        }
        byte[] pHash = cipher.digest(null, pwdBuf, password.length() * 2); // pHash is 16 bytes

        //Build the key table from 5 bytes of the hash and the salt
        workBuf = new byte[HashDigest.paddedSize(336)]; // 336 bytes
        // Each pass writes 5 hash bytes and then 16 salt bytes, a 21-byte stride (the += 16 plus
        // the 5 added inside). Sixteen passes fill exactly 336 bytes, the last one starting at
        // 315.
        for (i = 0; i < 336; i += 16) {
            System.arraycopy(pHash, 0, workBuf, i, 5);
            i = i + 5;
            System.arraycopy(saltBuf, 0, workBuf, i, 16);
        }
        cipher.digest(keyTable, workBuf, 336);

        //Init. encryption
        System.arraycopy(keyTable, 0, blockBuffer, 0, 5);
        for (i = 5; i < 9; i++) {
            blockBuffer[i] = 0; //block 0
        }
        stream = new DefaultStreamCipher();
        blockIndex = 0;
        nextBlock();

        //Verify password
        decryptData(verifierHash, 0, 16); // verifierHash is 16 bytes
        decryptData(verifier, 0, 16); // verifier is 16 bytes
        byte[] hashBuf = cipher.digest(null, verifierHash, 16); // hashBuf is 16 bytes
        // The password holds only if the digest of the first decrypted value equals the second.
        for (i = 0; i < 16; i++) {
            if (verifier[i] != hashBuf[i]) {
                return false;
            }
        }
        advanceBytes(pos + size - 32); //skip the rest of the header
        return true;
    }

    /**
     * Reads the encryption header in tmpBuf and verifies the password.
     * When the given password does not match, the Excel default password is tried.
     * The resulting object must be used to decrypt the remainder of the stream.
     * Excel 95 encryption and builds of the restricted edition are not supported.
     */
    public Encryption(Workbook book, int version, byte[] tmpBuf, int index, int pos, String password) throws InvalidArgumentException {
        int xtab = 0;
        if ((book.getBuildId() & 0x3FF800) == 0x69000 || (BuildInfo.getBuildId() & 0x3FF800) == 0x69000) {
            xtab = 1;
        }

        // A position of 6 is shifted two bytes to 4, which then takes the unsupported Excel 95
        // path.
        if (pos == 6) {
            index = index + 2;
            pos = pos - 2;
        }
        header = null;
        switch (pos) {
            case 0x0004:
                encryptionType = 1;
                throw new InvalidArgumentException("unsupport excel95 encryption");
            case 0x0036:
                if (xtab == 1) {
                    throw new InvalidArgumentException("unsupport encryption");
                }
                encryptionType = 2;
                // A failed attempt leaves the wrong password's key state behind. The retry
                // rebuilds the key table and a new stream from block 0, so no reset is needed
                // between the calls.
                if (!verifyPassword(tmpBuf, index, version, pos, password)) {
                    // A null or empty given password also ends up here.
                    password = "VelvetSweatshop"; // excel default password
                    if (!verifyPassword(tmpBuf, index, version, pos, password)) {
                        throw new InvalidArgumentException("InvalidPassword");
                    }
                }
                break;
            default:
                throw new InvalidArgumentException("UnsupportedEncryption");
        }
        this.password = password;
    }

    /**
     * This a constructor to create the Encryption used for writing a workbook
     *
     * @param book     , book to check the build of
     * @param version  , workbook version
     * @param encType  , password encryption type, 0 picks one by version
     * @param pos      , current offset position
     * @param password , password
     */
    public Encryption(Workbook book, int version, short encType, int pos, String password) {
        boolean xtab = false;
        if ((book.getBuildId() & 0x3FF800) == 0x69000 || (BuildInfo.getBuildId() & 0x3FF800) == 0x69000) {
            xtab = true;
        }
        if (xtab == false && version >= 8) {
            this.encryptionType = encType;
            // Within this branch version is at least 8, so 0 always selects type 2.
            if (encType == 0) {
                this.encryptionType = version >= 8 ? (short) 2 : (short) 1;
            }
        } else {
            this.encryptionType = 1;
        }
        // For any type other than 2, no header, key table or stream is built here.
        switch (encryptionType) {
            case 2:
                this.stream = new DefaultStreamCipher();
                header = new byte[54];
                // Bytes 0-5 hold three little-endian shorts of value 1.
                header[4] = header[2] = header[0] = 1;
                header[5] = header[3] = header[1] = 0;
                // convert password to buffer
                byte[] buffer = new byte[HashDigest.paddedSize(password.length() * 2)];
                for (int i = 0; i < password.length(); i++) {
                    buffer[i * 2] = (byte) password.charAt(i);
                    buffer[i * 2 + 1] = (byte) (password.charAt(i) >> 8);
                }
                byte[] encPwdKey = new byte[HashDigest.paddedSize(16)];
                // tempKey is the password digest, hashedKey is its digest and rehashedKey is the
                // digest of that. The reader accepts when the digest of the value at +22 equals
                // the value at +38, that is rehashedKey == digest(hashedKey).
                byte[] tempKey = cipher.digest(null, buffer, password.length() * 2);
                System.arraycopy(tempKey, 0, encPwdKey, 0, 16);
                byte[] hashedKey = cipher.digest(null, encPwdKey, 16);
                System.arraycopy(hashedKey, 0, encPwdKey, 0, 16);
                byte[] rehashedKey = cipher.digest(null, encPwdKey, 16);
                System.arraycopy(rehashedKey, 0, encPwdKey, 0, 16);
                // The low 32 bits of the time in milliseconds overwrite bytes 12-15 before the
                // last digest, so the salt differs between runs even for the same password.
                int timeSeed = (int) new Date().getTime();
                encPwdKey[12] = (byte) timeSeed;
                encPwdKey[13] = (byte) (timeSeed >> 8);
                encPwdKey[14] = (byte) (timeSeed >> 16);
                encPwdKey[15] = (byte) (timeSeed >> 24);
                // need to encpwdkey again
                byte[] encPwdKey1 = cipher.digest(null, encPwdKey, 16);

                byte[] tmpBuf = new byte[HashDigest.paddedSize(336)]; // 336 bytes
                // Same 21-byte stride as verifyPassword, built from tempKey and the salt
                // encPwdKey1, so a reader given this password rebuilds the same key table.
                for (int i = 0; i < 336; i += 16) {
                    System.arraycopy(tempKey, 0, tmpBuf, i, 5);
                    i = i + 5;
                    System.arraycopy(encPwdKey1, 0, tmpBuf, i, 16);
                }
                cipher.digest(keyTable, tmpBuf, 336);

                //Init. key
                System.arraycopy(keyTable, 0, blockBuffer, 0, 5);
                for (int i = 5; i < 9; i++) {
                    blockBuffer[i] = 0; //block 0
                }
                blockIndex = 0;
                nextBlock();

                System.arraycopy(encPwdKey1, 0, header, 6, 16);
                System.arraycopy(hashedKey, 0, header, 22, 16);
                System.arraycopy(rehashedKey, 0, header, 38, 16);
                // Encrypts bytes 22-53, since the third argument is an end offset. This consumes
                // the first 32 key-stream bytes, and the next line advances past the rest as the
                // reader does.
                encryptData(header, 22, header.length);
                advanceBytes(pos + header.length - 32);
                break;
            default:
                break;
        }
        this.password = password;
    }

    public int writeHeader(byte[] buffer, int pos) {
        System.arraycopy(header, 0, buffer, pos, header.length);
        return header.length;
    }

    public void setKey(byte[] buffer, int pos) {
    }

    /**
     * Only type 2 rekeys; other types just reset the in-block count.
     */
    protected void nextBlock() {
        bytesInBlock = 0; //reset index for the block
        switch (encryptionType) {
            case 2:
                // The block number is little-endian; block 1 gives 01 00 00 00 after the five key
                // bytes.
                blockBuffer[5] = (byte) blockIndex;
                blockBuffer[6] = (byte) (blockIndex >>> 8);
                blockBuffer[7] = (byte) (blockIndex >>> 16);
                blockBuffer[8] = (byte) (blockIndex >>> 24);
                cipher.digest(blockOutput, blockBuffer, 9);
                stream.setKey(blockOutput, 16);
                // After this, blockIndex names the next block to key, not the one just keyed.
                ++blockIndex;
                break;
        }
    }

    public void advanceBytes(int count) {
        int chunkSize;

        // Reaching exactly 1024 also rekeys. With bytesInBlock 1000 and count 50, 24 bytes finish
        // the block, a new key is set, 26 bytes go to the new block and bytesInBlock ends at 26.
        while (bytesInBlock + count >= 1024) {
            chunkSize = 1024 - bytesInBlock;
            stream.advanceBytes(chunkSize);
            nextBlock();
            count -= chunkSize;
        }
        stream.advanceBytes(count);
        bytesInBlock += count;
    }

    /**
     * Skips the header of the current record, whose position and size are given
     */
    public void skipRecordHeader(int pos, int size) {
        switch (encryptionType) {
            case 1:
                stream.skipBytes(pos + size + 4);
                break;
            // The 4 record-header bytes count toward the key-stream position even though they are
            // not decrypted.
            case 2:
                advanceBytes(4);
                break;
        }
    }

    /**
     * The third argument is an exclusive end offset, not a count. Work is split at each 1024-byte
     * block boundary, as in advanceBytes.
     */
    public void encryptData(byte[] buffer, int start, int length) {
        int chunkEnd;

        while (bytesInBlock + (length - start) >= 1024) {
            chunkEnd = start + (1024 - bytesInBlock);
            stream.encryptData(buffer, start, chunkEnd);
            nextBlock();
            start = chunkEnd;
        }
        stream.encryptData(buffer, start, length);
        bytesInBlock += (length - start);
    }

    /**
     * Mirror of encryptData: size is the exclusive end offset.
     */
    public void decryptData(byte[] buffer, int index, int size) {
        int chunkEnd;

        while (bytesInBlock + (size - index) >= 1024) {
            chunkEnd = index + (1024 - bytesInBlock);
            stream.decryptData(buffer, index, chunkEnd);
            nextBlock();
            index = chunkEnd;
        }
        stream.decryptData(buffer, index, size);
        bytesInBlock += (size - index);
    }

    public void skipBytes(int count) {
    }

    /**
     * Returns the key stream to block 0 with no bytes consumed.
     */
    public void resetBlock() {
        blockIndex = 0;
        nextBlock();
    }


    @Override
    public Mutable newInstance(CopyContext copyinfo) {
        return new Encryption();
    }

}
