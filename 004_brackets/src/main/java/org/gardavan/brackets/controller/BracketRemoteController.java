/*
 * Serves calls under /dataSource that read stored data source records through JPA repositories and
 * return them as DTOs. xmlConfiguration resolves one source by name, falling back to treating the
 * value as an id, and builds its parameter XML. For FILESYSTEM sources, that XML is enriched with
 * stored property files and the base directory. list filters sources by comma-separated type
 * prefixes and by categories through a JPA Specification. getChildrenDataObjects opens a live
 * source through the manager that matches its category, lists the children of the root or of a
 * nested uri, and closes the source in a finally block; refresh passes straight through to the
 * database source manager.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.domain.BracketSourceConfig;
import org.gardavan.brackets.domain.FsBracketSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.DataSourceDescriptorRegister;
import org.gardavan.brackets.dto.DataObjectDto;
import org.gardavan.brackets.dto.DataSourceDto;
import org.gardavan.brackets.repository.BracketSourceConfigRepository;
import org.gardavan.brackets.repository.BracketSourceRepository;
import org.gardavan.brackets.repository.FsBracketSourceRepository;
import org.gardavan.brackets.service.impl.DatabaseSourceManager;
import org.gardavan.brackets.service.impl.FileSystemSourceManager;
import org.gardavan.brackets.util.ConfigurationUtils;
import org.gardavan.brackets.util.FSConfigurationUtils;
import org.gardavan.brackets.utils.ParamUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.common.RefreshDto;
import org.gardavan.util.xml.XmlAccessException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 远程调用
 *
 */
@RequestMapping("/dataSource")
@RestController
@ApiSupport(order = 6)
public class BracketRemoteController {

    @Autowired
    BracketSourceRepository repository;

    @Autowired
    BracketSourceConfigRepository bracketSourceConfigRepository;

    /**
     * Supplies the base directory of FILESYSTEM sources, looked up by the same id as the
     * BracketSource record.
     */
    @Autowired
    FsBracketSourceRepository fsBracketSourceRepository;

    /**
     * Opens every non-FILESYSTEM source for browsing and also serves the refresh endpoint.
     */
    @Autowired
    DatabaseSourceManager databaseSourceManager;

    /**
     * Opens FILESYSTEM sources for browsing.
     */
    @Autowired
    FileSystemSourceManager fileSystemSourceManager;

    @GetMapping("/configuration")
    public DataSourceDto xmlConfiguration(@RequestParam(name = "name", required = true) String name) {
        // 首先根据名称查，查不到根据id查
        BracketSource bracketSource = repository.findByName(name);
        // findById returns an Optional, so get() throws NoSuchElementException when neither the
        // name nor the id matches a record.
        if (bracketSource == null) {
            bracketSource = repository.findById(name).get();
        }

        DataSourceDto dataSourceDto = new DataSourceDto();
        // If getXmlConfiguration throws XmlAccessException, the exception is swallowed and the DTO
        // is still returned: name, descriptorType and sourceType are set, but xmlConfiguration and
        // uri stay unset.
        try {
            dataSourceDto = new DataSourceDto();
            dataSourceDto.setName(bracketSource.getName());
            // 类型拼接
            DataSourceDescriptor dataSourceDescriptor = DataSourceDescriptorRegister.getDescriptor(bracketSource.getSourceType());
            // Descriptor types are joined with commas, so types A and B give "A,B".
            dataSourceDto.setDescriptorType(StringUtils.join(dataSourceDescriptor.getTypes(), ","));
            dataSourceDto.setSourceType(bracketSource.getSourceType());
            dataSourceDto.setXmlConfiguration(getXmlConfiguration(bracketSource));
            dataSourceDto.setUri(bracketSource.getUri());
        } catch (XmlAccessException igned) {
        }
        return dataSourceDto;
    }

    /**
     * 获取dataSourceList
     */
    @PostMapping("/configuration/list")
    public List<DataSourceDto> list(@RequestParam(name = "type", required = false) String type,
                                    @RequestBody List<DataSourceCategory> categories) {

        // A null or empty type together with an empty category list adds no predicates, so every
        // source is returned.
        Specification<BracketSource> specification = getSpecification(type, categories);

        List<BracketSource> list = repository.findAll(specification);

        List<DataSourceDto> result = new ArrayList<>();
        for (BracketSource bracketSource : list) {
            DataSourceDto dataSourceDto = new DataSourceDto();
            dataSourceDto.setName(bracketSource.getName());
            // 类型拼接
            DataSourceDescriptor dataSourceDescriptor = DataSourceDescriptorRegister.getDescriptor(bracketSource
                .getSourceType());
            // descriptorType stays unset when the descriptor has no types array; alias and
            // sourceCategory are copied here but not by xmlConfiguration.
            if (dataSourceDescriptor.getTypes() != null) {
                dataSourceDto.setDescriptorType(StringUtils.join(dataSourceDescriptor.getTypes(), ","));
            }
            dataSourceDto.setSourceCategory(bracketSource.getSourceCategory());
            dataSourceDto.setSourceType(bracketSource.getSourceType());
            dataSourceDto.setUri(bracketSource.getUri());
            dataSourceDto.setAlias(bracketSource.getAlias());

            result.add(dataSourceDto);
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private Specification<BracketSource> getSpecification(String type, List<DataSourceCategory> categories) {
        // The intersection cast makes the lambda Serializable as well as a Specification.
        Specification<BracketSource> specification = (Specification<BracketSource> & Serializable) (root, criteriaQuery, criteriaBuilder) -> {

            List<Predicate> predicates = new ArrayList();
            if (StringUtils.isNotEmpty(type)) {
                // Each comma-separated entry becomes a case-insensitive prefix match on
                // sourceType, and the entries are ORed; type "mysql,Ora" matches sourceType values
                // that start with mysql or ora in any case.
                String[] types = type.split(",");
                Predicate[] sourceTypePredicate = new Predicate[types.length];
                for (int i = 0; i < types.length; i++) {
                    sourceTypePredicate[i] =
                        criteriaBuilder.like(criteriaBuilder.lower(root.get("sourceType")),
                            types[i].toLowerCase() + "%");
                }
                predicates.add(criteriaBuilder.or(sourceTypePredicate));
            }

            if (ObjectUtils.isNotEmpty(categories)) {
                // Categories restrict sourceCategory through an IN clause, combined with the type
                // filter by AND.
                predicates.add(root.get("sourceCategory").in(categories));
            }

            Predicate[] pres = new Predicate[predicates.size()];

            for (int i = 0; i < predicates.size(); i++) {
                pres[i] = predicates.get(i);
            }

            // With no predicates, and() over an empty array yields a conjunction that is always
            // true, so the query runs unfiltered.
            return criteriaBuilder.and(pres);
        };
        return specification;
    }

    @RequestMapping(value = "/configuration/objects", method = RequestMethod.GET)
    public List<DataObjectDto> getChildrenDataObjects(
        @RequestParam(name = "datasourceName", required = true) String datasourceName,
        @RequestParam(name = "parentUri", required = false) String parentUri) throws IOException {

        // The source is looked up by name only, without the id fallback that xmlConfiguration
        // uses.
        BracketSource bracketSource = repository.findByName(datasourceName);

        List<DataObjectDto> list = new ArrayList<>();
        // FILESYSTEM sources are opened by the file system manager, and every other category goes
        // to the database manager.
        DataSource source = (bracketSource.getSourceCategory() == DataSourceCategory.FILESYSTEM
            ? fileSystemSourceManager : databaseSourceManager).openSource(bracketSource);
        try {
            List<DataObject> childObjects;
            // With no parentUri, the top-level children are listed; otherwise the whole tree is
            // searched for the object whose url equals parentUri, and its children are listed.
            if (StringUtils.isEmpty(parentUri)) {
                childObjects = source.getChildren();
            } else {
                DataObject parentObject = getDataObject(parentUri, source.getChildren());
                childObjects = parentObject.getChildren();
            }
            for (DataObject dataObject : childObjects) {
                DataObjectDto dto = new DataObjectDto();
                dto.setName(dataObject.getName());
                dto.setUrl(dataObject.getUrl());
                dto.setType(dataObject.getType());
                list.add(dto);
            }
        } finally {
            // Closes the opened source even when listing the children throws.
            source.close();
        }
        return list;
    }

    /**
     * Searches depth-first for an exact url match. A child's descendants are searched only while
     * nothing has matched yet, but a later sibling whose own url matches still replaces an earlier
     * match. Returns null when nothing matches.
     */
    private DataObject getDataObject(String url, List<DataObject> children) throws IOException {
        DataObject object = null;
        for (DataObject dataObject : children) {
            if (dataObject.getUrl().equals(url)) {
                object = dataObject;
            }
            if (object == null && dataObject.getChildren() != null && dataObject.getChildren().size() > 0) {
                object = getDataObject(url, dataObject.getChildren());
            }
        }
        return object;
    }


    private String getXmlConfiguration(BracketSource bracketSource) throws XmlAccessException {
        // The stored XML is parsed into a parameter group, which non-FILESYSTEM sources return
        // re-serialized with no other changes.
        GroupParameter groupParameter = ParamUtils.xmlToGroupParameter(bracketSource.getXmlConfiguration());

        if (bracketSource.getSourceCategory() == DataSourceCategory.FILESYSTEM) {
            List<BracketSourceConfig> configList = bracketSourceConfigRepository.findAllByOwnerId(bracketSource.getId());
            // Config rows owned by this source become a map from name to bytes; when names repeat,
            // the last row read wins.
            Map<String, byte[]> propFiles = new HashMap<>();
            for (BracketSourceConfig bracketSourceConfig : configList) {
                propFiles.put(bracketSourceConfig.getName(), bracketSourceConfig.getData());
            }
            ConfigurationUtils.assemblyPropFiles(groupParameter, propFiles);
            // The base directory comes from the FsBracketSource record stored under the same id,
            // and get() throws NoSuchElementException if no such record exists.
            String basicDir = ((FsBracketSource) fsBracketSourceRepository.findById(bracketSource.getId()).get())
                .getBaseDir();
            // Rebuilds the group from the source type, name and base directory plus the assembled
            // parameters, replacing the parsed group.
            groupParameter =
                FSConfigurationUtils.toGroupParameter(bracketSource.getSourceType(), bracketSource.getName(), basicDir,
                    groupParameter.getParameters());
        }

        return ParameterUtils.toXmlString(groupParameter.getParameters());
    }

    @RequestMapping(value = "/refresh", method = RequestMethod.POST)
    public AuthSettings refresh(@RequestBody RefreshDto refreshDto) {
        // Passes the request unchanged to the database source manager and returns its
        // AuthSettings.
        return databaseSourceManager.refresh(refreshDto);
    }

}
