/*
 * Checks the sink end to end: starts ZooKeeper and an embedded Kafka broker, puts one event into a
 * memory channel, runs the sink configured from the kafka sink section of conf/flume.conf, then
 * reads the published message back with a consumer.
 */
package com.jalnovia.kafkasink;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaStream;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;
import kafka.utils.Utils;

import org.apache.flume.Context;
import org.apache.flume.Sink.Status;
import org.apache.flume.Transaction;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.event.EventBuilder;
import org.apache.zookeeper.server.ZooKeeperServerMain;
import org.junit.Test;

public class KafkaSinkTest {

    @Test(timeout = 120000)
    public void publishesEvents() throws Exception {
        // ZooKeeperServerMain.main blocks, so it runs on its own thread, serving port 2181 with
        // data under target/zk.
        new Thread(() -> ZooKeeperServerMain.main(new String[] {"2181", "target/zk"})).start();
        Properties server = Utils.loadProps("conf/server.properties");
        new KafkaServerStartable(new KafkaConfig(server)).startup();

        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        String record = "0";
        // Builds 46 fields, "0|1000|2000|...|45000"; the trailing "|" is added when the body is
        // built.
        for (int i = 1; i < 46; i++) {
            record += "|" + i + "000";
        }
        MemoryChannel channel = new MemoryChannel();
        channel.configure(new Context());
        channel.start();
        Transaction tx = channel.getTransaction();
        tx.begin();
        channel.put(EventBuilder.withBody((record + "|").getBytes(), Collections.singletonMap("key", "k")));
        tx.commit();
        tx.close();

        Map conf = Utils.loadProps("conf/flume.conf");
        // getSubProperties strips the "agent.sinks.kafka." prefix so keys reach the sink under the
        // names configure reads.
        Context context = new Context(new Context(conf).getSubProperties("agent.sinks.kafka."));
        // Many retries let the send keep trying while the freshly started broker becomes ready.
        context.put("message.send.max.retries", "300");
        KafkaSink sink = new KafkaSink();
        sink.setChannel(channel);
        sink.configure(context);
        sink.start();
        // The first call sends the single event; the second finds the channel empty.
        assertEquals(Status.READY, sink.process());
        assertEquals(Status.BACKOFF, sink.process());

        server.put("group.id", "test");
        // Starting from the smallest offset lets the consumer see the message published before it
        // connected.
        server.put("auto.offset.reset", "smallest");
        KafkaStream<byte[], byte[]> stream = Consumer.createJavaConsumerConnector(new ConsumerConfig(server))
                .createMessageStreams(Collections.singletonMap("signalling", 1)).get("signalling").get(0);
        // The expected text differs from the raw record, so this passes only when the configured
        // sink rewrites the body.
        assertEquals("2000|19700101000013|19700101000014|11000|9000|10000|12000|2000|43000|44000|45000||MME||9000||0|19000",
                new String(stream.iterator().next().message()));
    }
}
