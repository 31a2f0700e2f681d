/*
 * Around-advice on four SteamServiceSourceController endpoints that keeps a gateway's entity
 * records in step with stream-service sources and trims listings to what the caller may access.
 * Create and delete advice call the controller first and synchronize with
 * GatewaySynchronizeService only after it returns normally. Create and list read the token and the
 * Resource-Space header from the thread-bound servlet request. The list advice sends the
 * controller's DTOs to AuthxClientService.filter, attaches permitted operations by matching uri,
 * and returns only the matches.
 */
package org.gardavan.brackets.aspect;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.gardavan.brackets.constant.BracketsConstant;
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

/**
 * Entities from this aspect carry the SteamService type, which separates them from file-system
 * entities that share the same client.
 */
@Aspect
@Component
public class SteamServiceAspect {

    /**
     * 客户端定义
     */
    public static final String CLIENT = BracketsConstant.CLIENT;

    /**
     * 类型定义
     */
    public static final String TYPE = "SteamService";

    /**
     * Used only by the list advice, for permission filtering.
     */
    @Autowired
    AuthxClientService authxClientService;

    /**
     * Used by the create and both delete advices to mirror changes to the gateway.
     */
    @Autowired
    GatewaySynchronizeService gatewaySynchronizeService;



    /**
     * Matches the controller's public query method with any arguments.
     */
    @Pointcut("execution(public * org.gardavan.brackets.controller.SteamServiceSourceController.query(..))")
    public void listPoint() {

    }

    //创建
    @Pointcut("execution(public * org.gardavan.brackets.controller.SteamServiceSourceController.createDataSource(..))")
    public void createPoint(){}

    /**
     * Matches single deletion; the advice expects one DTO back.
     */
    @Pointcut("execution(public * org.gardavan.brackets.controller.SteamServiceSourceController.deleteDataSource(..))")
    public void deletePoint() {

    }

    /**
     * Matches batch deletion; the advice expects a list of DTOs back.
     */
    @Pointcut("execution(public * org.gardavan.brackets.controller.SteamServiceSourceController.batchDeleteDataSource(..))")
    public void deleteBatchPoint() {

    }
    /**
     * 创建
     */
    @Around("createPoint()")
    public Object createAspect(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {

        //获取请求相关信息
        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
        // Requires an active servlet request on this thread; the token is taken before the
        // controller runs.
        String token = AuthenticationUtil.getToken(request);
        // Null when the header is absent, and passed on as is.
        String resourceSpace = request.getHeader("Resource-Space");

        //放行
        Object object = proceedingJoinPoint.proceed();
        // The created source must come back as a single BracketSourceDto body; a null body fails
        // on getId below.
        ResponseEntity<BracketSourceDto> objectResponseEntity = (ResponseEntity<BracketSourceDto>)object;
        BracketSourceDto bracketSourceDto = objectResponseEntity.getBody();

        //数据同步
        EntityObject entityObject = new EntityObject();
        entityObject.setId(bracketSourceDto.getId());
        entityObject.setName(bracketSourceDto.getName());
        entityObject.setAlias(bracketSourceDto.getAlias());
        entityObject.setUri(bracketSourceDto.getUri());
        entityObject.setType(TYPE);
        entityObject.setToken(token);
        entityObject.setClient(CLIENT);
        entityObject.setResourceSpace(resourceSpace);
        // Reached only after the controller succeeded; a gateway failure surfaces to the caller
        // although the source is already created.
        gatewaySynchronizeService.createEntity(entityObject);
        return object;
    }

    /**
     * 删除
     */
    @Around("deletePoint()")
    public Object deleteAspect(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {

        //放行
        Object object = proceedingJoinPoint.proceed();
        ResponseEntity<BracketSourceDto> objectResponseEntity = (ResponseEntity<BracketSourceDto>)object;
        BracketSourceDto bracketSourceDto = objectResponseEntity.getBody();

        //数据同步
        EntityObject entityObject = new EntityObject();
        // Only the source id, stored in the name field, and the client identify the entity to
        // delete.
        entityObject.setName(bracketSourceDto.getId());
        entityObject.setClient(CLIENT);
        gatewaySynchronizeService.deleteEntity(entityObject);
        return object;
    }

    /**
     * 批量删除
     *
     */
    @Around("deleteBatchPoint()")
    public Object batchDeleteAspect(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {

        //放行
        Object object = proceedingJoinPoint.proceed();
        ResponseEntity<List<BracketSourceDto>> objectResponseEntity = (ResponseEntity<List<BracketSourceDto>>)object;
        List<BracketSourceDto> bracketSourceDtoList = objectResponseEntity.getBody();

        //数据同步
        for (BracketSourceDto bracketSourceDto : bracketSourceDtoList) {
            // One deletion per returned DTO; an empty list sends nothing.
            EntityObject entityObject = new EntityObject();
            entityObject.setName(bracketSourceDto.getId());
            entityObject.setClient(CLIENT);
            gatewaySynchronizeService.deleteEntity(entityObject);
        }
        return object;
    }

    /**
     * 列表切面
     *
     */
    @Around("listPoint()")
    public Object resourcesFilterAspect(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {

        //获取请求相关信息
        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
        String token = AuthenticationUtil.getToken(request);

        //放行
        Object object = proceedingJoinPoint.proceed();
        ResponseEntity<List<BracketSourceDto>> objectResponseEntity = (ResponseEntity<List<BracketSourceDto>>)object;
        List<BracketSourceDto> bracketSourceDtoList = objectResponseEntity.getBody();

        String resourceSpace = request.getHeader("Resource-Space");

        // Capacity is the size of the unfiltered list.
        List<BracketSourceDto> resultList = new ArrayList<>(bracketSourceDtoList.size());
        // AuthMagic RBAC 权限过滤
        List<AuthxManagerResourceDto> authxResourceDtos = authxClientService.filter(token, resourceSpace, TYPE, CLIENT, bracketSourceDtoList);

        // 描写字段 operation信息
        for (AuthxManagerResourceDto authxResourceDto : authxResourceDtos) {
            // Each permitted resource scans all DTOs by uri. Example: DTOs X(/x) and Y(/y) with
            // permitted [/y, /x] yield [Y, X] in filter order.
            for (BracketSourceDto bracketSourceDto : bracketSourceDtoList) {
                if (authxResourceDto.getUri().equals(bracketSourceDto.getUri())) {
                    // Mutates the DTO returned by the controller.
                    bracketSourceDto.setOperations(authxResourceDto.getOperations());
                    resultList.add(bracketSourceDto);
                }
            }
        }
        HttpStatus httpStatus = HttpStatus.MULTI_STATUS;
        // Always answers 200 OK with a new response and discards the controller's headers.
        return new ResponseEntity<>(resultList, HttpStatus.OK);
    }

}
