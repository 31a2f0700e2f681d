/*
 * Turns data source descriptors and data objects into the VO and DTO shapes used by callers,
 * serialising parameter groups and compox descriptors to XML strings on the way.
 * sourceDescriptor2Vo copies the descriptor's plain fields and converts each element descriptor
 * through getElementDescriptorVo. appDataObject2Dto copies a data object's fields; for data
 * service objects that have a descriptor, it overrides url and alias and attaches the element XML.
 * XmlAccessException from the serialisers is passed on to the caller.
 */
package org.gardavan.brackets.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.ElementDescriptor;
import org.gardavan.brackets.dto.AppDataObjectDto;
import org.gardavan.brackets.vo.BracketSourceDescriptorVo;
import org.gardavan.brackets.vo.ElementDescriptorVo;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.footstone.sightx.comp.CompoxDescriptor;
import org.gardavan.footstone.sightx.util.CompoxUtils;
import org.gardavan.util.xml.XmlAccessException;

public class DataSourceDescriptorUtils {

    public static BracketSourceDescriptorVo sourceDescriptor2Vo(
            DataSourceDescriptor dataSourceDescriptor)
            throws XmlAccessException {
        BracketSourceDescriptorVo vo = new BracketSourceDescriptorVo();
        vo.setName(dataSourceDescriptor.getName());
        vo.setAlias(dataSourceDescriptor.getAlias());
        vo.setDsVersion(dataSourceDescriptor.getDsVersion());
        vo.setTypes(dataSourceDescriptor.getTypes());
        vo.setDataSourceCategory(dataSourceDescriptor.getDataSourceCategory());
        vo.setDataObjectType(dataSourceDescriptor.getDataObjectType());
        Map<String, ElementDescriptor> elements = dataSourceDescriptor
                .getElementDescriptors();
        // Keys are kept as given, and a null element descriptor stays as a null value in the map.
        Map<String, ElementDescriptorVo> elementDescriptors = new HashMap<>(8);
        for (Map.Entry<String, ElementDescriptor> element : elements
                .entrySet()) {
            elementDescriptors.put(element.getKey(),
                    getElementDescriptorVo(element.getValue()));
        }
        vo.setElementDescriptors(elementDescriptors);
        return vo;
    }

    private static ElementDescriptorVo getElementDescriptorVo(
            ElementDescriptor elementDescriptor) throws XmlAccessException {
        // Null maps to null rather than to an empty element.
        if (elementDescriptor == null) {
            return null;
        }
        ElementDescriptorVo element = new ElementDescriptorVo();
        // Parameters and compoxes are serialised only when present; otherwise their fields stay
        // unset.
        if (elementDescriptor.getParameters() != null) {
            element.setParameters(ParameterUtils
                    .toXmlString(elementDescriptor.getParameters().getParameters()));
        }
        // An empty compox list is treated the same as null.
        if (elementDescriptor.getCompoxDescriptors() != null
                && !elementDescriptor.getCompoxDescriptors().isEmpty()) {
            element.setCompoxes(CompoxUtils
                    .list2XmlString(elementDescriptor.getCompoxDescriptors()));
        }
        return element;
    }

    public static AppDataObjectDto appDataObject2Dto(
            DataObject dataObject) throws XmlAccessException {
        AppDataObjectDto dataObjectDto = new AppDataObjectDto();
        dataObjectDto.setName(dataObject.getName());
        dataObjectDto.setUrl(dataObject.getUrl());
        dataObjectDto.setType(dataObject.getType());
        // The alias starts as the name and is replaced below only by a non-empty descriptor alias.
        dataObjectDto.setAlias(dataObject.getName());
        // Only IOException is caught here; any other exception from getDataSize still reaches the
        // caller.
        try {
            dataObjectDto.setTotalSize(dataObject.getDataSize());
        } catch (IOException e) {
            // the size is optional, leave it unset
        }

        // For data service objects the descriptor takes precedence: its url replaces the object's
        // url, and its source link, huge-children flag and element XML are added.
        if (dataObject instanceof AbstractDataServiceObject) {
            AbstractDataServiceObject obj = (AbstractDataServiceObject) dataObject;
            if (obj.getDataServiceDescriptor() != null) {
                dataObjectDto.setUrl(obj.getDataServiceDescriptor().getUrl());
                dataObjectDto.setSourceLink(obj.getDataServiceDescriptor().getSourceLink());
                String alias = obj.getDataServiceDescriptor().getAlias();
                dataObjectDto.setHugeAmountOfChildren(obj.getDataServiceDescriptor().isHugeAmountOfChildren());
                // isNotEmpty is false for null and for "", and in both cases the name-based alias
                // set above stays.
                if (StringUtils.isNotEmpty(alias)) {
                    dataObjectDto.setAlias(alias);
                }
                // The element is built the same way as in getElementDescriptorVo, but from the
                // service descriptor's parameters and compoxes. It is attached even when both are
                // absent.
                ElementDescriptorVo element = new ElementDescriptorVo();
                GroupParameter parameter = obj.getDataServiceDescriptor().getParameters();
                if (parameter != null) {
                    element.setParameters(ParameterUtils.toXmlString(parameter.getParameters()));
                }
                List<CompoxDescriptor> compoxes = obj.getDataServiceDescriptor().getCompoxDescriptors();
                if (compoxes != null && !compoxes.isEmpty()) {
                    element.setCompoxes(CompoxUtils.list2XmlString(compoxes));
                }
                dataObjectDto.setElementDescriptor(element);
            }
        }
        return dataObjectDto;
    }


}
