/*
 * A comparator for sorting Station objects by firstLetter. "@" always sorts first, "#" always
 * sorts last, equal letters count as equal, and every other letter is compared with
 * String.compareTo.
 */
package com.garvoza.pinche.adapter;

import com.evterel.common.entity.Station;

import java.util.Comparator;

/**
 * Sorts stations by firstLetter: "@" first, "#" last, the rest alphabetically.
 */
public class PinyinComparator implements Comparator<Station> {

    public int compare(Station o1, Station o2) {
        //按拼音首字母排序，"@"排在最前，"#"排在最后
        if (o1.firstLetter.equals(o2.firstLetter)) {
            // Checked first, so two "@" or two "#" stations tie instead of reaching the -1 branch.
            return 0;
        }
        if (o1.firstLetter.equals("@")
                || o2.firstLetter.equals("#")) {
            // Also covers "@" against "#", which returns -1 here before the "#" test is reached.
            return -1;
        } else if (o1.firstLetter.equals("#")
                || o2.firstLetter.equals("@")) {
            return 1;
        } else {
            // Ordinary lexicographic order, for example "B" against "D" gives a negative value.
            return o1.firstLetter.compareTo(o2.firstLetter);
        }
    }
}
