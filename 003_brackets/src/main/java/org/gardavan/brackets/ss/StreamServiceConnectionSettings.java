/*
 * Serializable settings for connecting to a stream service: its type, its authentication, the
 * class name of the stream object factory and free-form properties. The account name and password
 * are read through the held AuthSettings, and both return null when none are set.
 */
package org.gardavan.brackets.ss;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.lang3.Validate;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;

public class StreamServiceConnectionSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private String streamServiceType;

    private AuthSettings authSettings;

    /**
     * Fully qualified class name that BracketStreamObjectFactory loads and calls to create stream
     * objects.
     */
    private String streamObjectFactory;

    /**
     * Starts as an empty Properties, so getProps returns a usable object unless setProps replaces
     * it.
     */
    private Properties props = new Properties();

    public StreamServiceConnectionSettings() {

    }

    public StreamServiceConnectionSettings(AuthSettings authSettings) {
        this.authSettings = authSettings;
    }

    public String getStreamServiceType() {
        return streamServiceType;
    }

    public void setStreamServiceType(String streamServiceType) {
        // Commons Lang rejects null with NullPointerException and an empty string with
        // IllegalArgumentException, leaving the old value in place.
        Validate.notEmpty(streamServiceType, "streamServiceType is empty!");
        this.streamServiceType = streamServiceType;
    }

    public AuthSettings getAuthSettings() {
        return authSettings;
    }

    public void setAuthSettings(AuthSettings authSettings) {
        this.authSettings = authSettings;
    }

    public String getAccountName() {
        if (authSettings != null) {
            return authSettings.getAccountName();
        }
        return null;
    }

    public String getPassword() {
        if (authSettings != null) {
            return AuthSettingsServiceUtils.getPassword(authSettings);
        }
        return null;
    }

    public String getStreamObjectFactory() {
        return streamObjectFactory;
    }

    public void setStreamObjectFactory(String streamObjectFactory) {
        this.streamObjectFactory = streamObjectFactory;
    }

    public Properties getProps() {
        return props;
    }

    public void setProps(Properties props) {
        this.props = props;
    }

}
