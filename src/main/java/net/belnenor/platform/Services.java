/*
 * Loads each service interface through ServiceLoader with this class's own class loader and keeps
 * the first implementation found. PLATFORM is resolved once, when Services is first used.
 */
package net.belnenor.platform;

import java.util.ServiceLoader;

import net.belnenor.Constants;
import net.belnenor.platform.services.IPlatformHelper;

/** The loader seam: the platform's implementation of each service, found through ServiceLoader. */
public final class Services {
    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);

    private Services() {
    }

    private static <T> T load(Class<T> clazz) {
        // With no implementation on the class path this throws. Because it runs during static
        // initialization, the first use of Services fails.
        final T loadedService = ServiceLoader.load(clazz, Services.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new NullPointerException("Failed to load service for " + clazz.getName()));
        Constants.LOG.debug("Loaded {} for service {}", loadedService, clazz);
        return loadedService;
    }
}
