/*
 * Receives each picked level's name and id: city, lp, unit and room.
 */
package com.renvizo.xmej.module.register;

public interface SetDataListener {
    void setCity(String city, long cid);

    void setLp(String lp, long lid);

    void setUnit(String unit, long bid);

    void setRoom(String room, long rid);
}
