/*
 * Serves table data from a stored database source and exports it as CSV downloads.
 * queryTableDataGet opens the source through DatabaseSourceManager, fetches one page from the data
 * object at the given url and always closes the source. The table export reuses that method, while
 * the SQL export goes through DataTableService.
 */
package org.gardavan.brackets.service.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.StructedSolidDataObject;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.repository.BracketSourceRepository;
import org.gardavan.brackets.service.DataService;
import org.gardavan.brackets.service.DataTableService;
import org.gardavan.brackets.utils.DataSourceUtils;
import org.gardavan.brackets.utils.DownloadUtils;
import org.gardavan.datax.sd.PlRowSet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatabaseDataServiceImpl implements DataService {

    @Autowired
    private BracketSourceRepository bracketSourceRepository;

    @Autowired
    private DatabaseSourceManager databaseSourceManager;

    @Autowired
    DataTableService dataTableService;

    /**
     * Returns null when no source has the given id. Otherwise the object at url must be a
     * StructedSolidDataObject and its data must be a PlRowSet, or the casts throw.
     */
    @Override
    public PlRowSet queryTableDataGet(String datasourceId, int requestSize, String url,
                                      Map<String, Object> requestParameters) throws IOException {
        PlRowSet data = null;
        Optional<BracketSource> optional = bracketSourceRepository.findById(datasourceId);
        if (optional.isPresent()) {
            DataSource dataSource = null;
            try {
                dataSource = databaseSourceManager.openSource(optional.get());
                StructedSolidDataObject tableDataObject = (StructedSolidDataObject) dataSource
                        .getDataObject(url);
                DataPage dataPage = new DataPage(1, requestSize);
                data = (PlRowSet) tableDataObject.getData(requestParameters, dataPage);
            } finally {
                // Closing in finally releases the opened source even when the lookup or fetch
                // throws.
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return data;
    }

    @Override
    public void tableDataExport(String downloadFileName, String datasourceId, int requestSize, String url,
                                HttpServletResponse response) throws IOException {
        // An empty parameter map means no request filters. When the id is unknown, the null result
        // goes straight to the CSV conversion.
        PlRowSet rowSet = queryTableDataGet(datasourceId, requestSize, url, new HashMap<>(0));
        DownloadUtils.downDataByFile(downloadFileName,
                DataSourceUtils.rowSetToCsvFormat(rowSet),
                response);
    }

    /**
     * The SQL is run by DataTableService, and the resulting row set is streamed to the response as
     * a CSV file.
     */
    @Override
    public void exportSqlData(String downloadFileName, String datasourceId, String sql,
                              HttpServletResponse response) throws IOException, BracketException {
        PlRowSet rowSet = dataTableService.getDataBySql(datasourceId, sql);
        DownloadUtils.downDataByFile(downloadFileName, DataSourceUtils.rowSetToCsvFormat(rowSet), response);
    }
}
