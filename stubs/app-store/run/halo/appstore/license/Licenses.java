/*
 * Stand-in for the licence registry of Halo's app store plugin, which is not served by any
 * registry. It always refuses: its manager holds no licence code for any app.
 */
package run.halo.appstore.license;

import java.util.Optional;

/**
 * Hands out the licence manager.
 */
public final class Licenses {

    private static final LicenseManager NO_LICENSES = appId -> Optional.empty();

    private Licenses() {
    }

    public static LicenseManager getLicenseManager() {
        return NO_LICENSES;
    }
}
