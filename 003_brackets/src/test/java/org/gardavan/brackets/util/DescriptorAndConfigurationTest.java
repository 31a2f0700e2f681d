package org.gardavan.brackets.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataObjectDescriptorFormatter;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.ElementDescriptor;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.util.xml.DefaultDocumentFormater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DescriptorAndConfigurationTest {
    static final String SOURCE_CONFIGURATION = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\">"
            + "<group name=\"connectionSettings\">"
            + "<parameter name=\"url\" value=\"jdbc:mysql://%s:%p/%d\"/>"
            + "<parameter name=\"address\" value=\"localhost\"/><parameter name=\"port\" value=\"3306\"/>"
            + "<parameter name=\"dbName\" value=\"test\"/><parameter name=\"accountName\" value=\"root\"/>"
            + "<parameter name=\"password\" value=\"\"/>"
            + "<table name=\"props\"><head horizontal=\"false\"><parameter name=\"key\"/><parameter name=\"value\"/></head>"
            + "<row><parameter name=\"key\" value=\"useSSL\"/><parameter name=\"value\" value=\"false\"/></row></table>"
            + "<group name=\"advanced\"><parameter name=\"connectTimeout\" value=\"5000\"/></group>"
            + "</group></group></parameters>";

    static final String DESCRIPTOR = "<bracketsourcedescriptor><name>mysql</name><alias>MySQL</alias>"
            + "<version>1.0.0</version><category>DATABASE</category><types>RDB,MYSQL</types>"
            + "<dataObjectType>STRUCTED</dataObjectType><factoryClass>org.example.Factory</factoryClass>"
            + "<mainArchive>027_mysql.jar</mainArchive><elementDescriptor name=\"ConnectionSettings\">"
            + SOURCE_CONFIGURATION + "</elementDescriptor></bracketsourcedescriptor>";

    @Test
    void descriptorIsReadAndWrittenBack(@TempDir Path dir) throws Exception {
        DataSourceDescriptor descriptor = DataSourceDescriptorUtils.loadDataSourceDescriptorFromString(DESCRIPTOR);
        String file = new File(dir.toFile(), "plugin.xml").getPath();
        DataSourceDescriptorUtils.storeDataSourceDescriptor(descriptor, file);
        DataSourceDescriptor again = DataSourceDescriptorUtils.loadDataSourceDescriptor(file);

        for (DataSourceDescriptor d : new DataSourceDescriptor[] { descriptor, again }) {
            assertEquals("mysql", d.getName());
            assertEquals("MySQL", d.getAlias());
            assertEquals(DataSourceCategory.DATABASE, d.getDataSourceCategory());
            assertEquals(DataObjectType.STRUCTED, d.getDataObjectType());
            assertArrayEquals(new String[] { "RDB", "MYSQL" }, d.getTypes());
            assertEquals("org.example.Factory", d.getFactoryClass());
            assertEquals("027_mysql.jar", d.getMainArchive());
            ElementDescriptor element = d.getElementDescriptors().get("ConnectionSettings");
            GroupParameter general = element.getParameters().getParameter("general");
            assertEquals("sightx-tab", general.getCtrlProperty(ConfigurationUtils.CTRL_PARAM_COMPOX));
        }
        assertEquals(DataSourceDescriptorUtils.storeDataSourceDescriptorToString(descriptor),
                DataSourceDescriptorUtils.storeDataSourceDescriptorToString(again));
    }

    @Test
    void sourceConfigurationIsReadAsConnectionSettings() throws Exception {
        GroupParameter configuration = new GroupParameter();
        configuration.getParameters().addAll(ParameterUtils.fromXmlString(SOURCE_CONFIGURATION));
        GroupParameter connection = ConfigurationUtils.stripOffTabParameter(configuration)
                .getParameter(ConnectionSettingsUtils.PARAM_CONNECTION_SETTINGS);

        BracketDBConnectionSettings settings = DBConfigurationUtils.readConnectionSettings("mysql", connection, null);
        assertEquals("jdbc:mysql://%s:%p/%d", settings.getUrl());
        assertEquals("localhost", settings.getAddress());
        assertEquals(3306, settings.getPort());
        assertEquals("test", settings.getDbName());
        assertEquals("root", settings.getAccountName());
        assertEquals("", settings.getPassword());
        Properties props = settings.getProps();
        assertEquals("false", props.getProperty("useSSL"));
        assertEquals("5000", props.getProperty("connectTimeout"));
        assertNull(settings.getDriver());

        // written and read back through the XML form
        GroupParameter written = DBConfigurationUtils.writeConnectionSettings(null, settings, null);
        GroupParameter read = new GroupParameter();
        read.getParameters().addAll(ParameterUtils.fromXmlString(ParameterUtils.toXmlString(written.getParameters())));
        BracketDBConnectionSettings again = DBConfigurationUtils.readConnectionSettings(
                read.getParameter(ConnectionSettingsUtils.PARAM_CONNECTION_SETTINGS), null);
        assertEquals("mysql", again.getDbType());
        assertEquals(settings.getUrl(), again.getUrl());
        assertEquals(3306, again.getPort());
        assertEquals(props, again.getProps());

        connection.removeParameter(DBConfigurationUtils.DBCS_CONN_URL);
        assertThrows(IllegalArgumentException.class,
                () -> DBConfigurationUtils.readConnectionSettings("mysql", connection, null));
    }

    @Test
    void urlTemplateTakesTheAccount() {
        assertEquals("mongodb://root:secret@localhost:27017/test", DBConfigurationUtils.makeUrl(
                "mongodb://%u:%pa@%s:%p/%d", "localhost", 27017, "test", "root", "secret"));
    }

    @Test
    void dataObjectColumnsAreWrittenAsJsonAndReadBack() throws Exception {
        BracketColumnSetMetadata columns = new BracketColumnSetMetadata("pulses");
        BracketColumnMetadata id = new BracketColumnMetadata("id");
        id.setType(DataTypeUtils.STRING_ARRAY_TYPE);
        id.setNullable(false);
        id.setOriginalType("varchar");
        id.setPrecision(64);
        BracketColumnMetadata part = new BracketColumnMetadata("part");
        part.setType(DataTypeUtils.STRING_TYPE);
        id.addChildColumn(part);
        columns.getColumns().add(id);
        columns.addTag("engine", "InnoDB");
        DataObjectDescriptor descriptor = new DataObjectDescriptor("pulses");
        descriptor.setColumnSetMetadata(columns);

        DataObjectDescriptorFormatter formatter = new DataObjectDescriptorFormatter();
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        documentFormater.setFormater(formatter);
        formatter.setDataObjectDescriptor(descriptor);
        String xml = documentFormater.exportObjectToString();
        documentFormater.importObjectFromString(xml);

        // the formatter writes the columns with plain Gson and reads them back with the utility's deserializer
        BracketColumnSetMetadata read = BracketColumnSetMetadataUtils.fromString(DocumentHelper.parseText(xml)
                .getRootElement().elementText(DataObjectDescriptorFormatter.COLUMN_SET_METADATA_ELEMENT));
        BracketColumnMetadata column = read.getColumns().get(0);
        assertEquals(DataTypeUtils.STRING_ARRAY_TYPE, column.getType());
        assertEquals(false, column.isNullable());
        assertEquals("varchar", column.getOriginalType());
        assertEquals(64, column.getPrecision());
        assertEquals("part", column.getChildColumns().get(0).getName());
        assertEquals("InnoDB", read.getTag("engine"));
        assertEquals(BracketColumnSetMetadataUtils.toString(columns), BracketColumnSetMetadataUtils.toString(read));
    }
}
