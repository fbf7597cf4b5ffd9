/*
 * A two-value choice between streaming an episode and downloading it first.
 */
package com.ixlerel.dev33120.app971323;

/** How an episode that is not in the cache is played: streamed, or downloaded first. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
