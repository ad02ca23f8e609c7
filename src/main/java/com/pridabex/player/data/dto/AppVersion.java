package com.pridabex.player.data.dto;

/**
 * Answer of APIInterface.getAppVersion: the newest version and the message to show with it.
 */
public class AppVersion {
    public String lastVersion;
    public String updateMessage;
}
