/*
 * Wraps four methods of the app-system source controller to keep an external gateway and the
 * authorization service in line with what the controller returns. After a create, it sends the new
 * source's id, names, URI, the caller's token and the Resource-Space header to the gateway as an
 * AppSystem entity. After a single or batch delete, it asks the gateway to drop each returned id
 * under the "brackets" client. The query advice asks the authorization client which returned
 * sources the caller may use and replies with only those, each tagged with its permitted
 * operations. Every advice runs the controller first, so a controller exception skips the
 * synchronization.
 */
package org.gardavan.brackets.aspect;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.gardavan.brackets.dto.BracketSourceDto;
import org.gardavan.footstone.auth.client.AuthxClientService;
import org.gardavan.footstone.auth.client.GatewaySynchronizeService;
import org.gardavan.footstone.auth.common.AuthxManagerResourceDto;
import org.gardavan.footstone.auth.gateway.common.EntityObject;
import org.gardavan.footstone.auth.util.AuthenticationUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class AppSystemAspect
{
    /**
     * Client name sent with every gateway and filter call made by this aspect.
     */
    public static final String CLIENT = "brackets";

    /**
     * Resource type given to the gateway on create and to the permission filter.
     */
    public static final String TYPE = "AppSystem";

    @Autowired
    AuthxClientService authxClientService;

    @Autowired
    GatewaySynchronizeService gatewaySynchronizeService;

    /**
     * 过滤器切面
     */
    @Pointcut("execution(public * org.gardavan.brackets.controller.AppSystemSourceController.query(..))")
    public void resourcesFilterPoint() {
    }

    /**
     * 创建切面
     */
    @Pointcut("execution(public * org.gardavan.brackets.controller.AppSystemSourceController.createDataSource(..))")
    public void createPoint() {
    }

    /**
     * 删除一个切面
     */
    @Pointcut("execution(public * org.gardavan.brackets.controller.AppSystemSourceController.deleteDataSource(..))")
    public void deletePoint() {
    }

    /**
     * 批量删除一个切面
     */
    @Pointcut("execution(public * org.gardavan.brackets.controller.AppSystemSourceController.batchDeleteDataSource(..))")
    public void deleteBatchPoint() {
    }

    /**
     * 创建实体切面
     */
    @Around("createPoint()")
    public Object createAspect(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // RequestContextHolder yields the request bound to the current thread; outside a servlet
        // request it is null and this line fails before the controller runs.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes();
        HttpServletRequest request = requestAttributes.getRequest();
        String token = AuthenticationUtil.getToken(request);
        String resourceSpace = request.getHeader("Resource-Space");

        // The controller method runs here; if it throws, the exception propagates and nothing is
        // sent to the gateway.
        Object object = proceedingJoinPoint.proceed();

        // The create endpoint must return a ResponseEntity whose body is a BracketSourceDto; a
        // null body fails at getId after the source was already created.
        ResponseEntity<BracketSourceDto> entity = (ResponseEntity<BracketSourceDto>) object;
        BracketSourceDto bracketSourceDto = entity.getBody();

        EntityObject entityObject = new EntityObject();
        entityObject.setId(bracketSourceDto.getId());
        entityObject.setName(bracketSourceDto.getName());
        entityObject.setAlias(bracketSourceDto.getAlias());
        entityObject.setUri(bracketSourceDto.getUri());
        entityObject.setType(TYPE);
        entityObject.setToken(token);
        entityObject.setClient(CLIENT);
        entityObject.setResourceSpace(resourceSpace);
        // If the gateway call throws, the caller gets that error even though the controller
        // already completed the create.
        gatewaySynchronizeService.createEntity(entityObject);
        return object;
    }


    /**
     * 删除实体切面
     */
    @Around("deletePoint()")
    public Object deleteAspect(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        Object object = proceedingJoinPoint.proceed();

        ResponseEntity<BracketSourceDto> entity = (ResponseEntity<BracketSourceDto>) object;
        BracketSourceDto bracketSourceDto = entity.getBody();

        EntityObject entityObject = new EntityObject();
        // The delete message carries the deleted source's id in the name field plus the client,
        // with no token or type.
        entityObject.setName(bracketSourceDto.getId());
        entityObject.setClient(CLIENT);
        gatewaySynchronizeService.deleteEntity(entityObject);
        return object;
    }

    /**
     * 批量删除实体切面
     */
    @Around("deleteBatchPoint()")
    public Object batchDeleteAspect(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        Object object = proceedingJoinPoint.proceed();
        ResponseEntity<List<BracketSourceDto>> entity = (ResponseEntity<List<BracketSourceDto>>) object;
        List<BracketSourceDto> list = entity.getBody();
        // One gateway call is made per returned item, so an empty list sends none, and a failure
        // midway leaves earlier deletions already sent.
        for(BracketSourceDto bracketSourceDto: list){
            EntityObject entityObject = new EntityObject();
            entityObject.setName(bracketSourceDto.getId());
            entityObject.setClient(CLIENT);
            gatewaySynchronizeService.deleteEntity(entityObject);
        }
        return object;
    }

    /**
     * 权限资源过滤切面
     */
    @Around("resourcesFilterPoint()")
    public Object resourcesFilterAspect(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes();
        HttpServletRequest request = requestAttributes.getRequest();
        String token = AuthenticationUtil.getToken(request);
        Object object = proceedingJoinPoint.proceed();
        // The query endpoint's ResponseEntity body is read as the full list of sources before
        // filtering.
        List<BracketSourceDto> list = (List<BracketSourceDto>)((ResponseEntity)object).getBody();
        String resourceSpace = request.getHeader("Resource-Space");
        List<BracketSourceDto> result = new ArrayList<>(list.size());
        List<AuthxManagerResourceDto> permissions = authxClientService.filter(token, resourceSpace, TYPE, CLIENT, list);
        // Sources are matched to permissions by equal URI, so the result follows the permission
        // order. For example, sources A at "/201/a" and B at "/201/b" with a single permission for
        // "/201/b" give [B] carrying that permission's operations. Two permissions with the same
        // URI add the source twice.
        for(AuthxManagerResourceDto permission: permissions){
            for(BracketSourceDto data: list){
                if(permission.getUri().equals(data.getUri())){
                    // The operations are set on the controller's own DTO objects, not on copies.
                    data.setOperations(permission.getOperations());
                    result.add(data);
                }
            }
        }
        HttpStatus status = HttpStatus.MULTI_STATUS;
        // The reply is always rebuilt with 200 OK, so the controller's own status and headers are
        // not passed on.
        return new ResponseEntity<>(result, HttpStatus.OK);
    }
}
