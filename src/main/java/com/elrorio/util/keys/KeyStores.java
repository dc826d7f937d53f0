/*
 * Creates key stores that are empty but already loaded, either by type and provider name or by
 * type and Provider object, each with an empty char array as the password. The standard and
 * alternate shortcuts take the first or second entry of the types table. They pair it with either
 * the platform lookup, through a null provider, or SecurityProviders' default provider.
 */
package com.elrorio.util.keys;

import com.elrorio.util.StringUtils;
import com.elrorio.util.security.SecurityProviders;

import java.security.KeyStore;
import java.security.Provider;

public class KeyStores {

	private static final String[] types = {"".intern(), "".intern()};

	public static KeyStore createKeyStore(String type, String providerName) throws Exception {

		KeyStore keyStore;
		// The provider choice is the same as in KeyStoreUtils.getKeyStoreInstance, but this method
		// also loads the store.
		if (!KeyStoreUtils.bypassChecks) {

			if (StringUtils.isNotEmpty(providerName)) {
				keyStore = KeyStore.getInstance(type, providerName);
			} else {
				keyStore = KeyStore.getInstance(type);
			}
		} else {
			keyStore = KeyStore.getInstance(providerName);
		}

		// Loading with a null stream initializes an empty store; a store that was never loaded
		// rejects its other operations.
		keyStore.load(null, new char[0]);
		return keyStore;
	}

	public static KeyStore createKeyStoreWithProvider(String type, Provider provider) throws Exception {

		// A null provider lets the platform search its registered providers for the type.
		KeyStore keyStore = provider != null ? KeyStore.getInstance(type, provider) : KeyStore.getInstance(type);
		keyStore.load(null, new char[0]);
		return keyStore;
	}

	public static KeyStore createStandard(Provider provider) throws Exception {
		return createKeyStoreWithProvider(types[0], provider);
	}

	public static KeyStore createStandardDefaultProvider() throws Exception {
		// Passes null, so the platform lookup is used and not SecurityProviders' default provider.
		return createStandard(null);
	}

	public static KeyStore createAlternateDefaultProvider() throws Exception {
		return createAlternate(SecurityProviders.getDefaultProvider());
	}

	public static KeyStore createAlternate(Provider provider) throws Exception {
		return createKeyStoreWithProvider(types[1], provider);
	}

	public static KeyStore createAlternateWithDefault() throws Exception {
		// Passes null, so the platform lookup is used, unlike createAlternateDefaultProvider.
		return createAlternate(null);
	}

	public static KeyStore createStandardWithDefault() throws Exception {
		return createStandard(SecurityProviders.getDefaultProvider());
	}

	private KeyStores() {
	}
}
