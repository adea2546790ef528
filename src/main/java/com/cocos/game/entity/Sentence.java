/*
 * Data holder for a judged sentence: its Word list, text, begin and end positions, index,
 * duration, total score and word count.
 */
package com.cocos.game.entity;

import java.util.ArrayList;

/**
 * 判断的句子
 */
public class Sentence {

    public ArrayList<Word> words;
    public String content;
    public int beg_pos;
    public int end_pos;
    public int index;
    public int time_len;
    public float total_score;
    public int word_count;
}
