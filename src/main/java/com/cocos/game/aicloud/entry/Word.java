/*
 * Entry for one word: text, type codes, tone, pinyin and its Scores.
 */
package com.cocos.game.aicloud.entry;

public class Word {
    public String word;
    public int readType;
    public int charType;
    public Scores scores;
    public String tone;
    public String pinyin;
}
