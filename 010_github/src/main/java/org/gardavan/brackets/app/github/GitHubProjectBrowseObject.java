/*
 * Browses a tree of entries over HTTP. The root object, made by the public constructor, builds its
 * request URL from the shared parameters. Each child made by getChildren requests the URL stored
 * in its own descriptor instead. getList downloads one listing, checks the response and parses it
 * into rows. getChildren turns each row into a new object that is either a directory or
 * unstructured content, with its last modified time kept as a tag.
 */
package org.gardavan.brackets.app.github;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.web.WebAppBroker;
import org.gardavan.brackets.app.web.WebDataServiceObject;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.geefen.target.HttpRequestBody;
import org.gardavan.geefen.target.Page;
import org.gardavan.geefen.target.RequestSettings;

public class GitHubProjectBrowseObject extends WebDataServiceObject {
    /**
     * False for the root; the protected constructor sets it true so that getList uses the
     * descriptor's url instead of building one.
     */
    protected boolean subObject = false;
    protected Map<String, Object> requestParameters;

    public GitHubProjectBrowseObject(
            DataServiceDescriptor dataServiceDescriptor,
            Map<String, Object> requestParameters, WebAppBroker webAppBroker) {
        super(dataServiceDescriptor, webAppBroker);
        setType(DataObjectType.DIRECTORY);
        this.requestParameters = requestParameters;
    }

    protected GitHubProjectBrowseObject(
            DataServiceDescriptor dataServiceDescriptor,
            Map<String, Object> requestParameters, boolean directory,
            Date lastModifiedTime, WebAppBroker webAppBroker) {
        this(dataServiceDescriptor, requestParameters, webAppBroker);
        subObject = true;
        if (!directory) {
            // Overrides the DIRECTORY type set by the chained constructor, so leaf rows become
            // unstructured content.
            type = DataObjectType.UNSTRUCTED;
        }

        if (lastModifiedTime != null) {
            tags.put("lastModifiedTime", DataTypeUtils
                    .toDatetimeString(lastModifiedTime, null));
        }
    }

    @Override
    public List<DataObject> getChildren() throws IOException {
        List<Object[]> objects = getList();
        List<DataObject> dataObjects = new LinkedList<DataObject>();

        // Each row must hold a String name, a String url, a Boolean directory flag and a Date at
        // indexes 0 to 3. Other types fail the casts, and a null flag fails when it is unboxed for
        // the constructor.
        for (Object[] object : objects) {
            // Each child gets its own descriptor built from the parent's, which is then given the
            // row's name and url.
            DataServiceDescriptor dsd = new DataServiceDescriptor(
                    dataServiceDescriptor);
            dsd.setName((String) object[0]);
            dsd.setUrl((String) object[1]);

            dataObjects.add(new GitHubProjectBrowseObject(dsd, requestParameters,
                    (Boolean) object[2], (Date) object[3], webAppBroker));
        }

        return dataObjects;
    }

    /**
     * 获取子对象的数据
     */
    protected List<Object[]> getList() throws IOException {
        // Works on a copy, so nothing done with the parameters during this request reaches the map
        // shared with the data source and sibling objects.
        Map<String, Object> requestParameters = new HashMap<String, Object>(
                this.requestParameters);

        Map<String, String> requestHeader = buildReqeuestMap(requestParameters,
                requestSettings.getRequestHeaders());
        Map<String, String> cookies = buildReqeuestMap(requestParameters,
                requestSettings.getCookies());
        String requestUrl = url;
        if (!subObject) {
            requestUrl = buildRequestUrl(requestParameters);
        }

        HttpRequestBody requestBody = buildRequestBody(requestParameters,
                requestSettings.getRequestBody());

        // The clone keeps the field's settings unchanged; this local shadows the field only from
        // here on, so the header, cookie and body templates above were read from the field.
        RequestSettings requestSettings = (RequestSettings) this.requestSettings
                .clone();
        requestSettings.setUrl(requestUrl);
        requestSettings.setRequestHeaders(requestHeader);
        requestSettings.setCookies(cookies);
        requestSettings.setRequestBody(requestBody);

        Page dataPage = webAppBroker.download(requestSettings, resultDataType);

        // The response is checked before any parsing is attempted.
        checkResponse(dataPage, requestUrl);

        PlRowSet plRowSet = resultParser.parse(
                buildDataMap(dataPage, requestParameters), nextRequestContext,
                getColumnSetMetadata(null));

        return plRowSet.getRows();
    }
}
