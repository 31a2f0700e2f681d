/*
 * Data object for one directory in a UniformFile tree. It caches the file's UFL at construction
 * and answers url and name from it. getChildren lists the directory one level deep, wrapping
 * subdirectories in new UflDirectoryDataObject instances and other entries in UflFileDataObject,
 * so callers walk the tree one level per call.
 */
package org.gardavan.brackets.fs;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

public class UflDirectoryDataObject extends AbstractDataObject {

    protected UFL ufl;
    protected UniformFile directory;

    public UflDirectoryDataObject(UniformFile directory){
        Validate.notNull(directory, "directory is null!");
        this.directory = directory;
        this.ufl = directory.getUfl();
        this.type = DataObjectType.DIRECTORY;
    }

    @Override
    public String getUrl() {
        return ufl.getUfl();
    }

    @Override
    public String getName() {
        return ufl.getName();
    }

    @Override
    public DataObjectType getType() {
        return type;
    }

    /**
     * The setters in this class do nothing, so url, name and type stay as derived from the wrapped
     * UniformFile.
     */
    @Override
    public void setUrl(String url) {

    }

    @Override
    public void setName(String name) {

    }

    @Override
    public void setType(DataObjectType type) {

    }

    @Override
    public List<DataObject> getChildren() throws IOException{
        List<DataObject> children = new LinkedList<DataObject>();
        List<UniformFile> uniformFiles = directory.listFiles(FileType.ALL);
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

}
