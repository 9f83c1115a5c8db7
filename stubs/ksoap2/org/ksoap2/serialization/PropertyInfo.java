// A small stand-in for ksoap2-android, which is not served here: only what the app calls.
package org.ksoap2.serialization;

/** One named parameter of a SOAP call. */
public class PropertyInfo {
    private String name;
    private Object value;
    private Object type;

    public void setName(String name) { this.name = name; }

    public void setValue(Object value) { this.value = value; }

    public void setType(Object type) { this.type = type; }

    public String getName() { return name; }

    public Object getValue() { return value; }

    public Object getType() { return type; }
}
