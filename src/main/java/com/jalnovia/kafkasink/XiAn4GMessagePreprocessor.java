/*
 * Rewrites a pipe-delimited record into a shorter pipe-delimited line of chosen fields, fixed
 * values and formatted times. The topic comes from the context's topic setting, and the key comes
 * from the event's key header.
 */
package com.jalnovia.kafkasink;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XiAn4GMessagePreprocessor implements MessagePreprocessor {

    private static final Logger logger = LoggerFactory.getLogger(KafkaSink.class);

    @Override
    public String extractKey(Event event, Context context) {
        // Returns null when the event has no key header.
        String key = event.getHeaders().get("key");
        return key;
    }

    @Override
    public String extractTopic(Event event, Context context) {
        // Falls back to default-topic when the context has no topic setting.
        return context.getString("topic", "default-topic");
    }

    @Override
    public String transformMessage(String messageBody) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(messageBody)) {
            // Pick selected pipe-delimited fields and rebuild them into the output record
            String[] msg = messageBody.split("\\|", -1);
            sb.append(msg[2]).append("|");
            sb.append(TimeStamp2Date(msg[13])).append("|");
            sb.append(TimeStamp2Date(msg[14])).append("|");
            // Strips every letter f from the field, not just a prefix.
            sb.append(msg[11].replace("f", "")).append("|");
            sb.append(msg[9]).append("|");
            sb.append(msg[10]).append("|");
            sb.append(msg[12]).append("|");
            sb.append(msg[2]).append("|");
            sb.append(msg[43]).append("|");
            sb.append(msg[44]).append("|");
            sb.append(msg[45]).append("|");
            sb.append(msg[46]).append("|");
            sb.append("MME").append("|");
            // This and the append two lines below add empty fields.
            sb.append("|");
            sb.append(msg[9]).append("|");
            sb.append("|");
            sb.append("0").append("|");
            sb.append(msg[19]);
            return sb.toString();
        } else {
            // A null or empty body passes through unchanged.
            return messageBody;
        }
    }
    
    
    public String TimeStamp2Date(String timestampString){
         // The value is read as epoch milliseconds and formatted in the JVM default time zone;
         // non-numeric text throws NumberFormatException.
         Long timestamp = Long.parseLong(timestampString);  
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(timestamp));
    }

}
