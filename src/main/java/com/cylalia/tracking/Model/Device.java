/*
 * Device as read from the server's JSON by Jackson, with unknown keys skipped and getters only.
 * toString returns the name, which is what the ArrayAdapter in DevicesActivity shows in its list.
 */
package com.cylalia.tracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
    private long id;
    private String name;
    private String uniqueId;
    private String status;
    private String category;
    private Date lastUpdate;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getStatus() {
        return status;
    }

    public String getCategory() {
        return category;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public String toString() {
        return name;
    }
}
