/*
 * Keeps a static registry that maps a broker type name to the constructor of a broker class, and
 * builds UniformFileBroker instances from it. The static initializer fills the registry from the
 * classpath resource /ufl_brokers.properties, where each key is a type and each value a class
 * name. addBroker can add more types at runtime. createBroker looks up the configuration's type
 * and calls the constructor with url, base directory and property list. The registry is one plain
 * HashMap shared by all callers.
 */
package org.gardavan.brackets.fs;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.gardavan.base.io.DuplicatedResourceException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BrokerFactory {
    private static final Logger logger = LoggerFactory.getLogger(BrokerFactory.class);
    /**
     * Every stored constructor takes (String, String, List), which is the shape createBroker
     * relies on.
     */
    protected static Map<String, Constructor> brokerConstructors = new HashMap<>();

    static {
        // Runs once when the class loads. A BracketRuntimeException thrown here reaches callers as
        // ExceptionInInitializerError.
        loadUflBrokers();
    }

    public static Constructor getBrokerConstructor(String brokerType) {
        return brokerConstructors.get(brokerType);
    }

    /**
     * A type that is already registered throws DuplicatedResourceException. A class without a
     * public (String, String, List) constructor throws IllegalArgumentException.
     */
    public static void addBroker(String brokerType, Class clazz) {
        Constructor cnst = brokerConstructors.get(brokerType);
        if (cnst == null) {
            try {
                Class[] parameterTypes = new Class[] { String.class,
                        String.class, List.class };
                cnst = clazz.getConstructor(parameterTypes);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("constructor not found!", e);
            } catch (SecurityException e) {
                throw new IllegalArgumentException("constructor get failed!", e);
            }
            brokerConstructors.put(brokerType, cnst);
        } else {
            throw new DuplicatedResourceException(String.format(
                    "Broker type '%s' has been existed!", brokerType));
        }
    }


    public static Set<String> getBrokerTypes() {
        // Returns the live key set, so it reflects later addBroker calls.
        return brokerConstructors.keySet();
    }


    public static void loadUflBrokers() {
        Properties properties = new Properties();
        InputStream inputStream = BrokerFactory.class
                .getResourceAsStream("/ufl_brokers.properties");
        try {
            properties.load(inputStream);
            for (String name : properties.stringPropertyNames()) {
                try {
                    // Only ClassNotFoundException is logged and skipped, so other brokers still
                    // load. A duplicate type or a missing constructor escapes and stops the loop.
                    addBroker(name, Class.forName(properties.getProperty(name)));
                } catch (ClassNotFoundException e) {
                    logger.error(String.format("%s broker load failed", name), e);
                }
            }
        } catch (IOException e) {
            throw new BracketRuntimeException(e);
        }
    }

    public static UniformFileBroker createBroker(
            UflBrokerConfiguration brokerConfiguration) {
        Constructor constructor = getBrokerConstructor(brokerConfiguration.getBrokerType());
        if (constructor == null) {
            throw new BracketRuntimeException("Invalid broker!");
        }
        // The order must match the (String, String, List) parameter types fixed in addBroker: url,
        // base directory, then property list.
        Object[] params = new Object[] { brokerConfiguration.getUrl(),
                brokerConfiguration.getBaseDir(),
                brokerConfiguration.getPropParams() };
        try {
            return (UniformFileBroker) constructor.newInstance(params);
        } catch (Exception e) {
            throw new BracketRuntimeException("broker create failed!", e);
        }
    }
}
