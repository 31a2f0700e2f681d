/*
 * Holds the settings for one FTP server on top of the credentials in CommonAuthSettings: address,
 * port, timeouts, data connection mode, transfer encoding and extra properties. Fields start at
 * the defaults port 21, timeouts DEFAULT_CONNECTION_TIMEOUT, passive local mode, ISO-8859-1 and
 * empty Properties. Most setters check their input: the address must be non-empty, the port at
 * least 1, and the timeouts zero or more. The no-arg constructor defaults to anonymous login,
 * while the copying constructor keeps the copied account.
 */
package org.gardavan.brackets.ufl.ftp;

import java.util.Properties;

import org.apache.commons.lang3.Validate;
import org.apache.commons.net.ftp.FTPClient;
import org.gardavan.footstone.auth.common.CommonAuthSettings;

public class FtpConnectionSettings extends CommonAuthSettings
{
    /**
     * Neither this nor DEFAULT_CONNECTION_TIMEOUT is final; reassigning them changes the defaults
     * for objects built afterwards.
     */
    public static String USER_ANONYMOUS = "anonymous";

    public static int DEFAULT_CONNECTION_TIMEOUT = 10;

    /**
     * Versions the serialized form; change it when the persisted fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /** ftp address */
    protected String address;

    /** ftp port */
    protected int port = 21;

    /** ftp请求属性表 */
    protected Properties props = new Properties();

    /** 连接超时 */
    protected int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

    /** 数据传输的超时时间设置 */
    protected int dataTimeout = DEFAULT_CONNECTION_TIMEOUT;

    /** FTP服务器数据连接模式 默认采用被动模式（"Passive mode" for data connections） */
    protected int dataConnectionMode = FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE;

    /** FTP传输介质的编码 默认采用ISO-8859-1 */
    protected String encoding = "ISO-8859-1";

    /**
     * 构造函数
     */
    public FtpConnectionSettings()
    {
        super();
        // accountName is inherited; setting it here makes a fresh object log in anonymously unless
        // an account is assigned later.
        accountName = USER_ANONYMOUS;
    }

    /**
     * 构造函数
     * @param commonAuthSettings 通用验证设置
     */
    public FtpConnectionSettings(CommonAuthSettings commonAuthSettings)
    {
        super(commonAuthSettings);
    }

    /**
     * @return address
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * @param address address
     */
    public void setAddress(String address)
    {
        // Null or empty addresses fail immediately, so a settings object never holds an empty
        // address set through here.
        Validate.notEmpty(address, "address is empty!");
        this.address = address;
    }

    /**
     * @return port
     */
    public int getPort()
    {
        return port;
    }

    /**
     * @param port port
     */
    public void setPort(int port)
    {
        // Zero and negative ports are rejected; there is no upper bound, so 70000 is accepted.
        Validate.isTrue(port > 0, "port is less than 1!");
        this.port = port;
    }

    /**
     * @return encrypt
     */
    public boolean isEncrypt()
    {
        return encrypt;
    }

    /**
     * @param encrypt encrypt
     */
    public void setEncrypt(boolean encrypt)
    {
        // encrypt is inherited; it marks the stored password as AES-encrypted, which
        // FtpConfigurationUtils checks before decrypting.
        this.encrypt = encrypt;
    }

    /**
     * @return connectionTimeout
     */
    public int getConnectionTimeout()
    {
        return connectionTimeout;
    }

    /**
     * @param connectionTimeout connectionTimeout
     */
    public void setConnectionTimeout(int connectionTimeout)
    {
        // Zero is accepted; only negative values fail.
        Validate.isTrue(connectionTimeout > -1,
                "connectionTimeout is less than 0!");
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * @return dataTimeout
     */
    public int getDataTimeout()
    {
        return dataTimeout;
    }

    /**
     * @param dataTimeout dataTimeout
     */
    public void setDataTimeout(int dataTimeout)
    {
        // Same rule as the connection timeout: zero or greater.
        Validate.isTrue(dataTimeout > -1, "dataTimeout is less than 0!");
        this.dataTimeout = dataTimeout;
    }

    /**
     * @return dataConnectionMode
     */
    public int getDataConnectionMode()
    {
        return dataConnectionMode;
    }

    /**
     * @param dataConnectionMode dataConnectionMode
     */
    public void setDataConnectionMode(int dataConnectionMode)
    {
        // Any int is stored unchecked; the value is meant to match an FTPClient data connection
        // mode constant.
        this.dataConnectionMode = dataConnectionMode;
    }

    /**
     * @return encoding
     */
    public String getEncoding()
    {
        return encoding;
    }

    /**
     * @param encoding encoding
     */
    public void setEncoding(String encoding)
    {
        Validate.notEmpty("encoding is empty!", encoding);
        this.encoding = encoding;
    }

    /**
     * @return props
     */
    public Properties getProps()
    {
        return props;
    }

    /**
     * @param props props
     */
    public void setProps(Properties props)
    {
        // Stores the given object itself, and null is accepted.
        this.props = props;
    }
}
