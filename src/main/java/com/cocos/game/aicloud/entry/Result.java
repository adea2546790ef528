/*
 * Data holder for an evaluation result: version strings, duration, overall, pronunciation and
 * tone, plus a word list.
 */
package com.cocos.game.aicloud.entry;

import java.util.List;

public class Result {
    public String kernel_version;
    public String resource_version;
    public String duration;
    public String overall;
    public int pronunciation;
    public int tone;
    public List<Word> words;
}
