package com.obtazo.airburn;

/**
 * The disc formats offered in Settings. value() is what Setting stores, so the order here must
 * not change.
 */
public enum DiscFormatType {
    CD(0), DVD(1), DVD9(2), BLURAY(3), BLURAYDL(4);

    private int value;

    private DiscFormatType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * An unknown number gives CD.
     */
    public static DiscFormatType valueOf(int value) {
        for (DiscFormatType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return CD;
    }

    /**
     * Capacity in MB.
     */
    public static int maxSizeOf(DiscFormatType type) {
        switch (type) {
        case DVD:
            return Util.dvd_size;
        case DVD9:
            return Util.dvddl_size;
        case BLURAY:
            return Util.bd_size;
        case BLURAYDL:
            return Util.bddl_size;
        default:
            return Util.cd_size;
        }
    }
}
