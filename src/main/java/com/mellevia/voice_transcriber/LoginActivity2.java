/*
 * Declares an activity that adds nothing to AppCompatActivity's default behaviour.
 */
package com.mellevia.voice_transcriber;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity2 extends AppCompatActivity{

}
