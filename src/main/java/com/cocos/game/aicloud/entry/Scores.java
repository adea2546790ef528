/*
 * Integer score fields for one word, with no behaviour.
 */
package com.cocos.game.aicloud.entry;

public class Scores {
    public int overall;
    public int pronunciation;
    public int prominence;
    public int tone;
}
