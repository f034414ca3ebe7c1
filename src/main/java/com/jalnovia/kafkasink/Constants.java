/*
 * Shared constants: configuration key names, default topic names and a default batch size.
 */
package com.jalnovia.kafkasink;

public class Constants{
    public final static String DEFAULT_TOPIC = "default-flume-topic";
    public final static String PREPROCESSOR = "preprocessor";
    public final static String TOPIC = "topic";
    /**
     * The value is in whatever unit its callers count a batch in.
     */
    public final static int DEFAULT_BATCH_SIZE = 100000;
    public final static String CUSTOME_TOPIC_KEY_NAME = "cmcc.topic.name";
    public final static String DEFAULT_TOPIC_NAME = "CMCC";

    
}
