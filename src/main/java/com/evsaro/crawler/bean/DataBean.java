package com.evsaro.crawler.bean;

/**
 * One extracted value of a row: the field's name, its value, and whether it identifies the row.
 */
public class DataBean {
    private String name;
    private String value;
    private boolean unique;

    public DataBean() {
    }

    public DataBean(String name, String value, boolean unique) {
        this.name = name;
        this.value = value;
        this.unique = unique;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isUnique() {
        return unique;
    }
}
