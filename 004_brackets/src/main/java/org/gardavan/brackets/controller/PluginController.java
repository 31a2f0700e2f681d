/*
 * Serves REST endpoints under /plugin that manage data-source plugins through
 * BracketsPluginService. Uploading stores the file and then re-analyses the plugin directory.
 * Other endpoints delete a plugin by id, list descriptor metadata, and return help text for a
 * given type. The controller holds no state of its own beyond the injected service.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.service.impl.BracketsPluginService;
import org.gardavan.brackets.vo.BracketSourceDescriptorVo;
import org.gardavan.util.xml.XmlAccessException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "数据插件管理")
@RequestMapping("/plugin")
@RestController
@ApiSupport(order = 12)
public class PluginController extends BaseController {

    @Autowired
    BracketsPluginService bracketsPluginService;



    @ApiOperation(value = "上传数据源插件",notes = "上传数据源插件")
    @PostMapping("/upload")//参数接收注解，默认前端传递的参数为file
    @ResponseStatus
    @ApiOperationSupport(order = 16)
    public ResponseEntity<Map> uploadFile(@RequestParam("file") MultipartFile file)throws IOException {
        // The client's original file name is captured up front so it can be echoed back in the
        // response.
        String name = file.getOriginalFilename();
        bracketsPluginService.upload(file);
        // The directory analysis runs after upload, so it sees the newly stored file, and an
        // IOException from either step propagates to the caller.
        bracketsPluginService.analysisPluginDir();
        // The body is a single-entry map, so uploading "csv-plugin.jar" returns
        // {"name":"csv-plugin.jar"}.
        Map<String,String> map = new HashMap<>();
        map.put("name",name);
        return ok(map);
    }

    @ApiOperation(value = "删除数据源插件",notes = "删除数据源插件")
    @DeleteMapping("/{id}")
    @ResponseStatus
    @ApiOperationSupport(order = 16)
    public ResponseEntity<Void> deletePlugin(@ApiParam(value = "id",required = true)@PathVariable String id) {
        // The path id is handed to the service unchanged.
        bracketsPluginService.delete(id);
        return v();
    }

    @ApiOperationSupport(order = 9)
    @ApiOperation(value = "获取数据源metadata", notes = "获取数据源metadata",response= String.class)
    @GetMapping("/metadata")
    public ResponseEntity<List<BracketSourceDescriptorVo>> getMetadata() throws XmlAccessException {
        // An XmlAccessException raised while the service builds the descriptor list propagates out
        // of the endpoint.
        List<BracketSourceDescriptorVo> list=bracketsPluginService.list();
        return ok(list);
    }

    @ApiOperationSupport(order = 10)
    @ApiOperation("帮助文档")
    @GetMapping("/help")
    public ResponseEntity<String> getHelp(@RequestParam(name = "type", required = true) String type) {
        // The type parameter is required, so Spring rejects requests without it, and the service's
        // string is returned as the body unchanged.
        String html=bracketsPluginService.help(type);
        return ok(html);
    }


}
