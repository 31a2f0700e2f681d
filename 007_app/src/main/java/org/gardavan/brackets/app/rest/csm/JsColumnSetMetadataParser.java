/*
 * Turns a parameter map into column-set metadata by running a JavaScript script on the Nashorn
 * engine. The constructor evaluates the whole script once, so its top-level definitions stay
 * loaded in the engine. Each later parse call invokes the script's global parse function with the
 * map as its only argument and casts the result to ColumnSetMetadata.
 */
package org.gardavan.brackets.app.rest.csm;

import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.app.csm.ColumnSetMetadataParser;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.ColumnSetMetadata;

/**
 * JS脚本表集元数据解析器
 */
public class JsColumnSetMetadataParser
    implements ColumnSetMetadataParser
{
    public static final String BINDING_PARAM = "paramMap";

    protected String script;

    protected ScriptEngine scriptEngine;

    /**
     * 构造函数
     * 
     * @param script
     */
    public JsColumnSetMetadataParser(String script)
    {
        Validate.notEmpty(script, "script is empty!");
        this.script = script;

        ScriptEngineManager manager = new ScriptEngineManager();

        scriptEngine = manager.getEngineByName("nashorn");
        try {
            // The engine is kept and shared by all later parse calls, so any global state the
            // script changes during one call is still there for the next.
            scriptEngine.eval(script);
        }
        catch (ScriptException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * 解析表集元数据
     */
    @Override
    public ColumnSetMetadata parse(Map<String,Object> paramMap)
    {
        Invocable invocable = (Invocable) scriptEngine;
        try {
            // Any failure is rethrown as BracketRuntimeException: a missing parse function, a
            // script error, or a result that is not a ColumnSetMetadata.
            return (ColumnSetMetadata) invocable.invokeFunction("parse",
                paramMap);
        }
        catch (Exception e) {
            throw new BracketRuntimeException("Parse data failed!", e);
        }
    }
}
