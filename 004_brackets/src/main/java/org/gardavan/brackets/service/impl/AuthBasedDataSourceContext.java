/*
 * Runtime context handed to opened data sources that also serves as their auth-settings and
 * HTTP-proxy provider. Auth settings come from the auth client service by name. Proxy settings are
 * read as an XML parameter string from the sengee client, parsed into a GroupParameter, and mapped
 * to an HttpProxy.
 */
package org.gardavan.brackets.service.impl;

import java.util.Map;

import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.util.ConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.client.AuthSettingClientService;
import org.gardavan.sengee.client.SengeeClientService;
import org.gardavan.util.http.HttpProxy;
import org.gardavan.util.http.HttpProxyService;
import org.gardavan.util.xml.XmlAccessException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthBasedDataSourceContext
      implements DataSourceContext, AuthSettingsService, HttpProxyService
{
	@Autowired
	protected AuthSettingClientService pluginClientService;

  @Autowired
	SengeeClientService sengeeClientService;

	/**
	 * Returns this object for every interface asked for, since it implements the auth-settings and
	 * proxy services itself; a caller asking for any other interface gets an object it cannot
	 * cast.
	 */
	@Override
	public Object lookupService(Class<?> serviceInterface)
	{
		return this;
	}

	@Override
	public Object lookupNamedService(String serviceName)
	{
		return this;
	}

	/**
	 * Delegates the named lookup straight to the auth setting client.
	 */
	@Override
	public AuthSettings getSettings(String name)
	{
		return pluginClientService.getSetting(name);
	}

	@Override
	public void addSettings(String name, AuthSettings authSettings)
	{

	}

  /**
   * Fetches the proxy configuration XML for serviceId, parses it into a fresh GroupParameter, and
   * reads address, port, protocol, user and password from the tab-stripped copy.
   */
  @Override
  public HttpProxy getProxiesByCondition(String serviceId) {
    String parameter = sengeeClientService.getString(serviceId);

    GroupParameter  groupParameter = new GroupParameter();
    try {
      groupParameter.getParameters().addAll(ParameterUtils.fromXmlString(parameter));
    } catch (XmlAccessException e) {
      // The checked XmlAccessException is rethrown as an unchecked BracketRuntimeException, so
      // callers of this lookup need no catch clause.
      throw new BracketRuntimeException(e);
    }
    GroupParameter strippedGroupParameter = ConfigurationUtils.stripOffTabParameter(groupParameter);
    String address = strippedGroupParameter.getParameterValue("address");
    // Port is read through getParameterValueAsInt, while the other four values stay strings.
    int port = strippedGroupParameter.getParameterValueAsInt("port");
    String protocol = strippedGroupParameter.getParameterValue("protocol");
    String user = strippedGroupParameter.getParameterValue("user");
    String password = strippedGroupParameter.getParameterValue("password");
    HttpProxy proxy = new HttpProxy(address, port, protocol, user, password);

    return proxy;
  }

  @Override
  public HttpProxy getProxiesByParameters(Map<String, Object> parameters) {
    // Same mapping as getProxiesByCondition, but the service id is taken from the "serviceId"
    // entry of the map; a non-String value there throws ClassCastException.
    String serviceId = (String) parameters.get("serviceId");
    String parameter = sengeeClientService.getString(serviceId);

    GroupParameter  groupParameter = new GroupParameter();
    try {
      groupParameter.getParameters().addAll(ParameterUtils.fromXmlString(parameter));
    } catch (XmlAccessException e) {
      throw new BracketRuntimeException(e);
    }
    GroupParameter strippedGroupParameter = ConfigurationUtils.stripOffTabParameter(groupParameter);
    String address = strippedGroupParameter.getParameterValue("address");
    int port = strippedGroupParameter.getParameterValueAsInt("port");
    String protocol = strippedGroupParameter.getParameterValue("protocol");
    String user = strippedGroupParameter.getParameterValue("user");
    String password = strippedGroupParameter.getParameterValue("password");
    HttpProxy proxy = new HttpProxy(address, port, protocol, user, password);

    return proxy;
  }

  @Override
  public void notWorking(HttpProxy proxy) {

  }
}
