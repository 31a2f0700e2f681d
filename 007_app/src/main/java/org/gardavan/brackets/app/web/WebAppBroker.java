package org.gardavan.brackets.app.web;

import org.gardavan.brackets.app.DataParserFactory;
import org.gardavan.brackets.app.csm.ColumnSetMetadataService;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.geefen.HttpDataType;
import org.gardavan.geefen.target.Page;
import org.gardavan.geefen.target.RequestSettings;

/**
 * Web应用代理接口
 */
public interface WebAppBroker
    extends ColumnSetMetadataService, DataParserFactory
{
    /**
     * 获取身份认证参数
     * 
     * @return
     */
    AuthSettings getAuthSettings();

    /**
     * 下载页面
     * 
     * @param requestSettings
     * @param httpDataType
     * @return
     */
    Page download(RequestSettings requestSettings, HttpDataType httpDataType);
}
