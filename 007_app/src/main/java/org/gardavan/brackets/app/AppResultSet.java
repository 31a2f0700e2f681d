/*
 * Iterates the rows of a data service query page by page. The constructor fetches the first page,
 * and hasNext pulls another page from the service once the current rows are used up. After every
 * fetch it asks the service to advance requestParameters through buildNextPageRequest. next
 * removes and returns the head row of the current page.
 */
package org.gardavan.brackets.app;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;

public class AppResultSet implements Iterator<Object[]> {

	protected DataServiceObject dataServiceObject;

	protected Map<String, Object> requestParameters;

	protected int pageSize;

	protected boolean pageWorked = true;

	protected PlRowSet plRowSet;

	protected ColumnSetMetadata columnSetMetadata;

	protected AppResultSet(DataServiceObject dataServiceObject,
			Map<String, Object> requestParameters, int pageSize)
			throws IOException {
		super();
		Validate.notNull(dataServiceObject, "dataServiceObject is null!");
		Validate.notNull(requestParameters, "requestParameters is null!");
		Validate.notNull(pageSize > 0, "pageSize is less than 1!");
		this.dataServiceObject = dataServiceObject;
		this.requestParameters = requestParameters;
		this.pageSize = pageSize;
		readData();
	}

	protected void readData() throws IOException {
		DataPage dataPage = new DataPage(1, pageSize);
		plRowSet = (PlRowSet) dataServiceObject.getData(requestParameters,
				dataPage);
		// A first page larger than pageSize turns off further fetches: with pageSize 50 and 80
		// rows returned, all 80 are iterated and then hasNext is false.
		if (plRowSet.getRowsCount() > pageSize)
			this.pageWorked = false;
		columnSetMetadata = plRowSet.getColumnSetMetadata();
		dataServiceObject.buildNextPageRequest(requestParameters);
	}

	public void close() {

	}

	public ColumnSetMetadata getColumnSetMetadata() {
		return columnSetMetadata;
	}

	@Override
	public boolean hasNext() {
		if (plRowSet.getRows().size() > 0)
			return true;
		if (pageWorked) {
			try {
				// Later pages pass a null DataPage and rely on the advanced request parameters.
				plRowSet = (PlRowSet) dataServiceObject.getData(
						requestParameters, null);
				dataServiceObject.buildNextPageRequest(requestParameters);
				if (plRowSet != null && plRowSet.getRowsCount() > 0)
					return true;
				return false;
			} catch (Throwable t) {
				throw new BracketRuntimeException(String.format(
						"Get data failed for parameters:%s!", requestParameters), t);
			}
		}
		return false;
	}

	@Override
	public Object[] next() {
		// Takes rows without fetching, so call this only after hasNext returned true.
		return plRowSet.getRows().remove(0);
	}

}
