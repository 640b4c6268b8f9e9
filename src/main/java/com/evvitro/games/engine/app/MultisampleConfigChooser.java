package com.evvitro.games.engine.app;

/**
 * Type of STApplicationSurface's unused config chooser field (always null): the surface picks
 * its EGL config with setEGLConfigChooser(8, 8, 8, 8, 16, 0) instead.
 */
public class MultisampleConfigChooser {
}
