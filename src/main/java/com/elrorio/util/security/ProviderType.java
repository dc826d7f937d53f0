package com.elrorio.util.security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Provider;

/**
 * The security providers {@link SecurityProviders} works with.
 */
enum ProviderType {

    /**
     * Created once, when the enum class is loaded.
     */
    REGULAR(new BouncyCastleProvider()),
    /** No FIPS-certified provider is on the class path: FIPS work uses the platform's providers. */
    FIPS(null);

    /**
     * Null for FIPS; callers have to fall back to the platform's providers.
     */
    final Provider provider;

    ProviderType(Provider provider) {
        this.provider = provider;
    }
}
