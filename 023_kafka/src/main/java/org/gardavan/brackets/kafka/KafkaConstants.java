/*
 * Shared parameter keys read from connection settings, plus the default poll interval in
 * milliseconds that the stream object also uses as its minimum.
 */
package org.gardavan.brackets.kafka;

public abstract class KafkaConstants {
    public static final String PARAM_KAFKA_NAME =
            "kafkaName";

    public static final String PARAM_KAFKA_CONSUME_FREQUENCY =
            "kafkaConsumeFrequency";

    public static final int DEFAULT_KAFKA_CONSUME_FREQUENCY =
            100;

    public static final String PARAM_SERVER_URL =
            "bootstrapServers";
}
