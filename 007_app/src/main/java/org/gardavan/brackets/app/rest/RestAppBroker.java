/*
 * Services a REST data service object needs from its source: column metadata lookup, parser
 * creation, auth settings, and sending an HTTP request whose response the caller must close.
 */
package org.gardavan.brackets.app.rest;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.gardavan.brackets.app.DataParserFactory;
import org.gardavan.brackets.app.csm.ColumnSetMetadataService;
import org.gardavan.footstone.auth.AuthSettings;

public interface RestAppBroker extends ColumnSetMetadataService, DataParserFactory {

    AuthSettings getAuthSettings();

    CloseableHttpResponse request(HttpUriRequest httpUriRequest)
            throws IOException;
}
