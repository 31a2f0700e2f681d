/*
 * Converts a file-system broker configuration (UflBrokerConfiguration) to and from a
 * GroupParameter that holds url, brokerType, baseDir and a 'propParams' subgroup of extra
 * parameters. buildUflBrokerConfiguration derives the url from the broker type and name. The
 * toGroupParameter overloads chain building and writing, and the last one first loads the extra
 * parameters from an XML file merged with properties files.
 */
package org.gardavan.brackets.util;

import java.io.IOException;
import java.util.List;

import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.util.xml.XmlAccessException;

public abstract class FSConfigurationUtils {
	public static final String SEMICOLON_SEPARATOR = ";";

	public static final String UFLFS_URL = "url";
	public static final String UFLFS_BROKER_TYPE = "brokerType";
	public static final String UFLFS_BASE_DIR = "baseDir";
	public static final String UFLFS_PROP_PARAMS = "propParams";

	public static UflBrokerConfiguration readUflBrokerConfiguration(
			GroupParameter groupParameter) {
		// url and brokerType are taken as found; baseDir defaults to '/' when absent.
		UflBrokerConfiguration uflBrokerConfiguration = new UflBrokerConfiguration();
		uflBrokerConfiguration
				.setUrl(groupParameter.getParameterValue(UFLFS_URL));
		uflBrokerConfiguration.setBrokerType(groupParameter
				.getParameterValue(UFLFS_BROKER_TYPE));
		uflBrokerConfiguration.setBaseDir(groupParameter.getParameterValue(
				UFLFS_BASE_DIR, "/"));

		GroupParameter brokerParameters = (GroupParameter) groupParameter
				.getParameter(UFLFS_PROP_PARAMS);
		// Without a propParams subgroup, setPropParams is never called and the configuration keeps
		// whatever prop params it started with.
		if (brokerParameters != null) {
			uflBrokerConfiguration.setPropParams(brokerParameters
					.getParameters());
		}
		return uflBrokerConfiguration;
	}

	public static GroupParameter writeUflBrokerConfiguration(
			String parameterName,
			UflBrokerConfiguration uflBrokerConfiguration) {
		GroupParameter groupParameter;
		// A null name gives an unnamed group.
		if (parameterName == null) {
			groupParameter = new GroupParameter();
		} else {
			groupParameter = new GroupParameter(parameterName);
		}
		groupParameter.addParameter(new Parameter(UFLFS_URL,
				uflBrokerConfiguration.getUrl()));
		groupParameter.addParameter(new Parameter(UFLFS_BROKER_TYPE,
				uflBrokerConfiguration.getBrokerType()));
		groupParameter.addParameter(new Parameter(UFLFS_BASE_DIR,
				uflBrokerConfiguration.getBaseDir()));

		// The propParams subgroup is written even when the list is empty, so reading this group
		// back always finds it.
		GroupParameter brokerParameters = new GroupParameter(UFLFS_PROP_PARAMS);
		brokerParameters.getParameters().addAll(
				uflBrokerConfiguration.getPropParams());
		groupParameter.addParameter(brokerParameters);
		return groupParameter;
	}

	public static UflBrokerConfiguration buildUflBrokerConfiguration(
			String brokerType, String brokerName, String baseDir,
			List<Parameterization> parameterizations) {
    	UflBrokerConfiguration uflBrokerConfiguration = new UflBrokerConfiguration();
		uflBrokerConfiguration.setBrokerType(brokerType);
		uflBrokerConfiguration.setBaseDir(baseDir);

		StringBuilder sb = new StringBuilder();
		sb.append(brokerType).append("://").append(brokerName);
		uflBrokerConfiguration.setUrl(sb.toString());
		uflBrokerConfiguration.setPropParams(parameterizations);
		return uflBrokerConfiguration;
    }

    public static GroupParameter toGroupParameter( final UflBrokerConfiguration uflBrokerConfiguration) {
    	// The outer group is named 'propParams', the same name as the nested extra-parameter group
    	// inside it.
    	return writeUflBrokerConfiguration(UFLFS_PROP_PARAMS, uflBrokerConfiguration);
    }
    
    public static GroupParameter toGroupParameter( final String brokerType
			, final String brokerName, final String baseDir, final List<Parameterization> parameterizations) {
    	UflBrokerConfiguration uflBrokerConfiguration = FSConfigurationUtils.buildUflBrokerConfiguration
						(brokerType, brokerName, baseDir, parameterizations);
    	GroupParameter result = FSConfigurationUtils.writeUflBrokerConfiguration
    		(UFLFS_PROP_PARAMS, uflBrokerConfiguration);		
    	return result;
    }
    
    /**
     * 读取参数文件并合并配置文件中的属性后, 生成broker配置的GroupParameter
     */
    public static GroupParameter toGroupParameter( final String brokerType
			, final String brokerName, final String baseDir, final String parameterFile, final List<String> confFiles) 
			throws XmlAccessException, IOException {
    	// The XML file's top-level parameters, after the properties from confFiles are merged in,
    	// become the broker's prop params; the loaded group's own name is dropped.
    	GroupParameter groupParameter = ParameterUtils.fromXmlFile2Group(parameterFile);
    	ConfigurationUtils.assemblyPropFiles(groupParameter, ConfigurationUtils.readPropFiles(confFiles));
    	groupParameter = toGroupParameter(brokerType, brokerName, baseDir, groupParameter.getParameters());
    	return groupParameter;
    			
    }
}
