/*
 * Holds one query parameter as a key and value pair; both are set once in the constructor and
 * never change.
 */
package fr.raldario.core.dao.rest.utils;

/**
 * One query parameter of a request URL.
 */
public class QueryParam {

    private final String mKey;

    private final Object mValue;

    public QueryParam(String pKey, Object pValue) {
        mKey = pKey;
        mValue = pValue;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }
}
