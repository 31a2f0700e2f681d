/*
 * Holds the connection parameters for an SFTP endpoint on top of the shared authentication
 * settings: host address, port, connection timeout and extra properties. The setters validate the
 * address and port, and the copying constructor takes its credentials from an existing
 * CommonAuthSettings.
 */
package org.gardavan.brackets.ufl.sftp;

import java.util.Properties;

import org.apache.commons.lang3.Validate;
import org.gardavan.footstone.auth.common.CommonAuthSettings;

public class SFtpConnectionSettings extends CommonAuthSettings
{
    public static final int SFTP_DEFAULT_PORT = 22;

    /**
     * Default for new instances, and the fallback SFtpConfigurationUtils uses when the timeout
     * parameter is absent.
     */
    public static int DEFAULT_CONNECTION_TIMEOUT = 10;

    private static final long serialVersionUID = 1L;

    protected String address;

    protected int port = SFTP_DEFAULT_PORT;

    protected int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

    /**
     * Starts as an empty Properties, so getProps is non-null until setProps replaces it.
     */
    protected Properties props = new Properties();

    public SFtpConnectionSettings()
    {
    }

    public SFtpConnectionSettings(CommonAuthSettings commonAuthSettings)
    {
	super(commonAuthSettings);
    }

    public String getAddress()
    {
	return address;
    }

    /**
     * @param address
     *            the address to set
     */
    public void setAddress(String address)
    {
	// Throws on null or "".
	Validate.notEmpty(address, "address is empty!");
	this.address = address;
    }

    public int getPort()
    {
	return port;
    }

    /**
     * @param port
     *            the port to set
     */
    public void setPort(int port)
    {
	// Only the lower bound is checked, so 0 and negative ports are rejected.
	Validate.isTrue(port > 0, "port is less than 1!");
	this.port = port;
    }

    public boolean isEncrypt()
    {
	// The encrypt field is inherited from CommonAuthSettings.
	return encrypt;
    }

    public void setEncrypt(boolean encrypt)
    {
	this.encrypt = encrypt;
    }

    public int getConnectionTimeout()
    {
	return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout)
    {
	this.connectionTimeout = connectionTimeout;
    }

    public Properties getProps()
    {
	return props;
    }

    public void setProps(Properties props)
    {
	this.props = props;
    }
}
