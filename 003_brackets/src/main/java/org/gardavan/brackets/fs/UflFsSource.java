/*
 * Data source over a UniformFileBroker that must be non-null when it is passed in at construction.
 * open looks up AuthSettingsService in the data source context, throws BracketRuntimeException if
 * it is absent, and initializes the broker with it. close destroys the broker and drops the
 * reference. Both are synchronized and guarded by the opened flag. getChildren wraps the broker's
 * top-level listing as directory or file data objects.
 */
package org.gardavan.brackets.fs;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.footstone.auth.AuthSettingsService;

public class UflFsSource extends AbstractDataSource {

    protected boolean opened = false;
    protected UniformFileBroker uniformFileBroker;

    public UflFsSource(DataSourceConnectionSettings connectionSettings,
                       DataSourceContext dataSourceContext,
                       UniformFileBroker uniformFileBroker) {
        super(connectionSettings, dataSourceContext);
        Validate.notNull(uniformFileBroker,
                "uniformFileBroker is null!");
        this.uniformFileBroker = uniformFileBroker;
    }

    @Override
    public String getName() {
        return uniformFileBroker.getUrl();
    }

    @Override
    public synchronized void open() throws IOException {
        if(opened){
            return;
        }
        // lookupService returns a plain object, which is cast to the requested service type.
        AuthSettingsService authSettingsService = (AuthSettingsService) dataSourceContext.lookupService(
                AuthSettingsService.class);
        if(authSettingsService == null){
        throw  new BracketRuntimeException("The 'AuthSettingsService' is null!");
    }
        uniformFileBroker.initialize(authSettingsService);

        opened = true;
    }

    @Override
    public synchronized void close() throws IOException {
        if(!opened){
            return;
        }
        uniformFileBroker.destroy();

        // Dropping the reference makes availableTest a no-op after close, and this instance can no
        // longer initialize the broker again.
        uniformFileBroker = null;

        opened = false;
    }

    @Override
    public void availableTest() throws IOException {
        // Listing directories under a fixed path acts as a probe, and any IOException from the
        // broker propagates to the caller.
        if(uniformFileBroker != null){
            uniformFileBroker.list(FileType.DIRECTORY, "avaiableTest");
        }
    }

    @Override
    public List<DataObject> getChildren() throws IOException{
        List<DataObject> children = new LinkedList<DataObject>();
        List<UniformFile> uniformFiles = uniformFileBroker.listFiles(FileType.ALL);
        for(UniformFile uniformFile : uniformFiles){
            if(uniformFile.isDirectory()){
                children.add(new UflDirectoryDataObject(uniformFile));
            }
            else {
                children.add(new UflFileDataObject(uniformFile));
            }
        }

        return children;
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url) {
        return null;
    }
}
