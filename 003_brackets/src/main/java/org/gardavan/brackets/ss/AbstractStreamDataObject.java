/*
 * Base for stream data objects that keeps named listeners in a map, guarded by synchronizing on
 * the map itself. Registration wraps the listener and its request parameters in a
 * DataListenerBean. Names are unique, and both add and remove report through their boolean result
 * whether the map changed.
 */
package org.gardavan.brackets.ss;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.StreamDataObject;
import org.gardavan.datax.listener.DataListener;

public abstract class AbstractStreamDataObject<T extends Serializable>
        extends AbstractDataObject
        implements StreamDataObject<T> {

    protected Map<String, DataListenerBean> dataListenerMap = new HashMap<String, DataListenerBean>();

    @Override
    public boolean addDataListener(String name,
                                   Map<String, String> requestParameters,
                                   DataListener<T> dataListener) {
        // An existing name is never overwritten: the call returns false and the first listener
        // stays registered.
        synchronized (dataListenerMap) {
            if (dataListenerMap.get(name) != null) {
                return false;
            }

            // The request parameters are stored as the bean's condition object.
            DataListenerBean listenerBean = new DataListenerBean(name, requestParameters, dataListener);
            dataListenerMap.put(name, listenerBean);
            return true;
        }
    }

    @Override
    public boolean removeDataListener(String name) {
        synchronized (dataListenerMap) {
            DataListenerBean listenerBean = dataListenerMap.remove(name);
            if (listenerBean == null) {
                return false;
            }
            return true;
        }
    }

    /**
     * Holder that pairs a listener with its name and the request parameters given at registration,
     * with the parameters typed loosely as Object and the listener as a raw DataListener.
     */
    protected static class DataListenerBean {
        protected String name;

        protected Object condition;

        protected DataListener dataListener;

        public DataListenerBean(String name, Object condition,
                                DataListener dataListener) {
            this.name = name;
            this.condition = condition;
            this.dataListener = dataListener;
        }

        public String getName() {
            return name;
        }

        public Object getCondition() {
            return condition;
        }

        public DataListener getDataListener() {
            return dataListener;
        }
    }
}
