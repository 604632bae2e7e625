package model;

/** The activity status of an entity (a channel or a message thread). */
public class EntityActivitiesPayload {
    private String entityUuid;
    private String status;

    public String getEntityUuid() {
        return entityUuid;
    }

    public void setEntityUuid(String entityUuid) {
        this.entityUuid = entityUuid;
    }

    public String getStatus() {
        return status;
    }
}
