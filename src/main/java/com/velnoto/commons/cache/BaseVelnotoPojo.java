/*
 * Marks a serializable object that names its own cache key, which Jackson leaves out of JSON.
 */
package com.velnoto.commons.cache;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public interface BaseVelnotoPojo extends Serializable {

    /**
     * 获得memcache中的key
     */
    @JsonIgnore
    String getMemkey();

}
