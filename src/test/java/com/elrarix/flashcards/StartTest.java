/*
 * Starts the app under Robolectric through AppDriver, prints a description of the first screen it
 * reaches, and checks that this screen is the decks screen.
 */
package com.elrarix.flashcards;

import android.app.Activity;

import com.elrarix.flashcards.activity.DecksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher runs the start-up chain and lands on the decks screen. */
    @Test
    public void startsOnTheDecksScreen() throws Exception {
        Activity screen = AppDriver.start();
        String text = AppDriver.describe(screen);
        // The printed description only feeds the test output; the assertion below checks the
        // screen's type alone, not its text.
        System.out.println(text);
        AppDriver.keep();
        assertTrue(screen instanceof DecksActivity);
    }
}
