/*
 * Drains events from a Flume channel in batches and publishes them to Kafka through the old
 * producer API. configure reads the topic, batch size and an optional preprocessor class from the
 * sink context, and start builds the producer from that same context, so configure must run before
 * start. Each process call takes up to batchSize events inside one channel transaction, sends them
 * as a single batch and commits only after the send returns.
 */
package com.jalnovia.kafkasink;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.Transaction;
import org.apache.flume.conf.Configurable;
import org.apache.flume.sink.AbstractSink;

public class KafkaSink extends AbstractSink implements Configurable {

    private Context context;
    private String topic;
    private int batchSize;
    private MessagePreprocessor preprocessor;
    private Producer<String, String> producer;

    @Override
    public void configure(Context context) {
        this.context = context;
        topic = context.getString(Constants.TOPIC, Constants.DEFAULT_TOPIC);
        // Zero or less means the loop never takes an event, so every process call sends an empty
        // list and returns BACKOFF.
        batchSize = context.getInteger("batchSize", Constants.DEFAULT_BATCH_SIZE);
        String className = context.getString(Constants.PREPROCESSOR);
        if (className != null) {
            try {
                // The class needs a public no-argument constructor; any load, instantiation or
                // cast failure becomes an IllegalArgumentException carrying the class name, so a
                // bad name fails configuration.
                preprocessor = (MessagePreprocessor) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(className, e);
            }
        }
    }

    @Override
    public void start() {
        Properties props = new Properties();
        // Every sink parameter, including topic and batchSize, is handed to ProducerConfig, so
        // producer settings live in the sink's own namespace.
        props.putAll(context.getParameters());
        producer = new Producer<>(new ProducerConfig(props));
        super.start();
    }

    @Override
    public void stop() {
        producer.close();
        super.stop();
    }

    @Override
    public Status process() throws EventDeliveryException {
        Transaction tx = getChannel().getTransaction();
        tx.begin();
        try {
            List<KeyedMessage<String, String>> messages = new ArrayList<>();
            Event event;
            // take returns null once the channel is empty, which ends the batch early.
            while (messages.size() < batchSize && (event = getChannel().take()) != null) {
                // Decoded with the platform default charset.
                String body = new String(event.getBody());
                if (preprocessor == null) {
                    // The key comes from the "key" header and is null when that header is absent.
                    messages.add(new KeyedMessage<>(topic, event.getHeaders().get("key"), body));
                } else {
                    messages.add(new KeyedMessage<>(preprocessor.extractTopic(event, context),
                            preprocessor.extractKey(event, context), preprocessor.transformMessage(body)));
                }
            }
            // If the send throws, the rollback below returns every taken event to the channel for
            // a later retry.
            producer.send(messages);
            tx.commit();
            // With batchSize 100 and 3 queued events this returns READY; with none it still sends
            // and commits an empty list, then returns BACKOFF.
            return messages.isEmpty() ? Status.BACKOFF : Status.READY;
        } catch (Exception e) {
            tx.rollback();
            throw new EventDeliveryException("Failed to send events", e);
        } finally {
            tx.close();
        }
    }
}
