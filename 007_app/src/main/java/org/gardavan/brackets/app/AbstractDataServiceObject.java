/*
 * Base for data service objects built from a DataServiceDescriptor. The constructor converts the
 * descriptor's column metadata and builds its result parser through a DataParserFactory, each only
 * when the descriptor has one, and copies the name and URL. Most accessors delegate to the
 * descriptor, and SQL access is turned off. query wraps the object in an AppResultSet, whose
 * paging calls back into buildNextPageRequest, which is left empty here for subclasses.
 */
package org.gardavan.brackets.app;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.util.BracketColumnSetMetadataUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.footstone.sightx.comp.CompoxDescriptor;

public abstract class AbstractDataServiceObject extends AbstractDataObject
		implements DataServiceObject {

	public static final String TAG_LAST_MODIFIED_TIME = "lastModifiedTime";

	public static final String TAG_OWNER = "owner";

	public static final String TAG_GROUP = "group";

	public static final String TAG_SIZE = "size";

	public static final String TAG_PERMISSIONS = "permissions";

	protected DataServiceDescriptor dataServiceDescriptor;

	protected DataParser resultParser;

	protected ColumnSetMetadata columnSetMetadata;

	protected Map<String, String> nextRequestContext = new HashMap<String, String>();

	public AbstractDataServiceObject(
			DataServiceDescriptor dataServiceDescriptor,
			DataParserFactory dsoParserFactory) {
		super();
		Validate.notNull(dataServiceDescriptor,
				"dataServiceDescriptor is null!");
		Validate.notNull(dsoParserFactory, "dataParserFactory is null!");
		this.dataServiceDescriptor = dataServiceDescriptor;

		// Without column metadata in the descriptor, columnSetMetadata stays null and
		// getColumnSetMetadata returns null.
		if (this.dataServiceDescriptor.getColumnSetMetadata() != null)
			this.columnSetMetadata = BracketColumnSetMetadataUtils
					.toColumnSetMetadata(this.dataServiceDescriptor
							.getColumnSetMetadata());

		if (this.dataServiceDescriptor.getDataParserDescriptor() != null)
			this.resultParser = dsoParserFactory
					.createDataParser(this.dataServiceDescriptor
							.getDataParserDescriptor());
		// The URL is read once here, so it must be set on the descriptor before construction, as
		// the app source loader does.
		this.name = dataServiceDescriptor.getName();
		this.url = dataServiceDescriptor.getUrl();
		this.type = DataObjectType.UNSTRUCTED;
	}

	/**
	 * Leaves the descriptor, parser and metadata null, so the delegating accessors need a subclass
	 * to set dataServiceDescriptor.
	 */
	protected AbstractDataServiceObject() {
		super();
	}

	/**
	 * The schema argument is ignored, and every schema gets the one metadata built in the
	 * constructor.
	 */
	@Override
	public ColumnSetMetadata getColumnSetMetadata(String schema)
			throws IOException {
		return this.columnSetMetadata;
	}

	@Override
	public boolean isSupportSqlRequest() {
		return false;
	}

	@Override
	public PlRowSet getData(String sql) throws IOException {
		return null;
	}

	@Override
	public PlRowSet getData(String sql, int limit) throws IOException {
		return null;
	}

	@Override
	public long getDataSize() throws IOException {
		return 0;
	}

	@Override
	public DataServiceDescriptor getDataServiceDescriptor() {
		return dataServiceDescriptor;
	}

	@Override
	public GroupParameter getParameters() {
		return dataServiceDescriptor.getParameters();
	}

	@Override
	public List<CompoxDescriptor> getCompoxDescriptors() {
		return dataServiceDescriptor.getCompoxDescriptors();
	}

	@Override
	public String getAlias() {
		return dataServiceDescriptor.getAlias();
	}

	@Override
	public void buildNextPageRequest(Map<String, Object> requestParameters) {
	}

	@Override
	public void buildPrevPageRequest(Map<String, Object> requestParameters) {
	}

	@Override
	public AppResultSet query(Map<String, Object> requestParameters,
			int pageSize) throws IOException {
		// The result set fetches the first page in its constructor, so query itself triggers a
		// data request.
		return new AppResultSet(this, requestParameters, pageSize);
	}

}
