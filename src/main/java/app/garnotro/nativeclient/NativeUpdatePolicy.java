package app.garnotro.nativeclient;

import java.io.IOException;

/** The rules of the self-update: the stored floor, what may be installed and what is shown. */
final class NativeUpdatePolicy {
    private NativeUpdatePolicy() {}

    /** An update is required once the floor is above the running version. */
    static boolean required(long minimum, long current) {
        return minimum > current;
    }

    /** Only a newer version that is not below the floor may be installed. */
    static boolean installable(long version, long current, long floor) {
        return version > current && version >= floor;
    }

    /** A floor never goes back, and the offered version must reach the floor already stored. */
    static void acceptFloor(long stored, long minimum, long offered) throws IOException {
        NativeUpdater.need(minimum >= stored && offered >= stored, "最低版本回退，更新源不可信");
    }

    /** The version name without its build suffix: "0.6.41-wechat" shows as "0.6.41". */
    static String publicVersion(String name) {
        int dash = name.indexOf('-');
        return dash > 0 ? name.substring(0, dash) : name;
    }
}
