package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.domain.BracketSourceConfig;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.DataSourceDescriptorRegister;
import org.gardavan.brackets.dto.BracketSourceDto;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.service.FileSystemSourceService;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.utils.BracketsDataSourceI18nMessageResource;
import org.gardavan.brackets.utils.DataSourceDescriptorUtils;
import org.gardavan.brackets.utils.DownloadUtils;
import org.gardavan.brackets.vo.BracketSourceDescriptorVo;
import org.gardavan.brackets.vo.FileVo;
import org.gardavan.srvx.dto.SrvxI18nTextDto;
import org.gardavan.srvx.service.SrvxI18nTextService;
import org.gardavan.util.xml.XmlAccessException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Api(tags = "文件系统模块")
@RequestMapping("/fileSource")
@RestController
@ApiSupport(order = 9)
public class FileSystemSourceController extends BaseController {

    @Autowired
    FileSystemSourceService fileSystemSourceService;

    @Autowired
    WebApplicationContext applicationContext;

    @Autowired
    SrvxI18nTextService i18nTextService;

    @GetMapping("/getParam")
    public String getParam() {
        RequestMappingHandlerMapping mapping = applicationContext.getBean(RequestMappingHandlerMapping.class);

        //获取上下文所有url
        Map<RequestMappingInfo, HandlerMethod> methodMap  = mapping.getHandlerMethods();
        List<String> urlList = new ArrayList<String>();

        for (RequestMappingInfo info : methodMap.keySet()){

            Set<RequestMethod> methods = info.getMethodsCondition().getMethods();
            String method = "";
            for (RequestMethod m : methods){
                if (StringUtils.isNotEmpty(m.name())){
                    method = m.name();
                }
            }
            String uri = "";
            assert info.getPatternsCondition() != null;
            Set<String> uriSet =info.getPatternsCondition().getPatterns();
            for (String u : uriSet){
                if (StringUtils.isNotEmpty(u)){
                    uri = u;
                }
            }
        }
        return urlList.toString();
    }

    @ApiOperation(value = "创建文件系统", response = BracketSourceDto.class)
    @PostMapping
    @ApiOperationSupport(order = 1)
    public ResponseEntity<BracketSourceDto> createDataSource(@ApiParam(value = "文件系统") @RequestBody BracketSourceDto bracketSourceDto, HttpServletRequest request) {
        return ok(fileSystemSourceService.create("", bracketSourceDto));
    }

    @ApiOperation(value = "删除文件系统")
    @DeleteMapping("/{id}")
    @ApiOperationSupport(order = 2)
    public ResponseEntity<BracketSourceDto> deleteDataSource(@ApiParam(value = "id", required = true) @PathVariable String id, HttpServletRequest request) {
        return ok(fileSystemSourceService.delete("", id));
    }

    @ApiOperation(value = "批量删除文件系统")
    @DeleteMapping("/batch")
    @ApiOperationSupport(order = 3)
    public ResponseEntity<List<BracketSourceDto>> batchDeleteDataSource(@RequestBody List<String> ids, HttpServletRequest request) {
        List<BracketSourceDto> result = new ArrayList<>(ids.size());
        for (String id : ids) {
            result.add(fileSystemSourceService.delete("", id));
        }
        return ok(result);
    }

    @ApiOperation(value = "修改文件系统")
    @PutMapping("/{id}")
    @ApiOperationSupport(order = 3)
    public ResponseEntity<BracketSourceDto> updateDataSource(@ApiParam(value = "id") @PathVariable String id, @RequestBody BracketSourceDto bracketSourceDto, HttpServletRequest request) {
        return ok(fileSystemSourceService.update("", id, bracketSourceDto));
    }

    @ApiOperation(value = "查询所有文件系统", response = List.class)
    @GetMapping("/list")
    @ApiOperationSupport(order = 4)
    public ResponseEntity<List<BracketSourceDto>> query(@ApiParam(value = "principle") @RequestHeader(required = false) String principal, HttpServletRequest request) {
        String lang = request.getHeader("I18n");
        List<BracketSourceDto> list = fileSystemSourceService.list(principal, DataSourceCategory.FILESYSTEM, lang);
        return ok(list);
    }

    @ApiOperation(value = "测试文件系统连接状态", notes = "获取文件系统连接状态", response = Boolean.class)
    @RequestMapping(value = "/status", method = RequestMethod.POST)
    @PostMapping
    @ApiOperationSupport(order = 5)
    public ResponseEntity<BracketSourceDto> getConnectionStatus(@ApiParam("文件系统实体") @RequestBody BracketSourceDto bracketSourceDto) throws IOException {
        fileSystemSourceService.testConnStat(bracketSourceDto);
        return ok(bracketSourceDto);
    }

    @ApiOperationSupport(order = 6)
    @ApiOperation(value = "通过数据源ID测试文件系统连接状态", notes = "通过数据源ID测试文件系统连接状态", response = Boolean.class)
    @PostMapping("/status/{id}")
    public ResponseEntity<BracketSourceDto> getConnectionStatusBySourceId(@ApiParam("数据源实体") @PathVariable(name = "id", required = true) String id) throws IOException {
        BracketSourceDto dto = fileSystemSourceService.testConnStat(id);
        return ok(dto);
    }

    @ApiOperation(value = "获取数据源metadata", notes = "获取数据源metadata", response = String.class)
    @GetMapping("/metadata")
    @ApiOperationSupport(order = 7)
    public ResponseEntity<List<BracketSourceDescriptorVo>> getMetadata(HttpServletRequest request) throws XmlAccessException {
        String lang = request.getHeader("I18n");
        List<String> sourceTypes = DataSourceDescriptorRegister.getSourceTypes(DataSourceCategory.FILESYSTEM);
        List<BracketSourceDescriptorVo> list = new LinkedList<>();
        for (String sourceType : sourceTypes) {
            DataSourceDescriptor dataSourceDescriptor = DataSourceDescriptorRegister.getDescriptor(sourceType);
            BracketSourceDescriptorVo vo = DataSourceDescriptorUtils.sourceDescriptor2Vo(dataSourceDescriptor);
            SrvxI18nTextDto srvxI18nTextDto = i18nTextService.get(lang, dataSourceDescriptor.getName());
            if (srvxI18nTextDto != null) {
                vo.setAlias(srvxI18nTextDto.getText());
            }
            String[] types = new String[vo.getTypes().length];
            for (int i = 0; i < vo.getTypes().length; i++) {
                types[i] = BracketsDataSourceI18nMessageResource.format(vo.getTypes()[i]);
            }
            vo.setTypes(types);
            list.add(vo);
        }
        return ok(list);
    }

    @ApiOperation(value = "上传配置文件", notes = "上传配置文件")
    @PostMapping("/config/{datasourceId}/upload")
    @ResponseStatus
    @ApiOperationSupport(order = 8)
    public ResponseEntity<Map<String,String>> upload(@ApiParam("数据源id") @PathVariable String datasourceId, @RequestParam("file") MultipartFile file) throws IOException {
        String name = file.getOriginalFilename();
        fileSystemSourceService.upload(datasourceId, file);
        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        return ok(map);
    }

    @ApiOperation(value = "查看数据源配置文件列表", notes = "上传配置文件")
    @PostMapping("/config/{datasourceId}/list")
    @ResponseStatus
    @ApiOperationSupport(order = 9)
    public ResponseEntity<List<Map<String,String>>> list(@ApiParam("数据源id") @PathVariable String datasourceId) throws IOException {
        List<BracketSourceConfig> configList = fileSystemSourceService.list(datasourceId);
        List<Map<String,String>> list = new ArrayList<>();
        for(BracketSourceConfig config : configList){
            Map<String, String> map = new HashMap<>();
            map.put("id", config.getId());
            map.put("fileName", config.getName());
            list.add(map);
        }
        return ok(list);
    }
    @ApiOperation(value = "删除数据源配置文件", notes = "删除数据配置文件", response = Integer.class)
    @DeleteMapping("/config/{id}")
    @ResponseStatus
    @ApiOperationSupport(order = 10)
    public ResponseEntity<Map<String, String>> deleteConfig(@ApiParam("配置文件id") @PathVariable String id){
        BracketSourceConfig bracketSourceConfig = fileSystemSourceService.deleteConfig(id);
        Map<String, String> map = new HashMap<>();
        map.put("name", bracketSourceConfig.getName());
        return ok(map);
    }

    @ApiOperation(value = "导出配置文件" , httpMethod = "GET")
    @GetMapping("/config/{id}")
    @ApiOperationSupport(order = 11)
    public void download(@PathVariable(name = "id", required = true) String id, HttpServletResponse response) throws IOException {
        BracketSourceConfig bracketSourceConfig = fileSystemSourceService.getConfig(id);
        byte[] data = bracketSourceConfig.getData();
        DownloadUtils.downDataByFile(bracketSourceConfig.getName(), new String(data), response);
    }

    @ApiOperation(value="创建文件路径", notes = "创建文件路径", response = Integer.class)
    @PostMapping("/{datasourceId}/mkdir")
    @ResponseStatus
    @ApiOperationSupport(order = 11)
    public ResponseEntity<Map<String, String>> mkdir(@ApiParam("数据源id") @PathVariable String datasourceId, @ApiParam("目标文件夹") @RequestParam(name = "target",  required = true) String target) throws IOException {
        fileSystemSourceService.createDirectory(datasourceId, target);
        Map<String, String> map = new HashMap<>();
        map.put("target", target);
        return ok(map);
    }


    @ApiOperation(value="创建文件", notes = "创建文件", response = Integer.class)
    @PostMapping("/{datasourceId}/createFile")
    @ResponseStatus
    @ApiOperationSupport(order = 12)
    public ResponseEntity<Map<String, String>> createFile(@ApiParam("数据源id") @PathVariable String datasourceId, @ApiParam("文件名称") @RequestParam(name = "name",  required = true) String name) throws IOException {
        fileSystemSourceService.createFile(datasourceId, name);
        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        return ok(map);
    }

    @ApiOperation(value = "打开文件(字符串)", notes = "打开文件(字符串)", response = Integer.class)
    @GetMapping("/{datasourceId}/openFile")
    @ResponseStatus
    @ApiOperationSupport(order = 13)
    public ResponseEntity<Map<String, String>> openFile(@ApiParam("数据源id") @PathVariable String datasourceId, @ApiParam("文件名称") @RequestParam(name = "name", required = true) String name,
                                                         @ApiParam("字符集") @RequestParam(name = "charset", required = false) String charset,
                                                        @ApiParam("是否读取完整文件") @RequestParam(name = "wholly", required = false) boolean wholly,
                                                        @ApiParam("最大字节数") @RequestParam(name="size", required = false, defaultValue = "0") int size) throws IOException {
        if(size <= 0 || size > 1024*1024){
            size = 1024*1024;
        }
        if(StringUtils.isEmpty(charset)){
            charset = "utf-8";
        }
        byte[] byteArray;
        try (InputStream inputStream = fileSystemSourceService.openFile(datasourceId, name, charset, size)) {
            if(wholly){
                byteArray = IOUtils.toByteArray(inputStream);
            }else{
                byteArray = new byte[size];
                IOUtils.read(inputStream, byteArray);
            }
        }
        String content = new String(byteArray, charset);
        content = content.replaceAll("\\u0000", "");
        Map<String, String> data = new HashMap<>();
        data.put("data", content);
        return ok(data);
    }

    @ApiOperation(value = "重命名", notes = "重命名", response = Integer.class)
    @GetMapping("/{datasourceId}/rename")
    @ResponseStatus
    @ApiOperationSupport(order = 13)
    public ResponseEntity<Map<String, String>> rename(@ApiParam("数据源id") @PathVariable String datasourceId, @ApiParam("原文件") @RequestParam(name = "original") String original,
                                                        @ApiParam("目标") @RequestParam(name = "target") String target) throws IOException {
        fileSystemSourceService.rename(datasourceId, original, target);
        Map<String, String> result = new HashMap<>();
        result.put("result", "success");
        return ok(result);
    }

    @ApiOperation(value = "移动", notes = "移动", response = Integer.class)
    @GetMapping("/{datasourceId}/move")
    @ResponseStatus
    @ApiOperationSupport(order = 13)
    public ResponseEntity<Map<String, String>> move(@ApiParam("数据源id") @PathVariable String datasourceId, @ApiParam("原文件") @RequestParam(name = "original") String original,
                                                      @ApiParam("目标") @RequestParam(name = "target") String target) throws IOException {
        fileSystemSourceService.move(datasourceId, original, target);
        Map<String, String> result = new HashMap<>();
        result.put("result", "success");
        return ok(result);
    }

    @ApiOperation(value = "复制", notes = "复制", response = Integer.class)
    @GetMapping("/{datasourceId}/copy")
    @ResponseStatus
    @ApiOperationSupport(order = 13)
    public ResponseEntity<Map<String, String>> copy(@ApiParam("数据源id") @PathVariable String datasourceId, @ApiParam("原文件") @RequestParam(name = "original") String original,
                                                    @ApiParam("目标") @RequestParam(name = "target") String target) throws IOException {
        fileSystemSourceService.copy(datasourceId, original, target);
        Map<String, String> result = new HashMap<>();
        result.put("result", "success");
        return ok(result);
    }

    @ApiOperation(value = "打开文件(十六进制)", notes = "打开文件(十六进制)", response = Integer.class)
    @GetMapping("/{datasourceId}/openFile/hex")
    @ResponseStatus
    @ApiOperationSupport(order = 13)
    public ResponseEntity<Map<String, String>> openFileHex(@ApiParam("数据源id") @PathVariable String datasourceId, @ApiParam("文件名称") @RequestParam(name = "name", required = true) String name,
                                                        @ApiParam("字符集") @RequestParam(name = "charset", required = false) String charset,
                                                        @ApiParam("是否读取完整文件") @RequestParam(name = "wholly", required = false) boolean wholly,
                                                        @ApiParam("最大字节数") @RequestParam(name="size", required = false, defaultValue = "0") int size) throws IOException {
        if(size <= 0 || size > 1024*1024){
            size = 1024*1024;
        }
        if(StringUtils.isEmpty(charset)){
            charset = "utf-8";
        }
        Map<String, String> data = new HashMap<>();
        byte[] byteArray;
        try (InputStream inputStream = fileSystemSourceService.openFile(datasourceId, name, charset, size)) {
            if(wholly){
                byteArray = IOUtils.toByteArray(inputStream);
            }else{
                byteArray = inputStream.readNBytes(size);
            }
        }
        String content = Hex.encodeHexString(byteArray);
        data.put("data", content);
        return ok(data);
    }


    @ApiOperation(value="删除文件", notes = "删除文件", response = Integer.class)
    @DeleteMapping("/{datasourceId}/delete")
    @ResponseStatus
    @ApiOperationSupport(order = 14)
    public ResponseEntity<Map> deleteFile(@ApiParam("数据源id") @PathVariable String datasourceId,
                                                 @ApiParam("文件名称") @RequestParam(name = "name", required = true) String name) throws IOException {
        boolean result = fileSystemSourceService.deleteFile(datasourceId, name);
        Map<String,Boolean> map = new HashMap<>();
        map.put("result", result);
        return ok(map);
    }

    @ApiOperation(value="批量删除文件", notes = "删除文件", response = Integer.class)
    @DeleteMapping("/{datasourceId}/delete/batch")
    @ResponseStatus
    @ApiOperationSupport(order = 14)
    public ResponseEntity<Map> batchDeleteFile(@ApiParam("数据源id") @PathVariable String datasourceId,
                                          @ApiParam("文件名称") @RequestBody(required = true) List<String> files) throws IOException {

        for(String name : files) {
            fileSystemSourceService.deleteFile(datasourceId, name);
        }
        Map<String,Boolean> map = new HashMap<>();
        map.put("result", true);
        return ok(map);
    }

    @ApiOperation(value="删除文件夹", notes = "删除文件", response = Integer.class)
    @DeleteMapping("/{datasourceId}/dir/delete")
    @ResponseStatus
    @ApiOperationSupport(order = 14)
    public ResponseEntity<Map> deleteDir(@ApiParam("数据源id") @PathVariable String datasourceId,
                                          @ApiParam("文件名称") @RequestParam(name = "name", required = true) String name) throws IOException {
        if(!name.endsWith("/")){
            name =name + "/";
        }
        boolean result = fileSystemSourceService.deleteFile(datasourceId, name);
        Map<String,Boolean> map = new HashMap<>();
        map.put("result", result);
        return ok(map);
    }


    @ApiOperation(value="查看文件列表", notes = "查看文件列表", response = Integer.class)
    @GetMapping("/{datasourceId}/list")
    @ResponseStatus
    @ApiOperationSupport(order = 15)
    public ResponseEntity<List<FileVo>> fileList(@ApiParam("数据源id") @PathVariable String datasourceId,
                                                 @ApiParam("当前文件路径") @RequestParam(name = "path", required = false) String path,
                                                 @ApiParam("文件名称") @RequestParam(name = "fileType", required = true) FileType fileType) throws IOException {

        if(StringUtils.isEmpty(path)){
            path = "";
        }
        if(!path.endsWith("/")){
            path += "/";
        }
        List<UniformFile> list = fileSystemSourceService.list(datasourceId, path, fileType);
        List<FileVo> fileVos = new ArrayList<>();
        for(UniformFile uniformFile : list){
            FileVo fileVo = new FileVo();
            fileVo.setName(uniformFile.getUfl().getName());
            if(uniformFile.isDirectory()){
                fileVo.setFileType(FileType.DIRECTORY);
            }else{
                fileVo.setFileType(FileType.FILE);
            }
            fileVo.setGroup(uniformFile.getGroup());
            String permissions = uniformFile.getPermissions();
            List<String> permission = new LinkedList<>();
            if(StringUtils.isNotEmpty(permissions)){
                if(permissions.contains("r")){
                    permission.add("readable");
                }
                if(permissions.contains("w")){
                    permission.add("writable");
                }
                if(permissions.contains("x")){
                    permission.add("executable");
                }
            }
            fileVo.setPermission(permission);
            fileVo.setOwner(uniformFile.getOwner());
            fileVo.setPath(uniformFile.getUfl().getPath());
            fileVo.setLastModifiedTime(new Date(uniformFile.getLastModifiedTime()));
            fileVo.setSize(uniformFile.getSize());
            fileVos.add(fileVo);
        }
        // 修改日期最晚的排在最前面
        fileVos = fileVos.stream()
                .sorted(Comparator.comparing(FileVo::getLastModifiedTime).reversed())
                .collect(Collectors.toList());
        return ok(fileVos);
    }

    @ApiOperation(value = "数据源上传文件", notes = "上传配置文件")
    @PostMapping("/{datasourceId}/upload")
    @ResponseStatus
    @ApiOperationSupport(order = 16)
    public ResponseEntity<Map> uploadFile(@ApiParam("数据源id") @PathVariable String datasourceId,
                                          @ApiParam("当前文件路径") @RequestParam(name = "path", required = false) String path,
                                          @ApiParam("是否覆盖") @RequestParam(name = "overwrite", required = false) boolean overwrite,
                                          @RequestParam("file") MultipartFile file) throws BracketException, IOException {
        String name = file.getOriginalFilename();
        fileSystemSourceService.upload(datasourceId, path, file.getOriginalFilename(), overwrite, file.getInputStream());
        Map<String,String> map = new HashMap<>();
        map.put("name", name);
        return ok(map);
    }

    public static String[] ASCII_TYPE = {"txt", "csv", "xml", "html", "css", "js", "tsv", "json"};

    @ApiOperation(value = "数据源下载文件", notes = "数据源下载文件")
    @GetMapping("/{datasourceId}/download")
    @ResponseStatus
    @ApiOperationSupport(order = 17)
    public synchronized void downloadFile(@ApiParam("数据源id") @PathVariable String datasourceId,
                                          @ApiParam("文件名称") @RequestParam(name = "name", required = true) String name, HttpServletResponse response) throws IOException {
        try (InputStream fis = fileSystemSourceService.download(datasourceId, name)) {
        String[] pathName = name.split("/");
        String fileName = pathName[pathName.length - 1];
        response.addHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
        response.setContentType("application/force-download");
        boolean ascii = false;
        for(int i=0; i<ASCII_TYPE.length; i++){
            if(fileName.toLowerCase(Locale.ROOT).endsWith(ASCII_TYPE[i])){
                ascii = true;
                break;
            }
        }
        if(ascii){
            DownloadUtils.downDataByFile(fileName, IOUtils.toString(fis, "utf-8"), response);
        }else {
            OutputStream out = response.getOutputStream();
            byte[] bytes = new byte[1024];
            int len;
            while ((len = fis.read(bytes)) != -1) {
                out.write(bytes, 0, len);
            }
            out.flush();
        }
        }

    }

}
