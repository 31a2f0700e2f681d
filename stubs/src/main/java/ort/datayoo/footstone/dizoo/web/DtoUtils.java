// Stand-in for the maker's dizoo web library: copies beans by property name (nested beans of another class are copied in turn).
package ort.datayoo.footstone.dizoo.web;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ClassUtils;

public class DtoUtils {

    public static <T> T copyObject(Class<T> clazz, Object src) {
        if (src == null) {
            return null;
        }
        T target = BeanUtils.instantiateClass(clazz);
        for (PropertyDescriptor targetPd : BeanUtils.getPropertyDescriptors(clazz)) {
            Method writer = targetPd.getWriteMethod();
            PropertyDescriptor srcPd = BeanUtils.getPropertyDescriptor(src.getClass(), targetPd.getName());
            if (writer == null || srcPd == null || srcPd.getReadMethod() == null) {
                continue;
            }
            try {
                Object value = srcPd.getReadMethod().invoke(src);
                Class<?> type = writer.getParameterTypes()[0];
                if (value != null && !ClassUtils.isAssignableValue(type, value)) {
                    if (BeanUtils.isSimpleProperty(type) || Collection.class.isAssignableFrom(type)
                            || Map.class.isAssignableFrom(type) || type.isInterface()) {
                        continue;
                    }
                    value = copyObject(type, value);
                }
                if (value != null || !type.isPrimitive()) {
                    writer.invoke(target, value);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot copy " + targetPd.getName(), e);
            }
        }
        return target;
    }

    public static <T> List<T> copyArray(Class<T> clazz, List<?> list) {
        List<T> result = new ArrayList<>(list.size());
        for (Object src : list) {
            result.add(copyObject(clazz, src));
        }
        return result;
    }
}
