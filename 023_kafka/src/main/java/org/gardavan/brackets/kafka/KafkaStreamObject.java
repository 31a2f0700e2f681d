/*
 * Delivers the values of records from one Kafka topic to a set of registered listeners. Adding the
 * first listener creates a consumer subscribed to the topic given by this object's name. It also
 * starts a background thread that polls that consumer. Removing the last listener stops the
 * thread, waits for it, then unsubscribes and closes the consumer.
 */
package org.gardavan.brackets.kafka;

import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.gardavan.brackets.ss.AbstractStreamDataObject;
import org.gardavan.datax.listener.DataListener;
import org.gardavan.util.io.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaStreamObject extends AbstractStreamDataObject {

    protected final static Logger logger = LoggerFactory.getLogger(KafkaStreamObject.class);

    protected Properties properties;

    protected int frequency = KafkaConstants.DEFAULT_KAFKA_CONSUME_FREQUENCY;

    protected Consumer<Object, Object> consumer;

    protected ConsumerThread consumerThread;

    public KafkaStreamObject(String channelUrl, Properties properties) {
        this.url = channelUrl;
        // The name taken from the url is the topic subscribed to later.
        this.name = PathUtils.getFileName(url);
        this.properties = properties;
        this.frequency = getConsumeFrequency();
    }

    /**
     * Poll interval in milliseconds, never below 100: a missing value or "50" gives 100, "500"
     * gives 500, and a non-numeric value throws NumberFormatException.
     */
    protected int getConsumeFrequency() {
        String value = properties.getProperty(KafkaConstants.PARAM_KAFKA_CONSUME_FREQUENCY);
        if (value == null) {
            return KafkaConstants.DEFAULT_KAFKA_CONSUME_FREQUENCY;
        }
        int frequency = Integer.valueOf(value);
        if (frequency < KafkaConstants.DEFAULT_KAFKA_CONSUME_FREQUENCY) {
            return KafkaConstants.DEFAULT_KAFKA_CONSUME_FREQUENCY;
        }
        return frequency;
    }

    @Override
    public synchronized boolean addDataListener(String name, Map requestParameters, DataListener dataListener) {
        boolean bRet = super.addDataListener(name, requestParameters, dataListener);
        // Subscription starts when the map holds exactly one listener, so later listeners reuse
        // the running consumer.
        if (dataListenerMap.size() == 1) {
            //加入第一个dataListener后，就进行Channel的订阅
            scribeChannel();
        }
        return bRet;
    }

    protected void scribeChannel() {
        // Without a group id, the url becomes the consumer group, so objects for the same url join
        // the same group.
        if (StringUtils.isEmpty(properties.getProperty("group.id"))) {
            properties.setProperty("group.id", url);
        }
        consumer = new KafkaConsumer<>(properties);
        List<String> channels = new LinkedList<>();
        channels.add(getName());
        consumer.subscribe(channels);
        // The thread is named after the url and takes its poll duration from the frequency set in
        // the constructor.
        consumerThread = new ConsumerThread(url);
        consumerThread.start();
    }

    @Override
    public synchronized boolean removeDataListener(String name) {
        boolean bRet = super.removeDataListener(name);
        if (dataListenerMap.size() == 0) {
            //当集合中最后一个dataListener取消后，就需要取消订阅，并关闭consumer
            unscribeChannel();
        }
        return bRet;
    }

    protected void unscribeChannel() {
        consumerThread.shutdown();
        // A listener removed from inside onData runs on the consumer thread itself, where joining
        // would wait forever, so the join is skipped there.
        if (Thread.currentThread() != consumerThread) {
            try {
                //等待消费线程退出poll后再关闭consumer
                consumerThread.join();
            } catch (InterruptedException e) {
                // An interrupt ends the wait, but the flag is restored and the consumer is still
                // closed.
                Thread.currentThread().interrupt();
            }
        }
        consumerThread = null;
        try {
            consumer.unsubscribe();
            consumer.close();
        } finally {
            // Cleared even if close throws, so the next subscription builds a new consumer.
            consumer = null;
        }
    }

    protected void onData(Object data) {
        synchronized (dataListenerMap) {
            // An exception from one listener stops delivery of that record to the rest; the
            // polling loop logs it and moves on to the next record.
            for (Object obj : dataListenerMap.values()) {
                DataListenerBean dataListenerBean = (DataListenerBean) obj;
                dataListenerBean.getDataListener().onData(data);
            }
        }
    }

    protected class ConsumerThread extends Thread {

        /**
         * Volatile so the flag set by the thread removing listeners is seen by the polling loop.
         */
        volatile boolean shutdown = false;

        Duration duration;

        public ConsumerThread(String name){
            super(name);
            duration = Duration.ofMillis(frequency);
        }

        @Override
        public void run() {
            logger.info("Kafka consumer thread '{}' started!",KafkaStreamObject.this.name);
            while (true) {
                ConsumerRecords<Object, Object> records = consumer.poll(duration);
                for (ConsumerRecord<Object, Object> record : records) {
                    try {
                        // Only the record value is passed on; the key is dropped.
                        onData(record.value());
                    } catch (Throwable t) {
                        logger.warn("Consume data failed!", t);
                    }
                }
                // The flag is checked only after a poll and its dispatch, so stopping can take up
                // to one poll interval, for example 100 ms, plus handling time.
                if (shutdown) {
                    break;
                }
            }
            logger.info("Kafka consumer thread '{}' exit!",KafkaStreamObject.this.name);
        }

        public void shutdown() {
            shutdown = true;
        }
    }
}
