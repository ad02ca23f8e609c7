package com.pridabex.player.interfaces;

/**
 * A fragment of MainActivity that handles Back itself.
 */
public interface IBackPressedListener {

    void onBackPressed();
}
