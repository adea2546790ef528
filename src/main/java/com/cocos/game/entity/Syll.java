package com.cocos.game.entity;

/**
 * 音节
 */
public class Syll {
}
