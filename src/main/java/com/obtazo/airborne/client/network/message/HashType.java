package com.obtazo.airborne.client.network.message;

/**
 * Supported hash types.
 */
public enum HashType {
    /**
     * No hash.
     */
    NONE (0),
    /**
     * MD5 hash.
     */
    MD5 (1),
    /**
     * SHA1 hash.
     */
    SHA1 (2),
    /**
     * SHA-256 hash.
     */
    SHA256 (3),
    /**
     * SHA-512 hash.
     */
    SHA512 (4);
    
    /**
     * Get index of enum.
     * @return index
     */
    public int index() {
        return mIndex;
    }
    
    /**
     * The codes are explicit rather than ordinal, so reordering the constants leaves their numeric
     * values unchanged.
     */
    private HashType(int index) {
        this.mIndex = index;
    }
    
    private final int mIndex;
}
