/*
 * Two constants with no fields or behaviour; a value only names the choice.
 */
package com.dev.app.fadl.chakir;

/** How a remote track is played: streamed while it plays, or downloaded first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
