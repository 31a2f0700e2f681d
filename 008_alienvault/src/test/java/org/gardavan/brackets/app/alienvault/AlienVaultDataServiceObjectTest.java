/*
 * Starts an AppApis server on a free port, points the alienvault.url property at it and creates
 * the alienvault source from settings that hold an accessToken parameter. The test then takes the
 * source's SearchPulses child and moves its page parameter forward and back. The property is set
 * before the source is created. It is cleared in finally, together with stopping the server, so a
 * failed assertion leaves neither behind.
 */
package org.gardavan.brackets.app.alienvault;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.brackets.apis.AppApis;
import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.junit.jupiter.api.Test;

/** Paging of the OTX pulses: the page asked next and before comes from the links the API answers with. */
class AlienVaultDataServiceObjectTest {

    @Test
    void nextAndPreviousPagesFollowTheApisLinks() throws Exception {
        AppApis apis = new AppApis(0);
        System.setProperty("alienvault.url", "http://localhost:" + apis.getPort() + "/alienvault");
        try {
            DataSourceConnectionSettings settings = new DataSourceConnectionSettings();
            settings.setDataSourceCategory(DataSourceCategory.APPSYSTEM);
            settings.setType("alienvault");
            settings.setName("otx");
            settings.setGroupParameter(new GroupParameter("configuration"));
            settings.getGroupParameter().getParameters().addAll(ParameterUtils.fromXmlString(
                    "<parameters><group name=\"connectionSettings\"><group name=\"authSettingsService\">"
                            + "<parameter name=\"accessToken\" value=\"otx-key\"/></group></group></parameters>"));
            // The context is a dynamic proxy that answers any call with another proxy of the Class
            // passed as its first argument, and every method of that second proxy returns null. It
            // therefore serves only context methods whose first argument is a Class.
            DataSourceContext context = (DataSourceContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { DataSourceContext.class }, (proxy, method, args) -> Proxy.newProxyInstance(
                            getClass().getClassLoader(), new Class<?>[] { (Class<?>) args[0] }, (p, m, a) -> null));
            // If no child is named SearchPulses, search stays null and the first getData throws
            // NullPointerException.
            AbstractDataServiceObject search = null;
            for (DataObject child : new AlienVaultAppSourceFactory().createDataSource(settings, context).getChildren()) {
                if (child.getName().equals("SearchPulses")) {
                    search = (AbstractDataServiceObject) child;
                }
            }
            // A mutable map is needed because the page builders write "page" back into it.
            Map<String, Object> parameters = new HashMap<>(Map.of("q", "emotet", "limit", "1", "page", "1"));
            assertEquals("Emotet botnet infrastructure", search.getData(parameters, null).getRows().get(0)[1]);
            // After page 1 the answer's link gives page "2", stored as a String.
            search.buildNextPageRequest(parameters);
            assertEquals("2", parameters.get("page"));
            assertEquals("Emotet loader hashes", search.getData(parameters, null).getRows().get(0)[1]);
            search.buildNextPageRequest(parameters);
            // After the last page, "page" becomes the Integer -1, not a String, so the assertion
            // compares with an int.
            assertEquals(-1, parameters.get("page"), "no page after the last");
            search.buildPrevPageRequest(parameters);
            // Going back from page 2 restores "1" as a String.
            assertEquals("1", parameters.get("page"));
        } finally {
            System.clearProperty("alienvault.url");
            apis.stop();
        }
    }
}
