/*
 * Keys looked up in the connection Properties by BracketEsConnectionFactory. Each value found is
 * parsed as an integer.
 */
package org.gardavan.brackets.elasticsearch;

public class ElasticSearchConstant {
    public static final String IO_THREAD_COUNT = "ioThreadCount";

    public static final String CONNECTION_REQUEST_TIMEOUT = "connectionRequestTimeout";

    public static final String CONNECT_TIMEOUT = "connectTimeout";

    public static final String SOCKET_TIMEOUT = "socketTimeout";
}
