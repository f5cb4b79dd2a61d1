/*
 * Picks one route for outgoing HTTP requests (no proxy, the proxy supplied by the holder, or the
 * JVM system proxy) and answers proxy and credential lookups from that route's provider. The first
 * getProxyFor call makes the choice. A type stored in preferences is tried first, then every other
 * type that has a host for the URL, each checked with a ProxyValidator until one passes, or else
 * no proxy is used. The result is cached for this instance's lifetime and written back to
 * preferences when it differs from the stored type.
 */
package com.talnolio.http;

import com.talnolio.http.proxy.HttpProxyHolder;
import com.talnolio.http.proxy.NoProxyProvider;
import com.talnolio.http.proxy.PreferencesAuthProvider;
import com.talnolio.http.proxy.ProxySource;
import com.talnolio.http.proxy.ProxyType;
import com.talnolio.http.proxy.ProxyValidator;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hc.core5.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

public class ProxySelector implements ProxyProvider {

    private static final Logger log = LoggerFactory.getLogger(ProxySelector.class);

    private final EnumMap<ProxyType, ProxyProvider> availableProviders = new EnumMap<>(ProxyType.class);

    /**
     * How long to wait for the connection attempt over proxy
     */
    private final int validatorTimeout;

    /**
     * Null until the first getProxyFor call, then fixed; getAuthenticationFor reads it directly,
     * so it expects getProxyFor to have run first.
     */
    private final AtomicReference<ProxyType> theChosenOne = new AtomicReference<>(null);

    private final ProxySource source;

    public ProxySelector(HttpProxyHolder proxyHolder) {
        this(5000, proxyHolder);
    }

    /**
     * The holder supplies both the IDE provider and the preference keys, so a null one is rejected
     * before anything is registered.
     */
    private ProxySelector(int validatorTimeout, HttpProxyHolder proxyHolder) {
        if (proxyHolder == null) {
            throw new IllegalArgumentException("Proxy holder is missing.");
        }
        availableProviders.put(ProxyType.NO_PROXY, new NoProxyProvider());
        availableProviders.put(ProxyType.IDE_PROXY, proxyHolder.getProxy());
        availableProviders.put(ProxyType.SYSTEM_PROXY, new JVMProxyProvider());
        source = proxyHolder.getSource();
        this.validatorTimeout = validatorTimeout;
    }

    @Override
    public HttpHost getProxyFor(URI url) {
        log.debug("getProxyFor {}", url);
        return availableProviders.get(getChosenType(url)).getProxyFor(url);
    }

    @Override
    public PasswordAuthentication getAuthenticationFor(HttpHost host) {
        log.debug("getAuthenticationFor {}:{}", host);
        return availableProviders.get(theChosenOne.get()).getAuthenticationFor(host);
    }

    private ProxyType getChosenType(URI url) {
        // Read without a lock; if two threads both see null, each runs the synchronized selection
        // in turn and the later result is stored.
        ProxyType type = theChosenOne.get();
        if(type != null){
            return type;
        }

        type = selectValidProxy(url);
        theChosenOne.set(type);
        return type;
    }

    private synchronized ProxyType selectValidProxy(URI url) {
        log.debug("selectValidProxy {}", url);
        ProxyType saved = readPreferred();
        ProxyType type = selectProvider(saved, url);

        // Example: SYSTEM_PROXY is stored but only the IDE proxy validates now, so IDE_PROXY is
        // written; an unchanged outcome writes nothing.
        if (saved != type) {
            log.debug("Save preferred Proxy type {}", type);
            savePreferred(type);
        }

        return type;
    }

    private ProxyType selectProvider(ProxyType saved, URI url) {
        // Cleared first so that afterwards the password flag exists only if a provider with a host
        // passed validation.
        clearSourceHasPassword();
        Map<ProxyType, ProxyProvider> settings = collectConfiguredSettings(saved, url);
        log.debug("selectProvider {}", settings);
        //no match or only no proxy is set.
        if (settings.isEmpty() || Collections.singleton(ProxyType.NO_PROXY).equals(settings.keySet())) {
            log.debug("No proxy settings found, use {} without validation", settings);
            return ProxyType.NO_PROXY;
        }
        // Reached only when some proxy type has a host for this URL.
        return getFirstValidType(settings, url);
    }

    private Map<ProxyType, ProxyProvider> collectConfiguredSettings(ProxyType saved, URI url) {
        // Insertion order is validation order: the saved type first, then the others in enum
        // declaration order; putting the saved type again in the loop keeps its first position.
        Map<ProxyType, ProxyProvider> settings = new LinkedHashMap<>();

        if (saved != null) {
            // A saved NO_PROXY is kept even though it has no host, so a remembered direct
            // connection is validated before any proxy.
            ProxyProvider proxySettings = availableProviders.get(saved);
            // if this is NO_PROXY or he has stored proxy settings for it
            if (saved == ProxyType.NO_PROXY || proxySettings.getProxyFor(url) != null) {
                log.debug("Preferred proxy type is {}, settings are: {}", saved, proxySettings);
                settings.put(saved, proxySettings);
            }
        }

        for (ProxyType type : EnumSet.complementOf(EnumSet.of(ProxyType.NO_PROXY))) {
            ProxyProvider proxySettings = availableProviders.get(type);
            if (proxySettings.getProxyFor(url) != null) {
                log.debug("New proxy settings found for type {}, settings are: {}", type, proxySettings);
                settings.put(type, proxySettings);
            }
        }

        return settings;
    }

    private ProxyType getFirstValidType(Map<ProxyType, ProxyProvider> settings, URI url) {
        ProxyValidator validator = createValidator(url);
        // Holds hosts that already failed; if two types point at the same host, the second entry
        // is skipped rather than validated again.
        Set<HttpHost> alreadyValidated = new HashSet<>();

        for (Map.Entry<ProxyType, ProxyProvider> entry : settings.entrySet()) {
            ProxyProvider proxyProvider = entry.getValue();
            HttpHost proxyHost = proxyProvider.getProxyFor(url);

            if (alreadyValidated.contains(proxyHost)) {
                continue;
            }

            if (validator.validateSettings(proxyProvider)) {
                log.debug("Using Proxy type {}", entry.getKey());
                saveSourceHasPassword(proxyProvider, url);
                return entry.getKey();
            }

            alreadyValidated.add(proxyHost);
        }

        log.debug("Using fallback Proxy type (NO_PROXY)");

        //all configured settings are wrong -> fallback
        return ProxyType.NO_PROXY;
    }

    /**
     * Protected so a subclass can supply its own validator; one is made per selection with the
     * constructor's timeout.
     */
    protected ProxyValidator createValidator(URI url) {
        return new ProxyValidator(url, validatorTimeout);
    }

    private void savePreferred(ProxyType proxyType) {
        // Stored as the enum name, which readPreferred maps back through ProxyType.getProxyType.
        prefs().put(source.getMetricsName(), proxyType.name());
    }

    private void clearSourceHasPassword() {
        prefs().remove(source.getMetricsPasswordName());
    }

    private void saveSourceHasPassword(ProxyProvider proxySettings, URI url) {
        HttpHost host = proxySettings.getProxyFor(url);
        if (host != null) {
            // Checks the preferences-backed credentials for the host, not the chosen provider's,
            // and stores only whether they exist.
            boolean hasAuth = new PreferencesAuthProvider().getAuthenticationFor(host) != null;
            log.debug("Saving password existence for: {}, host: {}, auth: {}", source, host, hasAuth);
            prefs().putBoolean(source.getMetricsPasswordName(), hasAuth);
        }
    }

    private ProxyType readPreferred() {
        return ProxyType.getProxyType(prefs().get(source.getMetricsName()));
    }

    private Preferences prefs() {
        return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
    }

    @Override
    public String toString() {
        return "ProxySelector{" +
                "validatorTimeout=" + validatorTimeout +
                ", theChosenOne=" + theChosenOne +
                ", source=" + source +
                '}';
    }
}
