package com.galvozo.myspecs.ui.customs.slider;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention: the annotation only checks ints at compile time and is absent at runtime.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AutoResetMode {
    /**
     * Reset the timer if it has been interrupted Before
     * a half of its duration.
     */
    int UNDER = 0;

    /**
     * Reset the timer if it has been interrupted After
     * a half of its duration.
     */
    int OVER = 1;

    /**
     * Reset the timer no matter when it has been interrupted.
     */
    int ALWAYS = 2;

    /**
     * Never reset the timer, just resume it from where
     * it has been interrupted.
     */
    int NEVER = 3;

    /**
     * Maps a stored int back to a mode; any unknown value becomes UNDER.
     */
    class Parser {
        public static int fromInt(final int value) {
            switch (value) {
                case 0:
                    return UNDER;
                case 1:
                    return OVER;
                case 2:
                    return ALWAYS;
                case 3:
                    return NEVER;
                default:
                    return UNDER;
            }
        }
    }
}
