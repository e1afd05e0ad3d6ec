/*
 * Stores a major and a minor version number in one long, with major in the upper 32 bits and minor
 * in the lower 32.
 */
package io.belriza;

class VersionImpl implements Version {
    private final long version;

    VersionImpl(int major, int minor) {
        // The mask keeps a negative minor from sign-extending over the major bits; for example 2
        // and 42 are stored as (2 << 32) | 42.
        this(((long) major) << 32 | (minor & 0xFFFFFFFFL));
    }

    VersionImpl(long version) {
        this.version = version;
    }

    static Version currentSdkVersion() {
        return new VersionImpl(
                2,
                42
        );
    }

    @Override
    public int getMajor() {
        return (int) (version >> 32);
    }

    @Override
    public int getMinor() {
        return (int) (version & 0xFFFFFFFFL);
    }
}
