/*
 * Holds device and position lists read from JSON; a key absent from the message leaves its list
 * null.
 */
package com.cylalia.tracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {
    public List<Device> devices;
    public List<Position> positions;
}
