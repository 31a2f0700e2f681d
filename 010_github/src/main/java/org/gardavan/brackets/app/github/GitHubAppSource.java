/*
 * Builds a web data source that loads the "github" data service descriptors and reads the account
 * and project values from its "connectionSettings" configuration group into one parameter map.
 * buildDataServiceObject then hands that same map and this source, as the broker, to each browse
 * or files object it creates. The object class is chosen by matching the descriptor's plugin
 * interface name against the two class names.
 */
package org.gardavan.brackets.app.github;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.web.WebAppSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.util.ConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;

/**
 * GitHub应用数据源
 */
public class GitHubAppSource extends WebAppSource {
    public static final String PARAM_ACCOUNT = "account";
    public static final String PARAM_PROJECT = "project";
    /**
     * The same map instance is passed to every data service object built here, so its account and
     * project entries are shared by reference, not copied per object.
     */
    protected Map<String, Object> requestParameters = new HashMap<>();

    public GitHubAppSource() {
        super();
    }

    /**
     * Creates an instance of GitHubAppSource.
     */
    public GitHubAppSource(DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        loadDataServiceDescriptors("github");
        List<Parameterization> parameterizations = ConfigurationUtils
                .stripOffTabParameter(
                        connectionSettings.getGroupParameter().getParameters());
        GroupParameter groupParameter = new GroupParameter();
        groupParameter.getParameters().addAll(parameterizations);

        // The values come from the inherited configuration's "connectionSettings" parameter; if
        // that parameter is not a GroupParameter, the cast throws ClassCastException.
        GroupParameter setting = (GroupParameter) configuration
                .getParameter("connectionSettings");
        requestParameters.put(PARAM_ACCOUNT,
                setting.getParameterValue(PARAM_ACCOUNT));
        requestParameters.put(PARAM_PROJECT,
                setting.getParameterValue(PARAM_PROJECT));
    }

    @Override
    public AbstractDataServiceObject buildDataServiceObject(
            DataServiceDescriptor dataServiceDescriptor) {
        if (dataServiceDescriptor.getPluginInterface()
                .equals(GitHubProjectBrowseObject.class.getName())) {
            return new GitHubProjectBrowseObject(dataServiceDescriptor, requestParameters, this);
        } else if (dataServiceDescriptor.getPluginInterface()
                .equals(GitHubProjectFilesObject.class.getName())) {
            return new GitHubProjectFilesObject(dataServiceDescriptor, requestParameters, this);
        }
        // Any descriptor whose plugin interface names neither supported class ends here.
        throw new UnsupportedOperationException();
    }

}
