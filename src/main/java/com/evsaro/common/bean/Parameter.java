package com.evsaro.common.bean;

/**
 * A named value of a stored request setting.
 */
public class Parameter {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
