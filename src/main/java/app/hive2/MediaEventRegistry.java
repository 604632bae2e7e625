package app.hive2;

import listeners.ConsumerListener;
import listeners.ProducerListener;

public interface MediaEventRegistry {
    void addProducerListener(ProducerListener listener);

    /**
     * Producer and consumer listeners are added and removed, while a meeting event is emitted.
     */
    void emit(MeetingEvent event);

    void removeProducerListener(ProducerListener listener);

    void addConsumerListener(ConsumerListener listener);

    void removeConsumerListener(ConsumerListener listener);

    void dispose();
}
