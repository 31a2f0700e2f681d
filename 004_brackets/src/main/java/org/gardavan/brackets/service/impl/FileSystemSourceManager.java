package org.gardavan.brackets.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.domain.BracketSourceConfig;
import org.gardavan.brackets.domain.FsBracketSource;
import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.DataSourceDescriptorRegister;
import org.gardavan.brackets.dto.BracketSourceDto;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.factory.DataSourceFactory;
import org.gardavan.brackets.fs.FileSystemSource;
import org.gardavan.brackets.repository.BracketSourceConfigRepository;
import org.gardavan.brackets.repository.FsBracketSourceRepository;
import org.gardavan.brackets.service.FileSystemSourceService;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.util.ConfigurationUtils;
import org.gardavan.brackets.util.FSConfigurationUtils;
import org.gardavan.brackets.utils.ParamUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.util.xml.XmlAccessException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import ort.datayoo.footstone.dizoo.web.DtoUtils;

/**
 * Every public method runs in one transaction, and rollbackFor widens rollback to checked
 * exceptions such as IOException.
 */
@Service
@Transactional(rollbackFor = {Exception.class})
public class FileSystemSourceManager extends BaseBracketSourceManager implements FileSystemSourceService {

    @Autowired
    BracketSourceConfigRepository bracketSourceConfigRepository;

    @Autowired
    protected FsBracketSourceRepository fsBracketSourceRepository;

    public FileSystemSourceManager() {
        clazz = FsBracketSource.class;
    }

    @Override
    public BracketSourceDto testConnStat(String id) throws IOException {
        // A missing id is the only case here that raises an error; the file operations below do
        // nothing, or return null, false or an empty list.
        Optional<FsBracketSource> optional = fsBracketSourceRepository.findById(id);
        if (optional.isPresent()) {
            testConnStat(optional.get());

            BracketSourceDto dto = DtoUtils.copyObject(BracketSourceDto.class, optional.get());
            return dto;
        }
        throw new BracketRuntimeException(String.format("Datasource '%s' does not exist !", id));

    }

    @Override
    protected synchronized void testConnStat(BracketSource bracketSource) throws IOException {
        DataSource dataSource = null;
        try {
            // Drops any pooled connection under this name first, so the test builds a new one from
            // the current settings instead of reusing an older working connection.
            dataSourcePoolService.close(bracketSource.getName());
            dataSource = openSource(bracketSource);
            dataSource.availableTest();
        } finally {
            if (dataSource != null) {
                // A close failure is ignored so it cannot replace an exception thrown by
                // availableTest.
                try {
                    dataSource.close();
                } catch (Exception e) {
                }
            }
            // Clears the pool entry again so the connection made only for this test is not kept
            // for later callers.
            dataSourcePoolService.close(bracketSource.getName());
        }
    }

    @Override
    public DataSource openSource(BracketSource bracketSource) {
        // Factories are loaded on first use per source type: an unknown type is resolved through
        // its descriptor's plugin dependencies and cached in the builder for later calls.
        DataSourceFactory factory = datasourceFactoryBuilder.getFactory(bracketSource.getSourceType());
        if (factory == null) {
            DataSourceDescriptor dataSourceDescriptor = DataSourceDescriptorRegister.getDescriptor(bracketSource.getSourceType());
            factory = pluginBuilderHelper.loadDependencies(dataSourceDescriptor);
            datasourceFactoryBuilder.addFactory(bracketSource.getSourceType(), factory);
        }

        // The pool is keyed by source name, so two sources sharing a name would share a
        // connection; settings are prepared only when no pooled connection exists.
        DataSource dataSource = dataSourcePoolService.open(bracketSource.getName());
        if (dataSource == null) {
            DataSourceConnectionSettings settings = prepareSettings(bracketSource);
            dataSource = dataSourcePoolService.open(factory, settings, dataSourceContext);
        }
        return dataSource;
    }

    @Override
    public void createDirectory(String datasourceId, String target) throws IOException {
        Optional<FsBracketSource> optional = fsBracketSourceRepository.findById(datasourceId);
        if (optional.isPresent()) {
            FileSystemSource dataSource = null;
            try {
                dataSource = (FileSystemSource) openSource(optional.get());
                dataSource.mkDirs(new UFL(getBrokerUrl(optional.get()) + checkPath(target)));
            } finally {
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        }
    }

    @Override
    public void testConnStat(BracketSourceDto bracketSourceDto) throws IOException {
        // Lets the connection be tested from an unsaved DTO without reading the repository.
        FsBracketSource bracketSource = (FsBracketSource) DtoUtils.copyObject(FsBracketSource.class, bracketSourceDto);
        testConnStat(bracketSource);
    }

    @Override
    protected BracketSourceDto create(String principle, Class<? extends BracketSource> clazz, BracketSourceDto bracketSourceDto) {
        // Builds the entity from the DTO, sets the creator and re-encodes the passwords in the XML
        // configuration; XML or crypto failures are wrapped in a runtime exception so the
        // transaction rolls back.
        BracketSource bracketSource = DtoUtils.copyObject(clazz, bracketSourceDto);
        try {
            bracketSource.setCreator(principle);
            bracketSource.setXmlConfiguration(super.passwordReEncode(bracketSourceDto.getXmlConfiguration()));
        } catch (XmlAccessException | GeneralSecurityException e) {
            throw new BracketRuntimeException(e);
        }
        // When the DTO names a group with a non-empty id, the new source takes that group's uri.
        if (null != bracketSourceDto.getGroup() && StringUtils.isNotEmpty(bracketSourceDto.getGroup().getId())) {
            bracketSource.setUri(groupRepository.getOne(bracketSourceDto.getGroup().getId()).getUri());
        }

        try {
            FileSystemSource dataSource = (FileSystemSource) openSource(bracketSource);
            //若是第一次则生成默认道路
            if (dataSource.buildEnviroment()) {
                //写入当前配置的道路信息
                StringBuilder sb = new StringBuilder();
                sb.append(bracketSource.getSourceType());
                sb.append("://");
                sb.append(bracketSourceDto.getName());
                sb.append(bracketSourceDto.getBaseDir());
                sb.append("fileDir.csv");
                UFL ufl = new UFL(sb.toString());
                UniformFile uniformFile = dataSource.createFile(ufl);
                String xmlConfiguration = bracketSource.getXmlConfiguration();
                // The owner of the created file is written into the general > connectionSettings >
                // fileDir parameter, and the whole group is serialized back into the entity's XML
                // configuration.
                GroupParameter parameters = ParamUtils.xmlToGroupParameter(xmlConfiguration);
                GroupParameter general = parameters.getParameter("general");
                GroupParameter connectionSettings = general.getParameter("connectionSettings");
                Parameter parameter = connectionSettings.getParameter("fileDir");
                parameter.setValue(uniformFile.getOwner());
                xmlConfiguration = ParameterUtils.toXmlString(parameters.getParameters());
                bracketSource.setXmlConfiguration(xmlConfiguration);
            }
        } catch (IOException e) {
            // IO and XML failures are only logged, so the source is still saved, without the
            // fileDir update.
            logger.error(e.getMessage(), e);
        } catch (XmlAccessException e) {
            logger.error(e.getMessage(), e);
        }

        bracketSourceRepository.saveAndFlush(bracketSource);
        return DtoUtils.copyObject(BracketSourceDto.class, bracketSource);
    }

    @Override
    public void upload(String datasourceId, MultipartFile file) throws IOException {
        BracketSourceConfig bracketSourceConfig = new BracketSourceConfig();
        bracketSourceConfig.setName(file.getOriginalFilename());
        // The extension is the text after the last dot: "a.tar.gz" gives "gz"; a name with no dot
        // gives -1 + 1 = 0, so the whole name is kept.
        String extendName = file.getOriginalFilename().substring(file.getOriginalFilename().lastIndexOf(".") + 1);
        bracketSourceConfig.setExtendName(extendName);
        bracketSourceConfig.setOwnerId(datasourceId);
        // Stores the full file content as a BracketSourceConfig owned by the data source;
        // prepareSettings later passes these bytes to the connection.
        bracketSourceConfig.setData(IOUtils.toByteArray(file.getInputStream()));
        bracketSourceConfigRepository.saveAndFlush(bracketSourceConfig);
    }

    @Override
    public BracketSourceConfig getConfig(String datasourceId) {
        // Looks up a single config by its own primary key and returns null when it is absent.
        return bracketSourceConfigRepository.findById(datasourceId).orElse(null);
    }

    @Override
    public BracketSourceConfig deleteConfig(String id) {
        // Reads the entity before deleting it so it can be returned afterwards; the result is null
        // when nothing was stored under the id.
        BracketSourceConfig bracketSourceConfig = bracketSourceConfigRepository.findById(id).orElse(null);
        bracketSourceConfigRepository.deleteById(id);
        return bracketSourceConfig;
    }

    @Override
    public List<BracketSourceConfig> list(String datasourceId) {
        return bracketSourceConfigRepository.findAllByOwnerId(datasourceId);
    }

    @Override
    public void createFile(String datasourceId, String name) throws IOException {
        Optional<FsBracketSource> optional = fsBracketSourceRepository.findById(datasourceId);
        if (optional.isPresent()) {
            FileSystemSource dataSource = null;
            try {
                UFL ufl = new UFL(getBrokerUrl(optional.get()) + checkPath(name));
                dataSource = (FileSystemSource) openSource(optional.get());
                dataSource.createFile(ufl);
            } finally {
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        }
    }

    @Override
    public InputStream openFile(String datasourceId, String name, String charset, long size) throws IOException {
        UniformFile uniformFile = null;
        Optional<FsBracketSource> optional = fsBracketSourceRepository.findById(datasourceId);
        InputStream inputStream = null;
        if (optional.isPresent()) {
            FileSystemSource dataSource = null;
            try {
                // The path comes from checkPath, so a name with a ".." segment is rejected before
                // any connection is opened.
                UFL ufl = new UFL(getBrokerUrl(optional.get()) + checkPath(name));
                dataSource = (FileSystemSource) openSource(optional.get());
                uniformFile = dataSource.openFile(ufl);
                inputStream = uniformFile.getInputStream();
            } finally {
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        }
        return inputStream;
    }

    @Override
    public boolean deleteFile(String datasourceId, String name) throws IOException {
        Optional<FsBracketSource> optional = fsBracketSourceRepository.findById(datasourceId);
        if (optional.isPresent()) {
            FileSystemSource dataSource = null;
            try {
                UFL ufl = new UFL(getBrokerUrl(optional.get()) + checkPath(name));
                dataSource = (FileSystemSource) openSource(optional.get());
                return dataSource.deleteFile(ufl);
            } finally {
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        }
        return false;
    }

    @Override
    public List<UniformFile> list(String datasourceId, String path, FileType fileType) throws IOException {
        List<UniformFile> list = new ArrayList<>();
        Optional<FsBracketSource> optional = fsBracketSourceRepository.findById(datasourceId);
        if (optional.isPresent()) {
            FileSystemSource dataSource = null;
            try {
                UFL ufl = new UFL(getBrokerUrl(optional.get()) + checkPath(path));
                dataSource = (FileSystemSource) openSource(optional.get());
                list = dataSource.listFiles(ufl, fileType);
            } finally {
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        }
        return list;
    }

    @Override
    public void upload(String datasourceId, String path, String fileName, boolean overwrite, InputStream inputStream) throws IOException, BracketException {
        Optional<FsBracketSource> optional = fsBracketSourceRepository.findById(datasourceId);
        if (optional.isPresent()) {
            FileSystemSource dataSource = null;
            try {
                dataSource = (FileSystemSource) openSource(optional.get());
                // The path and file name are joined with UFL.SOLIDUS_SEPARATOR before checkPath,
                // so a ".." in either part is refused.
                UFL ufl = new UFL(getBrokerUrl(optional.get()) + checkPath(path + UFL.SOLIDUS_SEPARATOR + fileName));
                if (overwrite) {
                    // Overwrite goes through deleteFile, which opens and closes its own
                    // connection; the new file is created and then written from the stream.
                    deleteFile(datasourceId, path + UFL.SOLIDUS_SEPARATOR + fileName);
                }
                dataSource.createFile(ufl);
                dataSource.writeFile(ufl, inputStream);
            } finally {
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        }
    }

    @Override
    public InputStream download(String datasourceId, String fileName) throws IOException {
        Optional<FsBracketSource> optional = fsBracketSourceRepository.findById(datasourceId);
        if (optional.isPresent()) {
            FileSystemSource dataSource = null;
            try {
                UFL ufl = new UFL(getBrokerUrl(optional.get()) + checkPath(fileName));
                dataSource = (FileSystemSource) openSource(optional.get());
                return dataSource.openFile(ufl).getInputStream();
            } finally {
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    @Override
    public void rename(String datasourceId, String original, String target) throws IOException {
        Optional<FsBracketSource> optional = fsBracketSourceRepository.findById(datasourceId);
        if (optional.isPresent()) {
            FileSystemSource fileSystemSource = null;
            try {
                fileSystemSource = (FileSystemSource) openSource(optional.get());

                // Both paths pass checkPath, so neither end of a rename, copy or move can contain
                // a ".." segment.
                UFL originalUfl = new UFL(getBrokerUrl(optional.get()) + checkPath(original));
                UFL targetUfl = new UFL(getBrokerUrl(optional.get()) + checkPath(target));
                fileSystemSource.rename(originalUfl, targetUfl);
            } finally {
                if (fileSystemSource != null) {
                    fileSystemSource.close();
                }
            }
        }
    }

    @Override
    public void copy(String datasourceId, String original, String target) throws IOException {
        Optional<FsBracketSource> optional = fsBracketSourceRepository.findById(datasourceId);
        if (optional.isPresent()) {
            FileSystemSource fileSystemSource = null;
            try {
                fileSystemSource = (FileSystemSource) openSource(optional.get());

                UFL originalUfl = new UFL(getBrokerUrl(optional.get()) + checkPath(original));
                UFL targetUfl = new UFL(getBrokerUrl(optional.get()) + checkPath(target));
                fileSystemSource.copy(originalUfl, targetUfl);
            } finally {
                if (fileSystemSource != null) {
                    fileSystemSource.close();
                }
            }
        }
    }

    @Override
    public void move(String datasourceId, String original, String target) throws IOException {
        Optional<FsBracketSource> optional = fsBracketSourceRepository.findById(datasourceId);
        if (optional.isPresent()) {
            FileSystemSource fileSystemSource = null;
            try {
                fileSystemSource = (FileSystemSource) openSource(optional.get());
                UFL originalUfl = new UFL(getBrokerUrl(optional.get()) + checkPath(original));
                UFL targetUfl = new UFL(getBrokerUrl(optional.get()) + checkPath(target));
                fileSystemSource.move(originalUfl, targetUfl);
            } finally {
                if (fileSystemSource != null) {
                    fileSystemSource.close();
                }
            }
        }
    }

    @Override
    protected DataSourceConnectionSettings prepareSettings(BracketSource bracketSource) {
        // Extends the inherited settings with the configuration files uploaded for this source and
        // rebuilds the parameters as a file-system group from the type, name and baseDir.
        DataSourceConnectionSettings settings = super.prepareSettings(bracketSource);
        //更新地址信息
        List<BracketSourceConfig> configList = bracketSourceConfigRepository.findAllByOwnerId(bracketSource.getId());
        // Files are keyed by name, so when two stored configs share a name the later one in the
        // list replaces the earlier one.
        Map<String, byte[]> propFiles = new HashMap<String, byte[]>();
        for (BracketSourceConfig bracketSourceConfig : configList
        ) {
            propFiles.put(bracketSourceConfig.getName(), bracketSourceConfig.getData());
        }
        GroupParameter groupParameter = settings.getGroupParameter();
        ConfigurationUtils.assemblyPropFiles(groupParameter, propFiles);

        // The cast requires an FsBracketSource; any other BracketSource subtype throws
        // ClassCastException here.
        groupParameter = FSConfigurationUtils.toGroupParameter(bracketSource.getSourceType(), bracketSource.getName(), ((FsBracketSource) bracketSource).getBaseDir(), groupParameter.getParameters());
        List<Parameterization> list = groupParameter.getParameters();
        try {
            ParameterUtils.toXmlString(list);
        } catch (XmlAccessException e) {
            logger.error(e.getMessage(), e);
        }
        // 更改连接

        settings.setGroupParameter(groupParameter);
        return settings;
    }

    /**
     * 获取服务地址
     *
     * @param fsBracketSource 文件系统数据源
     * @return 地址
     */
    private String getBrokerUrl(FsBracketSource fsBracketSource) {
        StringBuilder sb = new StringBuilder();
        sb.append(fsBracketSource.getSourceType());
        sb.append("://");
        sb.append(fsBracketSource.getName());
        return sb.toString();
    }

    // Splits on both '/' and '\' and rejects any segment equal to "..": "a/../b" and "a\..\b"
    // throw, while "a..b" or "..a" pass; null is returned unchanged.
    private String checkPath(String path) {
        if (path != null) {
            for (String segment : path.split("[/\\\\]")) {
                if ("..".equals(segment)) {
                    throw new BracketRuntimeException(String.format("Illegal path '%s' !", path));
                }
            }
        }
        return path;
    }

}
