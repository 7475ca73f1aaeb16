/*
 * Immutable three-part version with value equality, a matching hash and a dotted text form.
 */
package au.com.melmeren.util;

/**
 * A protocol version, major.minor.patch.
 */
public final class Version {
    private final int major;
    private final int minor;
    private final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    @Override
    public boolean equals(Object o) {
        // null or an object of another type is never equal.
        if (!(o instanceof Version)) return false;
        Version v = (Version) o;
        return major == v.major && minor == v.minor && patch == v.patch;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals: 1.2.3 hashes to (1*31+2)*31+3 = 1026, and toString
        // gives "1.2.3".
        return (major * 31 + minor) * 31 + patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
