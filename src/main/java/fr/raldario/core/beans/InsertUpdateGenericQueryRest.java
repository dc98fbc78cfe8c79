/*
 * Pairs the bean to write with the ids of its attributes, so that both travel in one JSON body.
 * Jackson rebuilds it through the no-argument constructor and the setters.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Body of a PUT/POST that carries the bean and the ids of the attributes to write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InsertUpdateGenericQueryRest<T> implements Serializable {

    private static final long serialVersionUID = 8093517215380216552L;

    private T object;

    private long[] attributes;

    public InsertUpdateGenericQueryRest() {
    }

    /**
     * Keeps both references as given: the array is not copied, so changing it later changes the
     * body.
     */
    public InsertUpdateGenericQueryRest(T pObject, long[] pAttributes) {
        object = pObject;
        attributes = pAttributes;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public long[] getAttributes() {
        return attributes;
    }

    public void setAttributes(long[] attributes) {
        this.attributes = attributes;
    }
}
