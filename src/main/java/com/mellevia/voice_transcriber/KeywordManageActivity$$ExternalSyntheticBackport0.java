/*
 * Declares an empty final class with no fields or methods.
 */
package com.mellevia.voice_transcriber;

public final class KeywordManageActivity$$ExternalSyntheticBackport0 {
}
