package com.evvitro.games.lib.interop;

/**
 * A view showing a spinning busy indicator.
 */
public class UIActivityIndicatorView extends UIView {
}
