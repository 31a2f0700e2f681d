/*
 * Builds FtpConnectionSettings from a configuration GroupParameter, looking up values under the
 * parameter-name constants below. One overload takes the credentials from an AuthSettingsService
 * and copies them into the new settings. The others read accountName and password straight from
 * the group and can AES-decrypt the password. Both routes apply the same defaults: port 21, both
 * timeouts DEFAULT_CONNECTION_TIMEOUT, passive local data connection mode and ISO-8859-1. The
 * address has no default, and setAddress rejects a missing or empty value.
 */
package org.gardavan.brackets.ufl.ftp;

import java.security.GeneralSecurityException;

import org.apache.commons.net.ftp.FTPClient;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.util.ConnectionSettingsUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.common.CommonAuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;
import org.gardavan.util.encrypt.AesSecurity;

public class FtpConfigurationUtils extends ConnectionSettingsUtils
{
    /**
     * Parameter names looked up in the GroupParameter; renaming one changes which configuration
     * entry is read.
     */
    public static final String FTP_ADDRESS = "address";

    public static final String FTP_PORT = "port";

    public static final String FTP_CONNECTION_TIMEOUT = "connectionTimeout";

    public static final String FTP_DATA_TIMEOUT = "dataTimeout";

    public static final String FTP_DATA_CONN_MODE = "dataConnectionMode";

    public static final String FTP_DATA_ENCODING = "dataEncoding";

    public static FtpConnectionSettings readConnectionSettings(
            GroupParameter groupParameter,
            AuthSettingsService authSettingsService)
    {
        // The cast throws ClassCastException if the auth service yields settings of another type.
        CommonAuthSettings authSettings = (CommonAuthSettings) AuthSettingsServiceUtils
                .getAuthSettings(groupParameter, authSettingsService);
        FtpConnectionSettings ftpConnectionSettings = new FtpConnectionSettings(
                authSettings);
        ftpConnectionSettings
                .setAddress(groupParameter.getParameterValue(FTP_ADDRESS));
        ftpConnectionSettings.setPort(
                groupParameter.getParameterValueAsInt(FTP_PORT, 21));
        ftpConnectionSettings
                .setConnectionTimeout(
                        groupParameter.getParameterValueAsInt(
                                FTP_CONNECTION_TIMEOUT,
                                FtpConnectionSettings.DEFAULT_CONNECTION_TIMEOUT));
        // The data timeout default deliberately reuses the connection timeout default.
        ftpConnectionSettings
                .setDataTimeout(groupParameter.getParameterValueAsInt(
                        FTP_DATA_TIMEOUT,
                        FtpConnectionSettings.DEFAULT_CONNECTION_TIMEOUT));
        ftpConnectionSettings
                .setDataConnectionMode(groupParameter.getParameterValueAsInt(
                        FTP_DATA_CONN_MODE, FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE));
        ftpConnectionSettings.setEncoding(
                groupParameter.getParameterValue(FTP_DATA_ENCODING, "ISO-8859-1"));
        // Unlike the overload below, props are always replaced here, using the inherited
        // readProperties.
        ftpConnectionSettings.setProps(readProperties(groupParameter));
        return ftpConnectionSettings;
    }

    /**
     * Defaults to decrypting the stored password.
     */
    public static FtpConnectionSettings readConnectionSettings(
            GroupParameter groupParameter)
    {
        return readConnectionSettings(groupParameter, true);
    }

    /**
     * With decryptPassword false an encrypted password is kept as stored, unchanged.
     */
    public static FtpConnectionSettings readConnectionSettings(
            GroupParameter groupParameter, boolean decryptPassword)
    {
        // The no-arg constructor presets the account to anonymous, and that account stays when no
        // accountName parameter exists.
        FtpConnectionSettings ftpConnectionSettings = new FtpConnectionSettings();
        ftpConnectionSettings
                .setAddress(groupParameter.getParameterValue(FTP_ADDRESS));
        ftpConnectionSettings.setPort(
                groupParameter.getParameterValueAsInt(FTP_PORT, 21));
        ftpConnectionSettings.setEncrypt(
                groupParameter.getParameterValueAsBoolean("encrypt", false));
        String userName = groupParameter
                .getParameterValue("accountName", null);
        // The password, defaulting to "", is read only when an account name is configured; an
        // anonymous login keeps the superclass password.
        if (userName != null)
        {
            ftpConnectionSettings.setAccountName(userName);
            ftpConnectionSettings
                    .setPassword(groupParameter.getParameterValue("password", ""));
            if (ftpConnectionSettings.isEncrypt() && decryptPassword)
            {
                try
                {
                    // Decryption failures are rethrown as the unchecked BracketRuntimeException,
                    // so callers see no checked exception.
                    ftpConnectionSettings
                            .setPassword(new String(
                                    AesSecurity.defaultInstantce.decrypt(
                                            ftpConnectionSettings.getPassword())));
                }
                catch (GeneralSecurityException e)
                {
                    throw new BracketRuntimeException(e.getMessage(), e);
                }
            }
        }
        ftpConnectionSettings
                .setConnectionTimeout(
                        groupParameter.getParameterValueAsInt(
                                FTP_CONNECTION_TIMEOUT,
                                FtpConnectionSettings.DEFAULT_CONNECTION_TIMEOUT));
        ftpConnectionSettings
                .setDataTimeout(groupParameter.getParameterValueAsInt(
                        FTP_DATA_TIMEOUT,
                        FtpConnectionSettings.DEFAULT_CONNECTION_TIMEOUT));
        ftpConnectionSettings
                .setDataConnectionMode(groupParameter.getParameterValueAsInt(
                        FTP_DATA_CONN_MODE, FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE));
        ftpConnectionSettings.setEncoding(
                groupParameter.getParameterValue(FTP_DATA_ENCODING, "ISO-8859-1"));
        // Without an authProps table the default empty Properties is kept; the cast fails if that
        // parameter has another type.
        TableParameter tableParameter = (TableParameter) groupParameter
                .getParameter("authProps");
        if (tableParameter != null)
        {
            ftpConnectionSettings.setProps(FtpConnectionSettings.loadProps(tableParameter));
        }
        return ftpConnectionSettings;
    }
}
