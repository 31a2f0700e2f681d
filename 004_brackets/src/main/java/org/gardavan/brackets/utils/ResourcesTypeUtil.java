/*
 * Derives an action name for a request from its URI and HTTP method. It uses static word and
 * method tables that initUriRoles fills when it runs as a post-construct hook; until then
 * getAction returns null.
 */
package org.gardavan.brackets.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;

public class ResourcesTypeUtil {
    public static List<String> actionWords = new ArrayList<>();
    public static Map<String,String> actionMapping = new HashMap<>(8);
    @PostConstruct
    public void initUriRoles(){
        // uri words that name an action; otherwise the HTTP method decides
        actionWords.add("export");
        actionWords.add("status");
        actionWords.add("upload");
        actionWords.add("openFile");
        actionWords.add("delete");
        actionWords.add("mkdir");
        actionWords.add("createFile");
        actionWords.add("upload");
        actionWords.add("sql");
        actionWords.add("download");
        actionWords.add("exits");
        actionMapping.put("GET","read");
        actionMapping.put("POST","create");
        actionMapping.put("PUT","update");
        actionMapping.put("DELETE","delete");
    }
    /**
     * The first URI segment found in actionWords wins, so POST /files/upload/x gives upload;
     * otherwise the method decides, GET /files/a giving read, and an unmapped method giving null.
     */
    public static String getAction(String method,String uri){
        String[] uriArray = StringUtils.split(uri, "/");
        for(String word : uriArray){
            if(actionWords.contains(word)){
                return word;
            }
        }
        return actionMapping.get(method);
    }
}
