/*
 * Routes file operations on URL strings to one of several configured brokers, keyed by broker URL.
 * The brokers come from a YAML file or from a configuration list at construction, and more can be
 * added with addBroker until initialize is called. initialize passes the auth settings service to
 * every registered broker, and destroy tears them down and clears the initialized flag. Each file
 * operation parses the URL into a UFL, looks up the broker for its broker URL and delegates to it.
 */
package org.gardavan.brackets.fs;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.io.DefaultResourceLoader;
import org.gardavan.base.io.DuplicatedResourceException;
import org.gardavan.base.io.Resource;
import org.gardavan.base.io.ResourceLoader;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.conf.UflBrokersConfiguration;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.yaml.snakeyaml.Yaml;

public class UniformFileManager implements UniformFileService {

    protected Map<String, Constructor> constructorMap = new HashMap<String, Constructor>();

    /**
     * Registered brokers keyed by the URL from their configuration; each key appears once because
     * both loading paths reject duplicates.
     */
    protected Map<String, UniformFileBroker> brokerMap = new HashMap<String, UniformFileBroker>();

    /**
     * Set by initialize and reset by destroy; while it is true, addBroker refuses new brokers.
     */
    protected boolean initialized = false;

    public UniformFileManager(String brokersFile) throws IOException {
        Validate.notEmpty("propFile is empty!");
        // The SnakeYAML constructor is typed to UflBrokersConfiguration so the document's root
        // maps onto that class, whose broker list is then loaded.
        org.yaml.snakeyaml.constructor.Constructor constructor = new org.yaml.snakeyaml.constructor.Constructor(
                UflBrokersConfiguration.class);
        Yaml yaml = new Yaml(constructor);
        ResourceLoader resourceLoader = new DefaultResourceLoader();
        Resource resource = resourceLoader.getResource(brokersFile);
        UflBrokersConfiguration uflBrokersConfiguration = (UflBrokersConfiguration) yaml
                .load(resource.getInputStream());
        loadBrokers(uflBrokersConfiguration.getUflBrokers());
    }

    public UniformFileManager(List<UflBrokerConfiguration> brokerConfigurations)
            throws IOException {
        Validate.notEmpty(brokerConfigurations, "brokerConfigurations is empty!");
        loadBrokers(brokerConfigurations);
    }

    protected void loadBrokers(List<UflBrokerConfiguration> brokerConfigurations)
            throws IOException {
        for (UflBrokerConfiguration brokerConfiguration : brokerConfigurations) {
            // A second configuration with the same URL fails the whole load with
            // DuplicatedResourceException instead of replacing the first broker.
            if (brokerMap.get(brokerConfiguration.getUrl()) != null) {
                throw new DuplicatedResourceException(String.format(
                        "The broker named '%s' is duplicated!",
                        brokerConfiguration.getUrl()));
            }
            UniformFileBroker uniformFileBroker = BrokerFactory
                    .createBroker(brokerConfiguration);
            brokerMap.put(brokerConfiguration.getUrl(), uniformFileBroker);
        }
    }

    @Override
    public synchronized void addBroker(UflBrokerConfiguration brokerConfiguration)
            throws IOException {
        // initialize only reaches brokers already in the map, so a broker added afterwards would
        // never be initialized; it is refused instead.
        if (initialized) {
            throw new IllegalStateException("Manager has been initialized!");
        }
        if (brokerMap.get(brokerConfiguration.getUrl()) != null) {
            throw new DuplicatedResourceException(String.format(
                    "The broker named '%s' is duplicated!",
                    brokerConfiguration.getUrl()));
        }
        UniformFileBroker uniformFileBroker = BrokerFactory
                .createBroker(brokerConfiguration);
        brokerMap.put(brokerConfiguration.getUrl(), uniformFileBroker);
    }

    @Override
    public void initialize(AuthSettingsService authSettingsService)
            throws IOException {
        // Brokers are initialized in HashMap order; if one throws, the flag stays false and
        // addBroker is still allowed.
        for (UniformFileBroker broker : brokerMap.values()) {
            broker.initialize(authSettingsService);
        }
        initialized = true;
    }

    @Override
    public List<String> getBrokerUrls() {
        // Returns a copy, so callers can change the list without touching the registry; the order
        // is that of the HashMap keys.
        return new LinkedList<String>(brokerMap.keySet());
    }

    @Override
    public boolean exist(String url) throws IOException {
        UFL ufl = new UFL(url);
        UniformFileBroker broker = findBroker(ufl);
        return broker.exist(ufl);
    }

    @Override
    public boolean isDirectory(String url) throws IOException {
        UFL ufl = new UFL(url);
        UniformFileBroker broker = findBroker(ufl);
        return broker.isDirectory(ufl);
    }

    @Override
    public void mkDirs(String url) throws IOException {
        UFL ufl = new UFL(url);
        UniformFileBroker broker = findBroker(ufl);
        broker.mkDirs(ufl);
    }

    /**
     * Lookup uses only the UFL's broker URL; a URL whose broker URL matches no configured key is
     * rejected with IllegalArgumentException rather than returning null.
     */
    protected UniformFileBroker findBroker(UFL ufl) {
        UniformFileBroker broker = brokerMap.get(ufl.getBrokerUrl());
        if (broker == null) {
            throw new IllegalArgumentException(String.format(
                    "The url '%s' does not support!", ufl.toString()));
        }
        return broker;
    }

    @Override
    public UniformFile createFile(String url) throws IOException {
        UFL ufl = new UFL(url);
        UniformFileBroker broker = findBroker(ufl);
        return broker.createFile(ufl);
    }

    @Override
    public UniformFile openFile(String url) throws IOException {
        UFL ufl = new UFL(url);
        UniformFileBroker broker = findBroker(ufl);
        return broker.openFile(ufl);
    }

    @Override
    public void deleteFile(String url) throws IOException {
        UFL ufl = new UFL(url);
        UniformFileBroker broker = findBroker(ufl);
        broker.deleteFile(ufl);
    }

    @Override
    public void destroy() throws IOException {
        // The finally block resets the flag even when a broker's destroy throws, and the exception
        // still propagates to the caller.
        try {
            for (UniformFileBroker broker : brokerMap.values()) {
                broker.destroy();
            }
        } finally {
            initialized = false;
        }
    }

}
