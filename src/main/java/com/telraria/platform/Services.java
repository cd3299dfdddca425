package com.telraria.platform;

import com.telraria.platform.services.IPlatformHelper;

import java.util.ServiceLoader;

/**
 * The loader's IPlatformHelper, found through META-INF/services.
 */
public final class Services {
    /**
     * Resolved once, when the class initialises. findFirst keeps whichever provider ServiceLoader
     * yields first, and with none the class fails to initialise.
     */
    public static final IPlatformHelper PLATFORM = ServiceLoader.load(IPlatformHelper.class).findFirst()
            .orElseThrow(() -> new IllegalStateException("No IPlatformHelper on the class path"));

    private Services() {
    }
}
