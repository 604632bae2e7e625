package app.hive2;

import listeners.ConsumerListener;
import listeners.ProducerListener;

public interface MediaEventRegistry {
    void addProducerListener(ProducerListener listener);

    /**
     * Producer and consumer listeners are added and removed, while the room listener is set.
     */
    void setRoomListener(MeetingEvent listener);

    void removeProducerListener(ProducerListener listener);

    void addConsumerListener(ConsumerListener listener);

    void removeConsumerListener(ConsumerListener listener);

    void dispose();
}
