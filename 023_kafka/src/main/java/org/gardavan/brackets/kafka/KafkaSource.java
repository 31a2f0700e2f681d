/*
 * Connects to a Kafka cluster as a data source. It turns the platform's connection parameters into
 * Kafka client properties, lists topics as channels, and creates one KafkaStreamObject per
 * channel. No consumer is kept between calls, so open and close do nothing. Each topic listing
 * builds a short-lived consumer from getProperties, the same translation used when stream objects
 * are created.
 */
package org.gardavan.brackets.kafka;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.ss.AbstractStreamServiceSource;
import org.gardavan.brackets.ss.StreamServiceConnectionSettings;

public class KafkaSource extends AbstractStreamServiceSource {

    /**
     * Maps platform parameter names to Kafka client property names; keys not in this map are
     * passed to Kafka unchanged.
     */
    protected static Map<String, String> propNameMap =
            new HashMap<>();

    public static String PARAM_GROUP_ID =
            "groupId";

    public static String PARAM_ENABLE_AUTO_COMMIT =
            "enableAutoCommit";

    public static String PARAM_KEY_DESERIALIZER =
            "keyDeserializer";

    public static String PARAM_VALUE_DESERIALIZE =
            "valueDeserializer";

    static {
        propNameMap.put(KafkaConstants.PARAM_SERVER_URL,
                "bootstrap.servers");
        propNameMap.put(PARAM_GROUP_ID,
                "group.id");
        propNameMap.put(PARAM_ENABLE_AUTO_COMMIT,
                "enable.auto.commit");
        propNameMap.put(PARAM_KEY_DESERIALIZER,
                "key.deserializer");
        propNameMap.put(PARAM_VALUE_DESERIALIZE,
                "value.deserializer");
    }

    public KafkaSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    @Override
    public void open() throws IOException {

    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public void availableTest() throws IOException {
        // The source counts as available when topics can be listed; a failure to connect or list
        // propagates out of getChannels.
        getChannels();
    }

    @Override
    protected Set<String> getChannels() {
        Properties properties = getProperties(connectionSettings);
        //将当前线程的上下文类加载器设为本类的类加载器，再创建consumer
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Swapping the loader lets deserializer classes given by name be found from this module;
        // the finally block puts the caller's loader back.
        resetClassLoader();
        KafkaConsumer<Object, Object> consumer = null;
        try {
            consumer = new KafkaConsumer<>(properties);
            // Channel names are the topic names in the key set of listTopics; the consumer is
            // closed whether listing succeeds or throws.
            return consumer.listTopics().keySet();
        } finally {
            if (consumer != null) {
                consumer.close();
            }
            Thread.currentThread().setContextClassLoader(classLoader);
        }
    }

    public void resetClassLoader(){
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    }

    @Override
    protected DataObject createDataObject(String channelUrl, Properties properties) {
        // Builds fresh Kafka properties from connectionSettings; the properties argument is not
        // used.
        return new KafkaStreamObject(channelUrl, getProperties(connectionSettings));
    }

    @Override
    public String getType() {
        return "kafka";
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url) {
        return null;
    }

    protected Properties getProperties(StreamServiceConnectionSettings connectionSettings) {
        Properties kafkaProperties = new Properties();
        kafkaProperties.put(propNameMap.get(KafkaConstants.PARAM_SERVER_URL),
                connectionSettings.getProps().getProperty(KafkaConstants.PARAM_SERVER_URL));
        Properties props = connectionSettings.getProps();
        // String deserializers are defaults only when the platform key is missing; the loop below
        // runs afterwards, so a raw key.deserializer entry in props also replaces the default.
        if(props.get(PARAM_KEY_DESERIALIZER) == null){
            kafkaProperties.put("key.deserializer","org.apache.kafka.common.serialization.StringDeserializer");
        }
        if(props.get(PARAM_VALUE_DESERIALIZE) == null){
            kafkaProperties.put("value.deserializer","org.apache.kafka.common.serialization.StringDeserializer");
        }
        // Every setting is copied, renamed when mapped: groupId=g1 becomes group.id=g1, while
        // kafkaConsumeFrequency=500 keeps its name and is later read by KafkaStreamObject.
        for (Object key : props.keySet()) {
            if (propNameMap.get(key) == null) {
                kafkaProperties.put(key, props.get(key));
            } else {
                kafkaProperties.put(propNameMap.get(key), props.get(key));
            }
        }
        return  kafkaProperties;
    }
}
