/*
 * Declares a Spring Cloud OpenFeign client whose methods each become an HTTP request to a remote
 * base URL. The JSON replies are mapped into data source or data object DTOs.
 */
package org.gardavan.brackets.remote;

import java.util.List;

import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.dto.DataObjectDto;
import org.gardavan.brackets.dto.DataSourceDto;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The base URL comes from the brackets.remote.url property, with the literal 1 as the fallback
 * when it is unset.
 */
@FeignClient(name = "bracketRemoteService", url = "${brackets.remote.url:1}")
public interface BracketRemoteService {

	@RequestMapping(value = "/dataSource/configuration", method = RequestMethod.GET)
	public DataSourceDto xmlConfiguration(
			@RequestParam(name = "name", required = true) String name);

	/**
	 * Uses POST so the category list can travel as the JSON request body, while type stays an
	 * optional query parameter.
	 */
	@RequestMapping(value = "/dataSource/configuration/list", method = RequestMethod.POST)
	public List<DataSourceDto> xmlConfigurations(
			@RequestParam(name = "type", required = false) String type,
			@RequestBody List<DataSourceCategory> dataSourceCategorys);

	/**
	 * datasourceName must always be sent, while parentUri may be left out.
	 */
	@RequestMapping(value = "/dataSource/configuration/objects", method = RequestMethod.GET)
	public List<DataObjectDto> getChildrenDataObjects(
			@RequestParam(name = "datasourceName", required = true) String datasourceName,
			@RequestParam(name = "parentUri", required = false) String parentUri);
}
