/*
 * Serializable record of a name, a shade and a $$hashKey string. MyBackground holds one as
 * actives.
 */
package com.dravitec.qitupp.qitu.data;

import java.io.Serializable;

public class Active implements Serializable{
    public String $$hashKey;
    public String name;
    public String shade;
}
