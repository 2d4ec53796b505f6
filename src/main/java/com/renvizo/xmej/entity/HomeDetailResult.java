/*
 * Response holder that extends BaseResult with four lists of HomeDetailBean, one each for city,
 * lp, ban and room. The lists are set and read only through plain getters and setters, and a list
 * that was never set stays null.
 */
package com.renvizo.xmej.entity;

import java.util.List;

public class HomeDetailResult extends BaseResult {
    private List<HomeDetailBean> city;
    private List<HomeDetailBean> lp;
    private List<HomeDetailBean> ban;
    private List<HomeDetailBean> room;


    public List<HomeDetailBean> getCity() {
        return city;
    }

    public void setCity(List<HomeDetailBean> city) {
        this.city = city;
    }

    public List<HomeDetailBean> getLp() {
        return lp;
    }

    public void setLp(List<HomeDetailBean> lp) {
        this.lp = lp;
    }

    public List<HomeDetailBean> getBan() {
        return ban;
    }

    public void setBan(List<HomeDetailBean> ban) {
        this.ban = ban;
    }

    public List<HomeDetailBean> getRoom() {
        return room;
    }

    public void setRoom(List<HomeDetailBean> room) {
        this.room = room;
    }

}
