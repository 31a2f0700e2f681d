/*
 * Evaluates a JavaScript script once in a Nashorn engine at construction. Each parse call then
 * invokes the script's global parse function with the parameters, the context and the metadata,
 * and returns its result as a row set.
 */
package org.gardavan.brackets.app.parser;

import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.app.DataParser;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;

public class JsDataParser implements DataParser {

    public static final String BINDING_PARAM = "paramMap";

    public static final String BINDING_CONTEXT = "nextRequestContext";

    protected String script;

    protected ScriptEngine scriptEngine;

    public JsDataParser(String script) {
        Validate.notEmpty(script, "script is empty!");
        this.script = script;

        ScriptEngineManager manager = new ScriptEngineManager();
        scriptEngine = manager.getEngineByName("nashorn");
        try {
            // Top-level script code runs once here, and the functions it defines stay in the
            // engine for later parse calls; script errors surface at construction as
            // BracketRuntimeException.
            scriptEngine.eval(script);
        } catch (ScriptException e) {
            throw new BracketRuntimeException(e);
        }
    }

    @Override
    public PlRowSet parse(Map<String, Object> paramMap,
            Map<String, String> nextRequestContext,
            ColumnSetMetadata columnSetMetadata) {
        Invocable invocable = (Invocable) scriptEngine;
        try {
            // The script must define a function named parse that returns a PlRowSet; a missing
            // function or a wrong return type fails and is wrapped.
            return (PlRowSet) invocable.invokeFunction("parse", paramMap, nextRequestContext, columnSetMetadata);
        } catch (Exception e) {
            throw new BracketRuntimeException("Parse data failed!", e);
        }
    }
}
