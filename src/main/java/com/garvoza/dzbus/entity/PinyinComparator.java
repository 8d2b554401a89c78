/*
 * Orders stations for a sorted list by their firstLetter strings alone: equal letters tie, "@"
 * goes before any other letter, "#" after any other letter, and all remaining letters use plain
 * String order.
 */
package com.garvoza.dzbus.entity;

import com.evterel.common.entity.Station;

import java.util.Comparator;

/**
 * Sorts stations by firstLetter: "@" first, "#" last, the rest alphabetically.
 */
public class PinyinComparator implements Comparator<Station> {

    @Override
    public int compare(Station o1, Station o2) {
        // Both firstLetter values must be non-null, since equals is called on them directly.
        if (o1.firstLetter.equals(o2.firstLetter)) {
            return 0;
        }
        // For example, "@" against "#" returns -1, and "A" against "@" falls through to the next
        // branch and returns 1.
        if (o1.firstLetter.equals("@") || o2.firstLetter.equals("#")) {
            return -1;
        } else if (o1.firstLetter.equals("#") || o2.firstLetter.equals("@")) {
            return 1;
        } else {
            // Case-sensitive String order, so "B" comes before "a".
            return o1.firstLetter.compareTo(o2.firstLetter);
        }
    }
}
