/*
 * Creates stream data objects through a factory class named in the connection settings. The class
 * is loaded by name once. Its public createStreamObject(String, StreamServiceConnectionSettings)
 * method, and one instance built with its no-argument constructor, are cached in static maps keyed
 * by class name and reused by later calls.
 */
package org.gardavan.brackets.ss;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.brackets.ds.StreamDataObject;
import org.gardavan.brackets.exception.BracketRuntimeException;

public abstract class BracketStreamObjectFactory {
    protected static Map<String, Object> creatorFactoryMap = new HashMap<String, Object>();

    protected static Map<String, Method> creatorMethodMap = new HashMap<String, Method>();

    public static StreamDataObject createStreamObject(String channelName, StreamServiceConnectionSettings connectionSettings) {
        String streamObjectFactoryClass = connectionSettings.getStreamObjectFactory();
        Method method = getCreatorMethod(streamObjectFactoryClass);
        Object obj = creatorFactoryMap.get(streamObjectFactoryClass);
        Object[] params = {channelName, connectionSettings};
        // Only the reflective call sits inside this try: lookup failures from getCreatorMethod
        // already arrive as BracketRuntimeException, while errors thrown by the factory are
        // wrapped here with the channel name.
        try {
            return (StreamDataObject) method.invoke(obj, params);
        } catch (Exception e) {
            throw new BracketRuntimeException(String.format("Create stream object '%s' faild!", channelName), e);
        }
    }

    protected static Method getCreatorMethod(String clazzName) {
        Method method = creatorMethodMap.get(clazzName);
        if (method != null) {
            return method;
        }

        try {
            Class clazz = Class.forName(clazzName);
            // The parameter types match StreamObjectFactory's method, but the class is found by
            // method signature and need not implement that interface.
            Class[] parameterTypes = {String.class, StreamServiceConnectionSettings.class};
            method = clazz.getMethod("createStreamObject", parameterTypes);
            creatorMethodMap.put(clazzName, method);
            creatorFactoryMap.put(clazzName, clazz.newInstance());
            return method;
        } catch (Exception e) {
            throw new BracketRuntimeException(String.format("Get creator method '%s' faild!", clazzName), e);
        }
    }
}
