/*
 * Orders RegionItem entries by their first pinyin letter, putting "@" before every letter and "#"
 * after every letter.
 */
package com.evterel.common.widget;

import com.evterel.common.entity.RegionItem;

import java.util.Comparator;

public class PinyinComparator implements Comparator<RegionItem> {

    public int compare(RegionItem regionItem, RegionItem regionItem1) {
        //按拼音首字母排序，"@"排在最前，"#"排在最后
        if (regionItem.cityFirstPinyin.equals(regionItem1.cityFirstPinyin)) {
            return 0;
        }
        if (regionItem.cityFirstPinyin.equals("@")
                || regionItem1.cityFirstPinyin.equals("#")) {
            return -1;
        } else if (regionItem.cityFirstPinyin.equals("#")
                || regionItem1.cityFirstPinyin.equals("@")) {
            return 1;
        } else {
            return regionItem.cityFirstPinyin.compareTo(regionItem1.cityFirstPinyin);
        }
    }
}
