/*
 * Holds four string constants whose values equal their names; nothing in this class reads them.
 */
package com.pelratro.klistpro.push;

public class Channel {

    public static final String NEWS_UPDATE = "NEWS_UPDATE";
    public static final String NEWS_UPDATE_VI = "NEWS_UPDATE_VI";
    public static final String NEWS_UPDATE_EN = "NEWS_UPDATE_EN";
    public static final String NEWS_UPDATE_TEST = "NEWS_UPDATE_TEST";
}
