/*
 * Kafka partitioner that assigns a string key to a partition by its hash code modulo the partition
 * count.
 */
package com.jalnovia.kafkasink;

import kafka.producer.Partitioner;
import kafka.utils.VerifiableProperties;

public class HashPartitioner implements Partitioner {

    public HashPartitioner(VerifiableProperties props) {
    }

    @Override
    public int partition(Object key, int numPartitions) {
        String _key = (String) key;
        // A negative hash gives a negative remainder, so abs keeps the result within 0 to
        // numPartitions-1; for example, hash -7 with 3 partitions gives -1, then 1.
        return Math.abs(_key.hashCode() % numPartitions);
    }

}
