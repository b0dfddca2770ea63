package com.fenvator.app.sharyshop.utils;

/**
 * Indicates an object that can be identified by an ID
 */
public interface HasId {
    /**
     * @return The ID tag for this object
     */
    public String getId();

}
