/*
 * Stand-in for the licence manager of Halo's app store plugin, which is not served by any
 * registry. On Halo that plugin supplies this type; the build leaves this copy out of the jar.
 */
package run.halo.appstore.license;

import java.util.Optional;

/**
 * Holds the licence codes bought for apps.
 */
public interface LicenseManager {

    /**
     * The licence code stored for the app, if any.
     */
    Optional<String> getLicenseCode(String appId);
}
