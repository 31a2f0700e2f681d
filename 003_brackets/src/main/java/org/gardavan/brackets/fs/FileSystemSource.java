/*
 * Data source that exposes a UniformFileBroker through the ManageableUflSource operations,
 * delegating every file call to the broker field. open initializes the broker with the auth
 * settings service inherited from the parent, and close destroys it. Both are synchronized and
 * made idempotent by the opened flag. getChildren wraps the broker's top-level listing, putting
 * directories in UflDirectoryDataObject and all other entries in UflFileDataObject. The broker
 * field is not assigned in this class, so it must be set before any delegating method runs.
 */
package org.gardavan.brackets.fs;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;

public class FileSystemSource extends AbstractDataSource implements ManageableUflSource {

    /**
     * Only open and close read or change this flag; the file operations do not check it.
     */
    protected boolean opened = false;
    protected UniformFileBroker uniformFileBroker;

    public FileSystemSource(DataSourceConnectionSettings connectionSettings,
                            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    @Override
    public boolean exist(UFL ufl) throws IOException {
        return uniformFileBroker.exist(ufl);
    }

    @Override
    public boolean isDirectory(UFL ufl) throws IOException {
        return uniformFileBroker.isDirectory(ufl);
    }

    @Override
    public UniformFile createFile(UFL ufl) throws IOException {
        return uniformFileBroker.createFile(ufl);
    }

    @Override
    public UniformFile openFile(UFL ufl) throws IOException {
        return uniformFileBroker.openFile(ufl);
    }

    @Override
    public boolean deleteFile(UFL ufl) throws IOException {
        return uniformFileBroker.deleteFile(ufl);
    }

    @Override
    public List<UniformFile> listFiles(UFL ufl, FileType fileType) throws IOException {
        // Opens the given UFL itself, then lists that file's children filtered by fileType.
        UniformFile uniformFile = uniformFileBroker.openFile(ufl);
        return uniformFile.listFiles(fileType);
    }

    @Override
    public void writeFile(UFL ufl, InputStream inputStream) throws IOException {
        // The target is opened, not created, so the broker's openFile decides what happens when
        // the file does not exist yet.
        UniformFile uniformFile = uniformFileBroker.openFile(ufl);
        uniformFile.write(inputStream, false);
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
        uniformFileBroker.initialize(getAuthSettingsService());

        opened = true;
        uniformFileBroker.getUrl();
    }

    @Override
    public synchronized void close() throws IOException {
        if(!opened){
            return;
        }
        // The broker reference is kept after destroy, so a later open can initialize the same
        // broker again.
        uniformFileBroker.destroy();

        opened = false;
    }

    @Override
    public UFL buildUfl(String path) {
        return uniformFileBroker.buildUfl(path);
    }

    @Override
    public void rename(UFL original, UFL target) throws IOException {
        uniformFileBroker.rename(original, target);
    }

    @Override
    public void copy(UFL original, UFL target) throws IOException {
        uniformFileBroker.copy(original, target);
    }

    @Override
    public void move(UFL original, UFL target) throws IOException {
        uniformFileBroker.move(original, target);
    }

    @Override
    public void availableTest() throws IOException {
        if(uniformFileBroker != null){
            uniformFileBroker.list(FileType.DIRECTORY, "avaiableTest");
        }
    }

    @Override
    public List<DataObject> getChildren() throws IOException{
        // Walks only one level; deeper entries are reached through each directory object's own
        // getChildren.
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

    @Override
    public void mkDirs(UFL ufl) throws IOException {
        uniformFileBroker.mkDirs(ufl);
    }
}
