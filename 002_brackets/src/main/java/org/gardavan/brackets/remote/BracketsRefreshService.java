/*
 * Declares an OpenFeign client that POSTs a RefreshDto as the JSON body to /dataSource/refresh and
 * maps the reply to AuthSettings. It shares the brackets.remote.url base with the other clients
 * here.
 */
package org.gardavan.brackets.remote;

import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.YoopaService;
import org.gardavan.footstone.auth.common.RefreshDto;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@FeignClient(name = "bracketsRefreshService", url = "${brackets.remote.url:1}")
public interface BracketsRefreshService extends YoopaService {

    @RequestMapping(value = "/dataSource/refresh", method = RequestMethod.POST)
    public AuthSettings refresh(@RequestBody RefreshDto entityDto);
}
