/*
 * Extends the file operations of UniformFileInterface with the broker lifecycle: brokers are
 * added, initialized with an auth settings service, listed by URL and destroyed.
 */
package org.gardavan.brackets.fs;

import java.io.IOException;
import java.util.List;

import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.footstone.auth.AuthSettingsService;

public interface UniformFileService extends UniformFileInterface {

    void initialize(AuthSettingsService authSettingsService) throws IOException;

    List<String> getBrokerUrls();

    void addBroker(UflBrokerConfiguration brokerConfiguration)
            throws IOException;

    void destroy() throws IOException;
}
