/*
 * Hooks that choose the topic and key for a Flume event and rewrite a message body.
 */
package com.jalnovia.kafkasink;

import org.apache.flume.Context;
import org.apache.flume.Event;

public interface MessagePreprocessor {
    public String extractTopic(Event event,Context context);
    public String transformMessage(String body);
    public String extractKey(Event event,Context context);
}
