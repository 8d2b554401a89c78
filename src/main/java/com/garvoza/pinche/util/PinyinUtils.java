package com.garvoza.pinche.util;

/**
 * 汉字转拼音: getFirstSpell / getPingYin of the intercity line's implementation, under this
 * module's name.
 */
public class PinyinUtils extends com.quanora.cityline.util.PinyinUtils {
}
