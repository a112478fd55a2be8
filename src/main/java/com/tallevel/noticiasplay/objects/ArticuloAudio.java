package com.tallevel.noticiasplay.objects;

/**
 * Audio (tipo 4); su mp3 esta en mp3Url.
 */
public class ArticuloAudio extends ArticuloBase {
}
