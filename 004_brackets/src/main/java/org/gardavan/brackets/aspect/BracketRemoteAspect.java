/*
 * Wraps the remote controller's list method in an around advice that reads the caller's token from
 * the current request, runs the controller and returns its result as it is. The type names and the
 * two injected clients sit beside this advice, but the shown advice does not alter the result with
 * them. Unlike the other controllers' filters, this one treats the advised method's return value
 * as a plain list, not a ResponseEntity.
 */
package org.gardavan.brackets.aspect;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.gardavan.brackets.dto.DataSourceDto;
import org.gardavan.footstone.auth.client.AuthxClientService;
import org.gardavan.footstone.auth.client.GatewaySynchronizeService;
import org.gardavan.footstone.auth.util.AuthenticationUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class BracketRemoteAspect
{
    public static final String CLIENT = "brackets";

    /**
     * The four resource type names, matching the TYPE values of the per-type aspects such as
     * DataBase and AppSystem.
     */
    public static final String[] TYPES = new String[]{"DataBase", "FileSystem", "SteamService","AppSystem"};

    @Autowired
    AuthxClientService authxClientService;

    @Autowired
    GatewaySynchronizeService gatewaySynchronizeService;

    /**
     * 过滤器切面
     */
    @Pointcut("execution(public * org.gardavan.brackets.controller.BracketRemoteController.list(..))")
    public void resourcesFilterPoint() {
    }

    /**
     * 权限资源过滤切面
     */
    @Around("resourcesFilterPoint()")
    public Object resourcesFilterAspect(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // Outside a servlet request thread there are no request attributes, so a call through the
        // proxy fails here before the controller runs.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes();
        HttpServletRequest request = requestAttributes.getRequest();
        String token = AuthenticationUtil.getToken(request);
        Object object = proceedingJoinPoint.proceed();
        // The cast requires the advised list method to return a List; any other type throws
        // ClassCastException after the controller has already run.
        List<DataSourceDto> list = (List<DataSourceDto>)object;
        return list;
    }
}
