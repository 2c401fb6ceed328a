/*
 * Singleton placeholder cached in place of a null result, so that a cached absence differs from a
 * miss. It always reports one fixed key.
 */
package com.velnoto.commons.cache;

import org.codehaus.jackson.annotate.JsonIgnore;

public class NullVelnotoPojo implements BaseVelnotoPojo {

    private static final long serialVersionUID = 7140588495964158295L;
    public static final String HASH_KEY = "com.timeloit.pojo.NullVelnotoPojo.1";
    private static final NullVelnotoPojo instance = new NullVelnotoPojo();

    private NullVelnotoPojo() {

    }

    public static NullVelnotoPojo getInstance() {
        return instance;
    }

    @Override
    @JsonIgnore
    public String getMemkey() {
        return HASH_KEY;
    }
}
