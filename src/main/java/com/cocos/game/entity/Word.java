/*
 * Data holder for a word in a judged sentence: positions, local and global index, the dp_message
 * value, score, text and symbol, plus its list of Syll entries.
 */
package com.cocos.game.entity;

import java.util.ArrayList;

/**
 * 词
 */
public class Word {

    public int beg_pos;
    public int end_pos;
    public int time_len;
    public int index;
    public int global_index;
    public int dp_message;
    public float total_score;
    public String content;
    public String symbol;

    public ArrayList<Syll> sylls;

}
