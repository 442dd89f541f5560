/*
 * Subclass of BackgroundAudioService that adds no members and inherits all its behaviour.
 */
package com.velvenia.classic;

public class PlayerKeep extends BackgroundAudioService {
}
