/*
 * Makes a KafkaStreamObject for a named channel, passing the connection settings' properties
 * directly instead of the translated Kafka properties.
 */
package org.gardavan.brackets.kafka;

import org.gardavan.brackets.ds.StreamDataObject;
import org.gardavan.brackets.ss.StreamObjectFactory;
import org.gardavan.brackets.ss.StreamServiceConnectionSettings;

public class KafkaStreamObjectFactory implements StreamObjectFactory {
    @Override
    public StreamDataObject createStreamObject(String channelName, StreamServiceConnectionSettings connectionSettings) {
        return new KafkaStreamObject(channelName, connectionSettings.getProps());
    }
}
