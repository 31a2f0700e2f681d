/*
 * Collects the files under a project tree into one row set. It requests a listing URL, adds the
 * rows that are not directories, then recurses into each directory row's URL. Rows carry the URL
 * at index 1 and a Boolean directory flag at index 2. After the walk, getData can cut the
 * collected rows to one page. Each listing request uses a clone of the inherited request settings.
 */
package org.gardavan.brackets.app.github;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.web.WebAppBroker;
import org.gardavan.brackets.app.web.WebDataServiceObject;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.geefen.target.HttpRequestBody;
import org.gardavan.geefen.target.Page;
import org.gardavan.geefen.target.RequestSettings;

public class GitHubProjectFilesObject extends WebDataServiceObject{
    
    protected Map<String, Object> requestParameters;

    public GitHubProjectFilesObject(DataServiceDescriptor dataServiceDescriptor,
            Map<String, Object> requestParameters,
            WebAppBroker webAppBroker) {
        super(dataServiceDescriptor, webAppBroker);

        this.requestParameters = requestParameters;
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page)
            throws IOException {
        // Copies the shared account and project values into the caller's map. Entries with the
        // same keys are overwritten, and the caller's map is modified in place.
        requestParameters.putAll(this.requestParameters);

        // With this limit the early stop checks in the recursive walk never trigger in practice,
        // so the whole tree is read before paging.
        int limit = Integer.MAX_VALUE;

        PlRowSet plRowSet = new GeneralPlRowSet(name,
                getColumnSetMetadata(null));

        String requestUrl = buildRequestUrl(requestParameters);
        getData(requestUrl, requestParameters, plRowSet, limit);
        // Paging is applied only after the full walk. A null page, or a page size of zero or less,
        // returns every collected row.
        if (page != null) {
            if (page.getPageSize() <= 0) {
                return plRowSet;
            }

            // Example: with 25 rows, start 20 and size 10, the slice is 20 to min(30, 25) = 25,
            // giving 5 rows. With start 40, start is clamped to 25 and the page is empty. The long
            // addition keeps start plus a large page size from overflowing int.
            int start = (int) Math.min(page.getStart(),
                    plRowSet.getRowsCount());
            int end = (int) Math.min((long) start + page.getPageSize(),
                    plRowSet.getRowsCount());

            List<Object[]> pageObjects = plRowSet.getRows()
                    .subList(start, end);

            PlRowSet resultRowSet = new GeneralPlRowSet(name,
                    getColumnSetMetadata(null));
            // The sublist view is copied into a fresh row set instead of being returned as a view.
            resultRowSet.getRows().addAll(pageObjects);

            return resultRowSet;
        }

        return plRowSet;
    }
    /**
     * Walks depth first: the files of one listing are added in listing order before any of its
     * directories are visited. The walk stops as soon as the row count reaches the limit.
     */
    protected void getData(String requestUrl,
            Map<String, Object> requestParameters, PlRowSet plRowSet,
            int limit) throws IOException {
        PlRowSet rowSet = getData(requestUrl, requestParameters);

        List<Object[]> rows = rowSet.getRows();

        List<Object[]> dirs = new LinkedList<Object[]>();
        for (Object[] row : rows) {
            // A null flag here throws NullPointerException on unboxing.
            boolean isDir = (Boolean) row[2];
            if (isDir) {
                dirs.add(row);
                continue;
            }

            plRowSet.addRow(row);

            // Checked after every single add, so the equality test catches the limit exactly.
            if (plRowSet.getRowsCount() == limit) {
                return;
            }
        }

        // descend into sub directories after the files of this level
        for (Object[] dir : dirs) {
            getData((String) dir[1], requestParameters, plRowSet, limit);
            if (plRowSet.getRowsCount() == limit) {
                return;
            }
        }
    }

    /**
     * Performs one listing request for the given URL and parses the response into rows. Unlike the
     * browse object, it uses the map it receives directly, without copying it.
     */
    protected PlRowSet getData(String requestUrl, Map<String, Object> requestParameters
           )
            throws IOException {
        Map<String, String> requestHeader = buildReqeuestMap(requestParameters,
                requestSettings.getRequestHeaders());
        Map<String, String> cookies = buildReqeuestMap(requestParameters,
                requestSettings.getCookies());

        HttpRequestBody requestBody = buildRequestBody(requestParameters,
                requestSettings.getRequestBody());

        // This local shadows the field only from here on; the templates above were read from the
        // field's settings.
        RequestSettings requestSettings = (RequestSettings) this.requestSettings
                .clone();
        requestSettings.setUrl(requestUrl);
        requestSettings.setRequestHeaders(requestHeader);
        requestSettings.setCookies(cookies);
        requestSettings.setRequestBody(requestBody);

        Page dataPage = webAppBroker.download(requestSettings, resultDataType);

        checkResponse(dataPage, requestUrl);        
        
        return resultParser.parse(
                buildDataMap(dataPage, requestParameters), nextRequestContext,
                getColumnSetMetadata(null));
    }

}
