// Stand-in for the maker's footstone auth library: user and password credentials.
package org.gardavan.footstone.auth.common;

import java.util.Properties;

import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.footstone.auth.AuthSettings;

public class CommonAuthSettings extends AuthSettings {
    private static final long serialVersionUID = 1L;

    protected String accountName;
    protected String password;
    protected boolean encrypt;

    public CommonAuthSettings() {
    }

    public CommonAuthSettings(CommonAuthSettings settings) {
        if (settings != null) {
            this.accountName = settings.accountName;
            this.password = settings.password;
            this.encrypt = settings.encrypt;
        }
    }

    @Override
    public String getAccountName() { return accountName; }
    public void setAccountName(String accountName) { this.accountName = accountName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public boolean isEncrypt() { return encrypt; }
    public void setEncrypt(boolean encrypt) { this.encrypt = encrypt; }

    // The rows of a key/value table as properties (rows with no key are left out)
    public static Properties loadProps(TableParameter table) {
        Properties props = new Properties();
        for (RowParameter row : table.getParameters()) {
            String key = row.getParameterValue("key");
            if (key != null && !key.isEmpty()) {
                props.put(key, row.getParameterValue("value") == null ? "" : row.getParameterValue("value"));
            }
        }
        return props;
    }
}
