/*
 * Stores bracket sources (named data-source definitions whose settings are held as XML) and opens
 * live connections for them. create, update and detail pass the XML through passwordReEncode or
 * passwordReDecode, so the connection password is stored in one encrypted form and handed out in
 * another. openSource first gets or loads a DataSourceFactory for the source type, then asks
 * BracketSourcePoolService for a pooled source by name, and builds one from prepareSettings only
 * when none is pooled. delete, update and testConnStat close the pool entry under the source name,
 * which ties pooled connections to the stored configuration.
 */
package org.gardavan.brackets.service.impl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.domain.BracketsGroup;
import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.DataSourceDescriptorRegister;
import org.gardavan.brackets.ds.DatasourceFactoryBuilder;
import org.gardavan.brackets.ds.PluginBuilderHelper;
import org.gardavan.brackets.dto.BracketSourceDto;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.factory.DataSourceFactory;
import org.gardavan.brackets.pool.BracketSourcePoolService;
import org.gardavan.brackets.repository.BracketSourceConfigRepository;
import org.gardavan.brackets.repository.BracketSourceRepository;
import org.gardavan.brackets.repository.BracketsGroupRepository;
import org.gardavan.brackets.service.BracketSourceService;
import org.gardavan.brackets.utils.AesUtil;
import org.gardavan.brackets.utils.ParamUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.common.RefreshDto;
import org.gardavan.footstone.auth.utils.AccessTokenRefresherUtil;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.srvx.dto.SrvxI18nTextDto;
import org.gardavan.srvx.service.SrvxI18nTextService;
import org.gardavan.util.encrypt.AesSecurity;
import org.gardavan.util.xml.XmlAccessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;

import ort.datayoo.footstone.dizoo.web.DtoUtils;

public abstract class BaseBracketSourceManager implements BracketSourceService {
    protected static Logger logger = LoggerFactory.getLogger(BaseBracketSourceManager.class);
    @Autowired
    protected BracketSourceRepository bracketSourceRepository;
    @Autowired
    protected BracketSourcePoolService dataSourcePoolService;
    @Autowired
    protected BracketSourceConfigRepository bracketSourceConfigRepository;
    @Autowired
    BracketsGroupRepository groupRepository;
    @Autowired
    protected DataSourceContext dataSourceContext;
    @Autowired
    PluginBuilderHelper pluginBuilderHelper;
    @Autowired
    DatasourceFactoryBuilder datasourceFactoryBuilder;
    @Autowired
    SrvxI18nTextService i18nTextService;
    /**
     * Entity type that the public create instantiates; it is only read here, so it must be set
     * before create is called or DtoUtils.copyObject receives null.
     */
    protected Class<? extends BracketSource> clazz;
    @Autowired
    JarGate jarGate;

    @Override
    public BracketSourceDto create(String principle, BracketSourceDto bracketSourceDto) {
        return create(principle, clazz, bracketSourceDto);
    }

    /**
     * Checks by name only, across every stored source; the principal argument plays no part in the
     * lookup.
     */
    @Override
    public boolean exits(String principle, String name) {
        List<BracketSource> list = bracketSourceRepository.findAllByName(name);
        return !list.isEmpty();
    }

    @Override
    public BracketSourceDto detail(String id) {
        // Optional.get throws NoSuchElementException when no source has this id, so a missing id
        // never reaches the XML decoding.
        BracketSource bracketSource = bracketSourceRepository.findById(id).get();
        BracketSourceDto dto = DtoUtils.copyObject(BracketSourceDto.class, bracketSource);
        try {
            // The stored XML carries the password in the AesSecurity form; the dto gets it
            // rewritten into the AesUtil form, the same form create and update expect as input.
            dto.setXmlConfiguration(passwordReDecode(bracketSource.getXmlConfiguration()));
            return dto;
        } catch (XmlAccessException | GeneralSecurityException e) {
            throw new BracketRuntimeException(String.format("Datasource '%s'  Descriptor Exception !", dto.getName()));
        }
    }

    /**
     * Copies the dto into a new entity of the given type, sets the creator, converts the password
     * from the AesUtil form to the AesSecurity form, attaches the group, saves, and returns a dto
     * copied from the saved entity.
     */
    protected BracketSourceDto create(String principle, Class<? extends BracketSource> clazz, BracketSourceDto bracketSourceDto) {
        BracketSource bracketSource = DtoUtils.copyObject(clazz, bracketSourceDto);
        try {
            bracketSource.setCreator(principle);
            bracketSource.setXmlConfiguration(passwordReEncode(bracketSourceDto.getXmlConfiguration()));
        } catch (XmlAccessException | GeneralSecurityException e) {
            throw new BracketRuntimeException(e);
        }
        // A group counts only when it is present and its id is non-empty; otherwise the source is
        // saved with no group and no uri.
        if (null != bracketSourceDto.getGroup() && StringUtils.isNotEmpty(bracketSourceDto.getGroup().getId())) {
            BracketsGroup group = groupRepository.getOne(bracketSourceDto.getGroup().getId());
            bracketSource.setGroup(group);

            // The source takes the uri of its group, so the uri is fixed at creation and is not
            // read from the dto.
            String uri = group.getUri();
            bracketSource.setUri(uri);
        }

        bracketSourceRepository.saveAndFlush(bracketSource);
        return DtoUtils.copyObject(BracketSourceDto.class, bracketSource);
    }

    @Override
    public BracketSourceDto delete(String principle, String id) {
        Optional<BracketSource> optional = bracketSourceRepository.findById(id);
        if (optional.isPresent()) {
            // The dto is copied before deleteById so the caller still gets the deleted source's
            // data, including the name used to close its pool entry.
            BracketSourceDto dto = DtoUtils.copyObject(BracketSourceDto.class, optional.get());
            bracketSourceRepository.deleteById(id);
            dataSourcePoolService.close(dto.getName());
            return dto;
        }

        // A missing id is not an error: nothing is deleted or closed and null is returned.
        return null;
    }

    @Override
    public BracketSourceDto update(String principle, String id, BracketSourceDto bracketSourceDto) {
        Optional<BracketSource> optional = bracketSourceRepository.findById(id);
        if (optional.isPresent()) {
            BracketSource bracketSource = optional.get();

            bracketSource.setLastModifier(principle);
            bracketSource.setLastModifiedTime(new Date());

            bracketSource.setAlias(bracketSourceDto.getAlias());
            bracketSource.setNote(bracketSourceDto.getNote());

            try {
                bracketSource.setXmlConfiguration(passwordReEncode(bracketSourceDto.getXmlConfiguration()));
            } catch (XmlAccessException | GeneralSecurityException e) {
                throw new BracketRuntimeException(e);
            }

            // The descriptor result only decides whether a log line is written; a null descriptor
            // does not stop the update.
            DataSourceDescriptor dataSourceDescriptor = DataSourceDescriptorRegister.getDescriptor(bracketSource.getSourceType());
            if (dataSourceDescriptor == null) {
                logger.info("dataSourceDescriptor is null");
            }

            // The save comes before the pool close, so the stored configuration is already the new
            // one when the pooled entry for this name is closed.
            bracketSourceRepository.saveAndFlush(bracketSource);
            dataSourcePoolService.close(bracketSource.getName());
        }
        return bracketSourceDto;
    }

    @Override
    public List<BracketSourceDto> list(String principle, DataSourceCategory category, String lng) {
        // Newest sources come first, ordered by createdTime descending within the category.
        List<BracketSource> bracketSources =bracketSourceRepository.findAllBySourceCategory(category,Sort.by(Sort.Direction.DESC,"createdTime"));
        for (BracketSource bracketSource :bracketSources) {
            try {
                // If decoding fails, the exception is ignored and the source keeps its stored XML,
                // so one bad entry does not fail the whole list.
                bracketSource.setXmlConfiguration(passwordReDecode(bracketSource.getXmlConfiguration()));
            } catch (XmlAccessException e) {

            } catch (GeneralSecurityException e) {

            }
            // The alias is replaced by the translated text keyed by language and source type when
            // one exists; for example, two sources of the same type both show that type's
            // translated label in place of their own aliases.
            SrvxI18nTextDto i18nTextDto = i18nTextService.get(lng,bracketSource.getSourceType());
            if (i18nTextDto != null) {
                bracketSource.setAlias(i18nTextDto.getText());
            }
        }

        return DtoUtils.copyArray(BracketSourceDto.class,bracketSources);
    }

    @Override
    public void testConnStat(BracketSourceDto bracketSourceDto) throws IOException {
        // An unsaved dto can be tested: it is copied into a plain BracketSource and never written
        // to the repository.
        BracketSource bracketSource = DtoUtils.copyObject(BracketSource.class,bracketSourceDto);
        testConnStat(bracketSource);
    }

    @Override
    public BracketSourceDto testConnStat(String id) throws IOException {
        Optional<BracketSource> optional = bracketSourceRepository.findById(id);
        if(optional.isPresent()){
            testConnStat(optional.get());
            return DtoUtils.copyObject(BracketSourceDto.class,optional.get());
        }
        // The exception message shows the id, because no name is known for a source that is not
        // found.
        throw new BracketRuntimeException(String.format("Datasource '%s' does not exist !", id));
    }

    /**
     * synchronized lets only one test run at a time on this manager. Closing the pool entry first
     * means openSource cannot return an existing pooled connection and must build one from the
     * given settings. Closing it again in finally, after the test source is closed, applies both
     * on success and when availableTest throws.
     */
    protected synchronized void testConnStat(BracketSource bracketSource) throws IOException {
        DataSource dataSource = null;
        try {
            dataSourcePoolService.close(bracketSource.getName());
            dataSource = openSource(bracketSource);
            dataSource.availableTest();
        } finally {
            if(dataSource != null) {
                try {
                    dataSource.close();
                }catch (Exception e){

                }
            }
            dataSourcePoolService.close(bracketSource.getName());
        }
    }

    @Override
    public DataSource openSource(BracketSource bracketSource) {
        // Factories are cached per source type. On a miss, the type's descriptor is passed to the
        // plugin helper to load the dependencies, and the resulting factory is registered so later
        // calls for the same type skip the loading.
        DataSourceFactory factory = datasourceFactoryBuilder.getFactory(bracketSource.getSourceType());
        if (factory == null) {
            DataSourceDescriptor dataSourceDescriptor = DataSourceDescriptorRegister.getDescriptor(bracketSource.getSourceType());
            factory = pluginBuilderHelper.loadDependencies(dataSourceDescriptor);
            datasourceFactoryBuilder.addFactory(bracketSource.getSourceType(),factory);
        }
        // The pool is looked up by source name before any settings are built; the XML is parsed
        // only when no pooled source exists.
        DataSource dataSource = dataSourcePoolService.open(bracketSource.getName());
        if (dataSource == null) {
            DataSourceConnectionSettings settings = prepareSettings(bracketSource);
            dataSource = dataSourcePoolService.open(factory, settings, dataSourceContext);
        }
        return dataSource;
    }

    @Override
    public AuthSettings refresh(RefreshDto refreshDto) {
        // Token refresh is delegated entirely to a new AccessTokenRefresherUtil, which receives
        // the auth settings, refresh class, dependencies and account context from the dto,
        // together with the JarGate.
        AccessTokenRefresherUtil refresherUtil = new AccessTokenRefresherUtil();
        return refresherUtil.refresh(refreshDto.getAuthSettings(), refreshDto.getRefreshClass(), refreshDto.getDependencies(), refreshDto.getAccountContext(),jarGate);
    }

    protected DataSourceConnectionSettings prepareSettings(BracketSource bracketSource) {
        DataSourceConnectionSettings settings = new DataSourceConnectionSettings();
        settings.setDataSourceCategory(bracketSource.getSourceCategory());
        settings.setType(bracketSource.getSourceType());
        settings.setName(bracketSource.getName());
        try {
            // Only the XML parse can fail here; XmlAccessException is wrapped in the unchecked
            // BracketRuntimeException.
            GroupParameter groupParameter = ParamUtils.xmlToGroupParameter(bracketSource.getXmlConfiguration());
            settings.setGroupParameter(groupParameter);
            return settings;
        } catch (XmlAccessException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Requires the general group and its connectionSettings group to exist in the XML. When the
     * encrypt flag is true, the password is decoded with AesUtil, re-encrypted with the
     * AesSecurity default instance, and the whole parameter tree is serialized again. This happens
     * even when there is no password parameter. With no flag, or a false flag, the input string is
     * returned untouched.
     */
    protected String passwordReEncode(String xmlConfiguration) throws XmlAccessException, GeneralSecurityException {
        GroupParameter parameters = ParamUtils.xmlToGroupParameter(xmlConfiguration);
        GroupParameter general = parameters.getParameter("general");
        GroupParameter connectionSettings = general.getParameter("connectionSettings");
        Parameter parameter = connectionSettings.getParameter("encrypt");
        if (parameter != null) {
            boolean encrypt = parameter.getValueAsBoolean();
            if (encrypt) {
                parameter = connectionSettings.getParameter("password");
                if (parameter != null) {
                    String password = parameter.getValue();
                    password = AesUtil.deCode(password);
                    password = AesSecurity.defaultInstantce.encrypt(password.getBytes());
                    parameter.setValue(password);
                }
                return ParameterUtils.toXmlString(parameters.getParameters());
            }
        }
        return xmlConfiguration;
    }
  
      /**
       * Inverse of passwordReEncode: it decrypts with AesSecurity and encodes with AesUtil. Unlike
       * the encode side, it re-serializes only when a password parameter is also present;
       * otherwise the original string is returned as is.
       */
      private String passwordReDecode(String xmlConfiguration) throws XmlAccessException, GeneralSecurityException {
          GroupParameter parameters = ParamUtils.xmlToGroupParameter(xmlConfiguration);
          GroupParameter general = parameters.getParameter("general");
          GroupParameter connectionSettings = general.getParameter("connectionSettings");
          Parameter parameter = connectionSettings.getParameter("encrypt");
          if (parameter != null) {
              boolean encrypt = parameter.getValueAsBoolean();
              if (encrypt) {
                  parameter = connectionSettings.getParameter("password");
                  if (parameter != null) {
                      String password = parameter.getValue();
                      password = new String(AesSecurity.defaultInstantce.decrypt(password));
                      password = AesUtil.enCode(password);
                      parameter.setValue(password);
                      return ParameterUtils.toXmlString(parameters.getParameters());
                  }
              }
          }
        return xmlConfiguration;
    }

}
