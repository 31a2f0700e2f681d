/*
 * Builds SFtpConnectionSettings from a configuration GroupParameter. The two-argument variant with
 * a service takes credentials from the auth settings service and properties from the inherited
 * readProperties. The other variants read the account name, password and encrypt flag straight
 * from the group and load extra properties from the "authProps" table. All variants fill address,
 * port (default 22) and connection timeout the same way.
 */
package org.gardavan.brackets.ufl.sftp;

import java.security.GeneralSecurityException;

import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.util.ConnectionSettingsUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.common.CommonAuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;
import org.gardavan.util.encrypt.AesSecurity;

public class SFtpConfigurationUtils extends ConnectionSettingsUtils
{
    public final static String SFTP_ADDRESS = "address";
    public final static String SFTP_PORT = "port";
    public static final String SFTP_CONNECTION_TIMEOUT = "connectionTimeout";

    public static SFtpConnectionSettings readConnectionSettings(
	    GroupParameter groupParameter,
	    AuthSettingsService authSettingsService)
    {
	// The cast requires the service to return CommonAuthSettings for this group, or a
	// ClassCastException is thrown.
	CommonAuthSettings authSettings = (CommonAuthSettings) AuthSettingsServiceUtils
		.getAuthSettings(groupParameter, authSettingsService);
	SFtpConnectionSettings sftpConnectionSettings = new SFtpConnectionSettings(
		authSettings);
	// setAddress rejects a null or empty address, so a group without "address" fails here before
	// any other setting is read.
	sftpConnectionSettings.setAddress(groupParameter.getParameterValue(
		SFTP_ADDRESS));
	sftpConnectionSettings.setPort(groupParameter.getParameterValueAsInt(
		SFTP_PORT, 22));
	sftpConnectionSettings.setConnectionTimeout(groupParameter
		.getParameterValueAsInt(SFTP_CONNECTION_TIMEOUT,
			SFtpConnectionSettings.DEFAULT_CONNECTION_TIMEOUT));
	sftpConnectionSettings.setProps(readProperties(groupParameter));
	return sftpConnectionSettings;
    }

    public static SFtpConnectionSettings readConnectionSettings(
	    GroupParameter groupParameter)
    {
	// Defaults to decrypting the stored password.
	return readConnectionSettings(groupParameter, true);
    }

    public static SFtpConnectionSettings readConnectionSettings(
	    GroupParameter groupParameter, boolean decryptPassword)
    {
	SFtpConnectionSettings sftpConnectionSettings = new SFtpConnectionSettings();
	sftpConnectionSettings.setAddress(groupParameter.getParameterValue(
		SFTP_ADDRESS));
	sftpConnectionSettings.setPort(groupParameter.getParameterValueAsInt(
		SFTP_PORT, 22));
	sftpConnectionSettings.setEncrypt(groupParameter
		.getParameterValueAsBoolean("encrypt", false));
	String userName = groupParameter.getParameterValue("accountName", null);
	// Without "accountName", both the password and its decryption are skipped, and the settings
	// keep their initial credential values.
	if (userName != null)
	{
	    sftpConnectionSettings.setAccountName(userName);
	    sftpConnectionSettings.setPassword(groupParameter
		    .getParameterValue("password", ""));
	    // Decrypts only when the group marks the password as encrypted and the caller asked for
	    // it; passing false leaves the stored encrypted form in the settings.
	    if (sftpConnectionSettings.isEncrypt() && decryptPassword)
	    {
		try
		{
		    sftpConnectionSettings.setPassword(new String(
			    AesSecurity.defaultInstantce.decrypt(
				    sftpConnectionSettings.getPassword())));
		}
		catch (GeneralSecurityException e)
		{
		    // Checked security failures are rethrown as an unchecked BracketRuntimeException, so
		    // callers see no checked exception from this method.
		    throw new BracketRuntimeException(e.getMessage(), e);
		}
	    }
	}
	sftpConnectionSettings.setConnectionTimeout(groupParameter
		.getParameterValueAsInt(SFTP_CONNECTION_TIMEOUT,
			SFtpConnectionSettings.DEFAULT_CONNECTION_TIMEOUT));
	TableParameter tableParameter = (TableParameter) groupParameter
		.getParameter("authProps");
	// If the table is absent, the settings keep the empty Properties they were created with.
	if (tableParameter != null)
	{
	    sftpConnectionSettings.setProps(SFtpConnectionSettings
		    .loadProps(tableParameter));
	}
	return sftpConnectionSettings;
    }
}
