/*
 * Installs and manages data-source connector plugins. Uploaded zip packages are stored in a
 * directory, and analysisPluginDir later installs each one by reading its descriptor. Installation
 * writes auth settings, the plugin row, the logo, help documents and an i18n alias into their
 * stores, then registers the descriptor in memory. Reinstalling a plugin with the same name first
 * clears its old pools, row, help documents and logo. delete refuses while any connector source
 * still uses the plugin name as its source type. list and help read back what installation stored.
 */
package org.gardavan.brackets.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.domain.BracketDocument;
import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.domain.BracketsSourceLogo;
import org.gardavan.brackets.domain.BracketsSourcePlugin;
import org.gardavan.brackets.ds.BracketPluginDirHandler;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.DataSourceDescriptorRegister;
import org.gardavan.brackets.ds.DataSourcePackageReader;
import org.gardavan.brackets.ds.DatasourceFactoryBuilder;
import org.gardavan.brackets.ds.PluginBuilderHelper;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.pool.BracketSourcePoolService;
import org.gardavan.brackets.repository.BracketDocumentRepository;
import org.gardavan.brackets.repository.BracketSourceRepository;
import org.gardavan.brackets.repository.BracketsSourceLogoRepository;
import org.gardavan.brackets.repository.BracketsSourcePluginRepository;
import org.gardavan.brackets.utils.BracketsDataSourceI18nMessageResource;
import org.gardavan.brackets.utils.DataSourceDescriptorUtils;
import org.gardavan.brackets.vo.BracketSourceDescriptorVo;
import org.gardavan.footstone.auth.client.AuthSettingClientService;
import org.gardavan.footstone.auth.common.AccountResDescDto;
import org.gardavan.pluginx.PluginResourceDescriptor;
import org.gardavan.pluginx.PluginResourceDto;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.pluginx.util.PluginResourceHelper;
import org.gardavan.sengee.hman.op.OpHelpManual;
import org.gardavan.sengee.hman.op.OpHelpManualHelper;
import org.gardavan.srvx.dto.SrvxI18nTextDto;
import org.gardavan.srvx.service.SrvxI18nTextService;
import org.gardavan.util.xml.XmlAccessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class BracketsPluginService {

    protected static Logger logger = LoggerFactory.getLogger(BracketsPluginService.class);

    /**
     * Related-type tag shared by saveHelp, help and uninstall, so a plugin's help documents can be
     * found and cleared by owner name alone.
     */
    private static final String CONNECTOR_HELP_TYPE = "CONNECTOR_HELP";

    /**
     * upload writes files to this directory and analysisPluginDir scans it; upload creates it if
     * it is missing.
     */
    @Value("${plugin.upload.path:./config/plugin}")
    private String pluginDir;

    @Autowired
    private JarGate jarGate;

    @Autowired
    BracketSourceRepository bracketSourceRepository;

    @Autowired
    AuthSettingClientService pluginClientService;

    @Autowired
    BracketsSourcePluginRepository sourcePluginRepository;

    @Autowired
    BracketsSourceLogoRepository logoRepository;

    @Autowired
    PluginBuilderHelper pluginBuilderHelper;

    @Autowired
    DatasourceFactoryBuilder datasourceFactoryBuilder;

    @Autowired
    BracketSourcePoolService dataSourcePoolService;

    @Autowired
    BracketDocumentRepository documentRepository;

    @Autowired
    SrvxI18nTextService i18nTextService;

    /**
     * Passed to every DataSourcePackageReader as its temporary working directory.
     */
    @Value("${jarGate.tmp.path:./data/tmp}")
    private String jarGateTmpPath;

    @Transactional
    public void delete(String id) {
        // Optional.get throws NoSuchElementException for an unknown id, before anything has been
        // removed.
        BracketsSourcePlugin plugin = sourcePluginRepository.findById(id).get();
        List<BracketSource> sourceList = bracketSourceRepository
                .findAllBySourceType(plugin.getName());
        // Any source still typed with this plugin's name blocks deletion entirely, and nothing has
        // been touched yet at this point.
        if (ObjectUtils.isNotEmpty(sourceList)) {
            throw new BracketRuntimeException(
                    String.format("connector entity has been existed, can't delete plugin %s",
                            plugin.getName()));
        }
        // The in-memory descriptor is dropped first, then the auth setting, documents, logo, i18n
        // text and finally the plugin row. deleteByOwnerId clears every document owned by the
        // plugin name, not only help documents.
        DataSourceDescriptorRegister.unRegister(plugin.getName());
        pluginClientService.deleteAuthSetting(plugin.getName());
        documentRepository.deleteByOwnerId(plugin.getName());
        // The logo key is derived from the plugin name the same way as in savePortraits and
        // uninstall, so all three address the same row.
        String type = org.gardavan.brackets.utils.FileUtils.getBaseName(plugin.getName());
        logoRepository.findById(type).ifPresent(logoRepository::delete);
        i18nTextService.deleteByOwnerId(plugin.getName());
        sourcePluginRepository.deleteById(id);
    }

    /**
     * Renders the first CONNECTOR_HELP document owned by the given type as HTML, or returns an
     * empty string when there is none. The bytes are decoded with the platform default charset.
     */
    public String help(String type) {
        BracketDocument bracketDocument = documentRepository.findAllByOwnerIdAndRelatedType(type,
                CONNECTOR_HELP_TYPE).stream().findFirst().orElse(null);
        if (bracketDocument != null) {
            byte[] data = bracketDocument.getData();
            OpHelpManual manual = OpHelpManualHelper.parse(new String(data));
            return OpHelpManualHelper.toHtml(manual);
        }
        return "";
    }

    /**
     * Builds one view object per stored plugin row, using the descriptor held in the static
     * register under the plugin's name. The view's id comes from the database row and its category
     * from the descriptor.
     */
    public List<BracketSourceDescriptorVo> list() throws XmlAccessException {
        List<BracketsSourcePlugin> plugins = sourcePluginRepository.findAll();
        List<BracketSourceDescriptorVo> list = new ArrayList<>(plugins.size());
        for (BracketsSourcePlugin plugin : plugins) {
            DataSourceDescriptor dataSourceDescriptor = DataSourceDescriptorRegister
                    .getDescriptor(plugin.getName());
            BracketSourceDescriptorVo vo = DataSourceDescriptorUtils
                    .sourceDescriptor2Vo(dataSourceDescriptor);
            // The types are replaced with a same-length copy in which each entry has been passed
            // through the i18n message resource.
            String[] types = new String[vo.getTypes().length];
            for (int i = 0; i < vo.getTypes().length; i++) {
                types[i] = BracketsDataSourceI18nMessageResource.format(vo.getTypes()[i]);
            }
            vo.setTypes(types);
            vo.setId(plugin.getId());
            vo.setDataSourceCategory(dataSourceDescriptor.getDataSourceCategory());
            list.add(vo);
        }
        return list;
    }

    public void upload(MultipartFile file) throws IOException {
        // keep only the base name so the upload stays inside the plugin directory
        String fileName = FilenameUtils.getName(file.getOriginalFilename());
        // Only stores the file; nothing is installed until analysisPluginDir runs.
        File savePos = new File(pluginDir);
        if (!savePos.exists()) {
            savePos.mkdirs();
        }
        // The destination is built from the canonical directory path plus the stripped base name.
        String realPath = savePos.getCanonicalPath();
        file.transferTo(new File(realPath + "/" + fileName));
    }

    /**
     * Synchronized so two concurrent scans cannot install the same zip twice. Only top-level .zip
     * files are listed (the false flag means no recursion). Each zip is deleted after processing,
     * whether it succeeded or hit an IOException. Any other exception ends the loop and leaves
     * that zip and the remaining ones in place.
     */
    public synchronized void analysisPluginDir() throws IOException {
        Collection<File> zipFiles = FileUtils.listFiles(new File(pluginDir), new String[]{"zip"}, false);
        for (File zipFile : zipFiles) {
            // A new reader is created per zip file.
            DataSourcePackageReader datasourcePackageReader = new DataSourcePackageReader(jarGateTmpPath);
            InputStream inputStream = null;
            try {
                inputStream = Files.newInputStream(zipFile.toPath());
                DataSourceDescriptor dataSourceDescriptor = (DataSourceDescriptor) datasourcePackageReader
                        .readZipDescriptor(inputStream, new BracketPluginDirHandler(jarGate));
                // Old state is cleared before new rows are written. The factory builder and the
                // register are updated last, so the descriptor only becomes usable in memory after
                // its rows are saved.
                uninstall(dataSourceDescriptor.getName());
                saveAuthSet(dataSourceDescriptor);
                savePlugin(dataSourceDescriptor);
                savePortraits(dataSourceDescriptor);
                saveHelp(dataSourceDescriptor);
                saveI18n(dataSourceDescriptor);
                datasourceFactoryBuilder.addDataSourceDescriptor(dataSourceDescriptor.getName(),
                        dataSourceDescriptor);
                DataSourceDescriptorRegister.register(dataSourceDescriptor);
            } catch (IOException e) {
                // On read or parse failure the package is discarded rather than retried on the
                // next scan.
                zipFile.delete();
            } finally {
                // IOUtils.close tolerates the null stream left when opening the file failed.
                IOUtils.close(inputStream);
            }
            zipFile.delete();
        }
    }


    /**
     * Removes a plugin's runtime and stored state ahead of reinstalling it. Auth settings and i18n
     * text are left alone because saveAuthSet and saveI18n synchronize or update them afterwards.
     */
    private void uninstall(String name) {

        //卸载Descriptor之前把sourceFactory有关的链接池等相关的资源都关闭了。
        List<BracketSource> sourceList = bracketSourceRepository
                .findAllBySourceType(name);
        for (BracketSource source : sourceList) {
            // Pools are closed per source name, for every source whose type matches the plugin
            // name.
            dataSourcePoolService.close(source.getName());
        }
        pluginBuilderHelper.uninstall(name);
        //删除之前如果有已经存的文件也删除
        BracketsSourcePlugin plugin = sourcePluginRepository.findByName(name);
        if (plugin != null) {
            sourcePluginRepository.delete(plugin);
        }
        documentRepository.deleteAll(documentRepository.findAllByOwnerIdAndRelatedType(name, CONNECTOR_HELP_TYPE));

        String type = org.gardavan.brackets.utils.FileUtils.getBaseName(name);
        // Deletes only when a logo row exists under the derived key.
        if (logoRepository.findById(type).isPresent()) {
            logoRepository.deleteById(type);
        }
    }


    /**
     * Sends one auth setting per plugin resource descriptor, each carrying the package's
     * dependencies and portrait. A resource whose XML conversion fails is logged and skipped, and
     * the rest still sync. Nothing is sent when the package declares no resources.
     */
    private void saveAuthSet(DataSourceDescriptor dataSourceDescriptor) {
        if (ObjectUtils.isNotEmpty(dataSourceDescriptor.getPluginResourceDescriptors())) {
            List<PluginResourceDescriptor> pluginResourceDescriptors =
                    dataSourceDescriptor.getPluginResourceDescriptors();

            for (PluginResourceDescriptor pluginResourceDescriptor : pluginResourceDescriptors) {
                try {

                    PluginResourceDto pluginResourceDto = PluginResourceHelper
                            .toPluginResourceDto(pluginResourceDescriptor);

                    AccountResDescDto accountResDescDto = new AccountResDescDto(pluginResourceDto);

                    accountResDescDto.setDependencies(dataSourceDescriptor.getDependencies());
                    accountResDescDto.setPortrait(dataSourceDescriptor.getPortrait());

                    pluginClientService.synchronizeAuthSetting(accountResDescDto);
                } catch (XmlAccessException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    private void savePlugin(DataSourceDescriptor dataSourceDescriptor) {
        // Because uninstall has already removed any row with this name, a new entity is normally
        // created here. The lookup still turns a leftover row into an update instead of a
        // duplicate.
        BracketsSourcePlugin plugin = sourcePluginRepository
                .findByName(dataSourceDescriptor.getName());
        if (plugin == null) {
            plugin = new BracketsSourcePlugin();
        }

        plugin.setName(dataSourceDescriptor.getName());
        plugin.setDataObjectType(dataSourceDescriptor.getDataObjectType());
        // Arrays are stored as comma-joined strings; types {"a","b"} become "a,b".
        plugin.setTypes(StringUtils.join(dataSourceDescriptor.getTypes(), ","));
        plugin.setAlias(dataSourceDescriptor.getAlias());
        plugin.setVersion(dataSourceDescriptor.getVersion());
        plugin.setFactoryClass(dataSourceDescriptor.getFactoryClass());
        // The descriptor's portrait is stored as the plugin's big portrait and is also used as the
        // logo in savePortraits.
        plugin.setBigPortrait(dataSourceDescriptor.getPortrait());
        plugin.setMainArchive(dataSourceDescriptor.getMainArchive());
        plugin.setXmlConfiguration(dataSourceDescriptor.getXmlConfiguration());
        plugin.setProvider(dataSourceDescriptor.getProvider());
        plugin.setCategory(dataSourceDescriptor.getDataSourceCategory());
        plugin.setDependencies(StringUtils.join(dataSourceDescriptor.getDependencies(), ","));
        sourcePluginRepository.saveAndFlush(plugin);
    }

    /**
     * Upserts the logo row keyed by the same derived type id used in delete and uninstall.
     */
    private void savePortraits(DataSourceDescriptor dataSourceDescriptor) {
        String type = org.gardavan.brackets.utils.FileUtils.getBaseName(dataSourceDescriptor.getName());
        Optional<BracketsSourceLogo> optional = logoRepository.findById(type);
        BracketsSourceLogo bracketsSourceLogo;
        if (optional.isPresent()) {
            bracketsSourceLogo = optional.get();
        } else {
            bracketsSourceLogo = new BracketsSourceLogo();
            bracketsSourceLogo.setId(type);
        }
        bracketsSourceLogo.setLogo(dataSourceDescriptor.getPortrait());
        logoRepository.saveAndFlush(bracketsSourceLogo);
    }

    /**
     * Stores one CONNECTOR_HELP document per help entry, with the map key as the document name.
     * Duplicates from an earlier install do not pile up because uninstall cleared them first.
     */
    private void saveHelp(DataSourceDescriptor dataSourceDescriptor) {
        Map<String, byte[]> helps = dataSourceDescriptor.getHelps();
        for (Map.Entry<String, byte[]> help : helps.entrySet()) {
            BracketDocument bracketDocument = new BracketDocument();
            bracketDocument.setName(help.getKey());
            bracketDocument.setOwnerId(dataSourceDescriptor.getName());
            bracketDocument.setRelatedType(CONNECTOR_HELP_TYPE);
            bracketDocument.setData(help.getValue());
            documentRepository.saveAndFlush(bracketDocument);
        }
    }

    private void saveI18n(DataSourceDescriptor dataSourceDescriptor) {
        String lang = dataSourceDescriptor.getLang();
        // A package without a language falls back to zh_CN.
        if (StringUtils.isEmpty(lang)) {
            lang = "zh_CN";
        }
        SrvxI18nTextDto srvxI18nTextDto = i18nTextService.get(lang, dataSourceDescriptor.getName());

        // Looks up the alias text by language and plugin name and creates it when absent.
        // getDataSourceCategory().name() throws NullPointerException if the descriptor has no
        // category.
        if (srvxI18nTextDto == null) {
            srvxI18nTextDto = new SrvxI18nTextDto();
            srvxI18nTextDto.setOwnerId(dataSourceDescriptor.getName());
            srvxI18nTextDto.setText(dataSourceDescriptor.getAlias());
            srvxI18nTextDto.setLang(lang);
            srvxI18nTextDto.setOwnerType(dataSourceDescriptor.getDataSourceCategory().name());
            i18nTextService.create(srvxI18nTextDto);
        } else {
            // The update path sends a newly built DTO with the same four fields instead of
            // modifying the fetched one.
            srvxI18nTextDto = new SrvxI18nTextDto();
            srvxI18nTextDto.setOwnerId(dataSourceDescriptor.getName());
            srvxI18nTextDto.setText(dataSourceDescriptor.getAlias());
            srvxI18nTextDto.setLang(lang);
            srvxI18nTextDto.setOwnerType(dataSourceDescriptor.getDataSourceCategory().name());
            i18nTextService.update(srvxI18nTextDto);
        }
    }
}
