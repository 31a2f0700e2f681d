/*
 * Declares an OpenFeign client for one remote path, /sync/resourceSpace, which it calls with POST
 * or DELETE. Both calls send id and name as required query parameters and a free-form property map
 * as the JSON body, and both read back a list of EntityObject.
 */
package org.gardavan.brackets.remote;

import java.util.List;
import java.util.Map;

import org.gardavan.footstone.auth.gateway.common.EntityObject;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Unlike the sibling clients, the fallback base URL here is a slash rather than 1.
 */
@FeignClient(name = "resourceSpaceSyncService", url = "${brackets.remote.url:/}")
public interface ResourceSpaceSyncService {
	
	@RequestMapping(value = "/sync/resourceSpace", method = RequestMethod.POST)
	public List<EntityObject> onCreateResourceSpace(
			@RequestParam(name = "id", required = true) String id,
			@RequestParam(name = "name", required = true) String name,
			@RequestBody Map<String, Object> properties
			);

		@RequestMapping(value = "/sync/resourceSpace", method = RequestMethod.DELETE)
		public List<EntityObject> onDeleteResourceSpace(
				@RequestParam(name = "id", required = true) String id,
				@RequestParam(name = "name", required = true) String name,
				@RequestBody Map<String, Object> properties
				);
	}
