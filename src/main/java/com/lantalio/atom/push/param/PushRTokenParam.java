/*
 * Serializable holder for a push username and token, with tokenType defaulting to 8.
 */
package com.lantalio.atom.push.param;

import java.io.Serializable;

public class PushRTokenParam implements Serializable {
    private static final long serialVersionUID = 1L;
    public String username;
    public String token;
    public int tokenType = 8;
}
