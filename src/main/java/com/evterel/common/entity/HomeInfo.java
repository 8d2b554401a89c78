/*
 * A home-screen entry compared by value: two entries are equal when label, value and icon all
 * match, with null matching only null.
 */
package com.evterel.common.entity;

/**
 * One business shown on the home screen; value selects the module it opens.
 */
public class HomeInfo {

    private String label;
    private String value;
    private String icon;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * Changing value changes equals and hashCode, so an entry used in a hash set or as a map key
     * must not be changed in place.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HomeInfo homeInfo = (HomeInfo) o;
        if (label != null ? !label.equals(homeInfo.label) : homeInfo.label != null) return false;
        if (value != null ? !value.equals(homeInfo.value) : homeInfo.value != null) return false;
        return icon != null ? icon.equals(homeInfo.icon) : homeInfo.icon == null;
    }

    @Override
    public int hashCode() {
        // Each null field contributes 0, so an entry with all three fields null hashes to 0.
        int result = label != null ? label.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        return result;
    }
}
