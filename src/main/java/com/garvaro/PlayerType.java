package com.garvaro;

/**
 * How tracks are played: streamed, or downloaded first.
 */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
